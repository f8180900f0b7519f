// Stand-in for Google Play's APK expansion downloader library: the client's connection to the
// download service.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
    void connect(Context c);

    void disconnect(Context c);

    /** The messenger that delivers the service's messages to the client. */
    Messenger getMessenger();
}
