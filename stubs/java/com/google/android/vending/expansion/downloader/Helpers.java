// Stand-in for Google Play's APK expansion downloader library: expansion file names and the texts
// of the download screen. Expansion files live in the app's OBB folder.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.text.format.DateUtils;

import java.io.File;
import java.util.Locale;

public class Helpers {

    /** main.VERSION.PACKAGE.obb or patch.VERSION.PACKAGE.obb */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** True only when the file is in the OBB folder with exactly that size. */
    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(c.getObbDir(), fileName);
        if (file.exists()) {
            if (file.length() == fileSize) {
                return true;
            }
            if (deleteFileOnMismatch) {
                file.delete();
            }
        }
        return false;
    }

    public static int getDownloaderStringResourceIDFromState(int state) {
        switch (state) {
            case IDownloaderClient.STATE_IDLE:
                return R.string.state_idle;
            case IDownloaderClient.STATE_FETCHING_URL:
                return R.string.state_fetching_url;
            case IDownloaderClient.STATE_CONNECTING:
                return R.string.state_connecting;
            case IDownloaderClient.STATE_DOWNLOADING:
                return R.string.state_downloading;
            case IDownloaderClient.STATE_COMPLETED:
                return R.string.state_completed;
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                return R.string.state_paused_by_request;
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                return R.string.state_paused_need_cellular_permission;
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                return R.string.state_paused_wifi_disabled_need_cellular_permission;
            case IDownloaderClient.STATE_PAUSED_ROAMING:
                return R.string.state_paused_roaming;
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                return R.string.state_paused_sdcard_unavailable;
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                return R.string.state_failed_unlicensed;
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
                return R.string.state_failed_fetching_url;
            case IDownloaderClient.STATE_FAILED_CANCELED:
                return R.string.state_failed_cancelled;
            case IDownloaderClient.STATE_FAILED:
                return R.string.state_failed;
            // States the library defines but this switch omits, such as network unavailable or SD
            // card full, get state_unknown in this stub, while the library gives them their own
            // texts.
            default:
                return R.string.state_unknown;
        }
    }

    /** Bytes per second as kilobytes per second, e.g. 1536 gives "1.50". */
    public static String getSpeedString(float bytesPerSecond) {
        return String.format(Locale.US, "%.2f", bytesPerSecond / 1024);
    }

    /** Milliseconds as MM:SS, or H:MM:SS from an hour on. */
    public static String getTimeRemaining(long durationInMilliseconds) {
        return DateUtils.formatElapsedTime(durationInMilliseconds / 1000);
    }

    /** e.g. "12.50 MB / 815.37 MB" */
    public static String getDownloadProgressString(long overallProgress, long overallTotal) {
        // A zero total gives "0.00 MB / 0.00 MB" here, while the library returns an empty string.
        return String.format(Locale.US, "%.2f MB / %.2f MB", overallProgress / 1048576f, overallTotal / 1048576f);
    }
}
