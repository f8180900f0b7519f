// Stand-in for Google Play's APK expansion downloader library: turns a client's requests into
// messages to the download service's Messenger.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Each proxy call becomes one Message to the service's Messenger, with flags in arg1 and the
 * client's messenger in replyTo; a failed send is only printed.
 */
public class DownloaderServiceMarshaller {
    static final int MSG_REQUEST_PAUSE = 1;
    static final int MSG_REQUEST_CONTINUE = 2;
    static final int MSG_SET_DOWNLOAD_FLAGS = 3;
    static final int MSG_CLIENT_UPDATED = 4;

    public static IDownloaderService CreateProxy(final Messenger service) {
        return new IDownloaderService() {
            private void send(int what, int arg1, Messenger replyTo) {
                Message msg = Message.obtain(null, what, arg1, 0);
                msg.replyTo = replyTo;
                try {
                    service.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void requestPauseDownload() {
                send(MSG_REQUEST_PAUSE, 0, null);
            }

            @Override
            public void requestContinueDownload() {
                send(MSG_REQUEST_CONTINUE, 0, null);
            }

            @Override
            public void setDownloadFlags(int flags) {
                send(MSG_SET_DOWNLOAD_FLAGS, flags, null);
            }

            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                send(MSG_CLIENT_UPDATED, 0, clientMessenger);
            }
        };
    }
}
