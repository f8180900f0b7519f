package ralvivex.com.expansion;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The app's service that downloads its expansion files.
 */
public class ExpansionFileDownloaderService extends DownloaderService
{
}
