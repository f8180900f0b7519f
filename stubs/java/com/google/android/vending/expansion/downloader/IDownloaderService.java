// Stand-in for Google Play's APK expansion downloader library: the requests a client sends to the
// download service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    /** Allows the download to go on over a cellular network. */
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void requestPauseDownload();

    void requestContinueDownload();

    void setDownloadFlags(int flags);

    /** Tells the service where to send its state changes. */
    void onClientUpdated(Messenger clientMessenger);
}
