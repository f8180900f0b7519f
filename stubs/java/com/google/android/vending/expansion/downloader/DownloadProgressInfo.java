// Stand-in for Google Play's APK expansion downloader library: one progress report.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    /** Bytes in all files to download. */
    public long mOverallTotal;
    /** Bytes downloaded so far. */
    public long mOverallProgress;
    /** Milliseconds left. */
    public long mTimeRemaining;
    /** Bytes per second. */
    public float mCurrentSpeed;
}
