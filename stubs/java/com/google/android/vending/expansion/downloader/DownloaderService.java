// Stand-in for Google Play's APK expansion download service. Play's service asks Play's licence
// server before it downloads; that server can't be had here, so this licence stand-in always
// refuses: every client it is told of gets STATE_FAILED_UNLICENSED, a continue request is refused
// again, and nothing is ever downloaded.
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public abstract class DownloaderService extends Service {
    private Messenger client;
    private int downloadFlags;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloaderServiceMarshaller.MSG_CLIENT_UPDATED:
                    client = msg.replyTo;
                    sendState(IDownloaderClient.STATE_FAILED_UNLICENSED);
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE:
                    sendState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE:
                    sendState(IDownloaderClient.STATE_FAILED_UNLICENSED);
                    break;
                case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
                    downloadFlags = msg.arg1;
                    break;
            }
        }
    });

    private void sendState(int state) {
        if (client != null) {
            try {
                client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ON_DOWNLOAD_STATE_CHANGED, state, 0));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}
