/*
 * Makes sure the app's expansion zip is on the device before completionAction runs, and hands the
 * loaded zip to the rest of the app. start either runs the action at once or creates an instance
 * that shows a download screen and receives progress and state callbacks from the downloader
 * service; on STATE_COMPLETED it loads the zip and runs the action once. The zip is cached in a
 * static field and loaded on a background thread by fetchZipFile. connect and disconnect bind the
 * stub; the buttons use downloaderService, set only in onServiceConnected.
 */
package ralvivex.com.expansion;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Messenger;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.IOException;

import ralvivex.com.R;

/**
 * Handles the business of downloading expansion files.
 */
public class ExpansionManager implements IDownloaderClient
{
	/**
	 * Describes one expected expansion file: whether it is the main file, its version code and the
	 * exact byte size allFilesPresent checks for.
	 */
	public static class ExpansionFileInfo
	{
		public final boolean isMain;

		public final int version;

		public final long fileSize;

		ExpansionFileInfo(boolean main, int version, long fileSize)
		{
			isMain = main;
			this.version = version;
			this.fileSize = fileSize;
		}
	}

	/**
	 * The expansion files needed by this app.
	 */
	public static final ExpansionFileInfo[] expansionFiles = new ExpansionFileInfo[] {
			new ExpansionFileInfo(true, 20004, 854975954L) };

	private Activity activity;

	/**
	 * Set to null after it runs on completion, so repeated STATE_COMPLETED callbacks don't run it
	 * again.
	 */
	private Runnable completionAction;

	private TextView statusText;

	private TextView progressPercentage;

	private TextView progressFraction;

	private TextView progressAverageSpeed;

	private TextView progressTimeRemaining;

	private ProgressBar progressBar;

	private View dashboardView;

	private View cellularApprovalView;

	private TextView pauseButton;

	private TextView wifiSettingsButton;

	/**
	 * Starts at 0; updateStatus only rewrites the status text when a different state arrives.
	 */
	private int currentState;

	private IDownloaderService downloaderService;

	/**
	 * Mirrors what the pause button shows, and its click handler uses it to choose between pause
	 * and resume.
	 */
	private boolean paused;

	/**
	 * Created in setupViews; it receives the service's messages and is what connect and disconnect
	 * bind and unbind.
	 */
	private IStub stub;

	/**
	 * Static, so once loaded it is shared by every instance and returned by every later
	 * fetchZipFile call.
	 */
	private static ZipResourceFile zipFile;

	public ExpansionManager(Activity activity, Runnable completionAction)
	{
		this.activity = activity;
		this.completionAction = completionAction;
		// setupViews replaces the activity's content with the download layout, so constructing an
		// instance switches the screen immediately.
		setupViews();
	}

	private View findView(int id)
	{
		return activity.findViewById(id);
	}

	/**
	 * Start downloading expansion files or call completionAction if already present.
	 * 
	 * @return null if the expansion file doesn't need to be downloaded.
	 */
	public static ExpansionManager start(Activity activity, Runnable completionAction)
	{
		if (!allFilesPresent(activity))
		{
			try
			{
				// The intent this activity was started with
				Intent launchIntent = activity.getIntent();
				// The intent copies the launch intent's action and categories so the notification
				// reopens this activity class the way it was first launched.
				Intent intentToLaunchThisActivityFromNotification = new Intent(activity, activity.getClass());
				intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

				if (launchIntent.getCategories() != null)
				{
					for (String category : launchIntent.getCategories())
					{
						intentToLaunchThisActivityFromNotification.addCategory(category);
					}
				}

				// Build PendingIntent used to open this activity from Notification
				PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);

				// Request to start the download
				int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(activity, pendingIntent,
						ExpansionFileDownloaderService.class);

				// On NO_DOWNLOAD_REQUIRED the service holds the files already, so the app goes on as
				// when they are present, and null is returned.
				if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
				{
					// A download is needed, so the caller gets the manager and completionAction
					// waits for STATE_COMPLETED.
					return new ExpansionManager(activity, completionAction);
				}
				// The zip load starts in the background and completionAction runs right away,
				// without waiting for it to finish.
				fetchZipFile(activity, false, null);
				completionAction.run();
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// No manager is created and completionAction doesn't run on this path; null is
				// returned.
				Log.e("ExpansionManager", "Cannot find own package! MAYDAY!");
				e.printStackTrace();
			}
		}
		else if (zipFile == null)
		{
			// OK, expansion files are present but the zip file isn't yet loaded.
			fetchZipFile(activity, false, null);
			completionAction.run();
		}
		else
		{
			// OK, expansion files are present and the zip file is loaded.
			completionAction.run();
		}
		return null;
	}

	public interface ExpansionCallback
	{
		void onZipReady(ZipResourceFile zipFile);
	}

	/**
	 * Must be called on main thread.
	 */
	public static void fetchZipFile(final Context context, final boolean blocking, final ExpansionCallback callback)
	{
		// A cached zip is handed to the callback synchronously, on the calling thread, with no
		// task started.
		if (zipFile != null)
		{
			if (callback != null)
			{
				callback.onZipReady(zipFile);
			}
			return;
		}
		new AsyncTask<String, Void, Boolean>()
		{
			Dialog progressDialog;

			@Override
			protected void onPreExecute()
			{
				if (blocking)
				{
					// Only blocking calls show a modal dialog, created in onPreExecute on the main
					// thread.
					progressDialog = ProgressDialog.show(context, "Loading data", "Please wait...");
				}
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(String... params)
			{
				// Checked again in the background because another task may have filled the static
				// field since the check above.
				if (zipFile == null)
				{
					try
					{
						// Asks the expansion support library for main version 20004, the same
						// version listed in expansionFiles, and patch version 0.
						zipFile = APKExpansionSupport.getAPKExpansionZipFile(context, 20004, 0);
						Log.v("ExpansionManager", "Extension File: " + zipFile);
					}
					catch (IOException e)
					{
						e.printStackTrace();
						// On failure zipFile stays null, and onPostExecute passes that null to the
						// callback.
						return false;
					}
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result)
			{
				super.onPostExecute(result);
				if (blocking)
				{
					// progressDialog is non-null exactly when blocking is true, since onPreExecute
					// created it under the same condition.
					progressDialog.dismiss();
				}
				if (callback != null)
				{
					callback.onZipReady(zipFile);
				}
			}
		}.execute();

	}

	private void updatePauseButton(boolean paused)
	{
		this.paused = paused;
		int stringResourceID = paused ? R.string.text_button_resume : R.string.text_button_pause;
		pauseButton.setText(stringResourceID);
	}

	/**
	 * @return true if all of the expansion files are present.
	 */
	public static boolean allFilesPresent(Context context)
	{
		// Each listed file must exist with its exact size; the first missing or mismatched one
		// returns false.
		for (ExpansionFileInfo file : expansionFiles)
		{
			String fileName = Helpers.getExpansionAPKFileName(context, file.isMain, file.version);
			if (!Helpers.doesFileExist(context, fileName, file.fileSize, false))
				return false;
		}
		return true;
	}

	private void updateStatus(int newState)
	{
		if (currentState != newState)
		{
			currentState = newState;
			statusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
		}
	}

	private void setupViews()
	{
		// The stub routes the downloader service's callbacks to this object's IDownloaderClient
		// methods.
		stub = DownloaderClientMarshaller.CreateStub(this, ExpansionFileDownloaderService.class);

		activity.setContentView(R.layout.download);

		// Only an ActionBarActivity gets the layout's toolbar as its action bar; other activities
		// skip it.
		if (activity instanceof ActionBarActivity)
		{
			Toolbar toolbar = (Toolbar)findView(R.id.toolbar);
			((ActionBarActivity)activity).setSupportActionBar(toolbar);
		}

		// Progress bar
		progressBar = (ProgressBar)findView(R.id.progressBar);

		// Dashboard items

		statusText = (TextView)findView(R.id.statusText);
		progressFraction = (TextView)findView(R.id.progressAsFraction);
		progressPercentage = (TextView)findView(R.id.progressAsPercentage);
		progressAverageSpeed = (TextView)findView(R.id.progressAverageSpeed);
		progressTimeRemaining = (TextView)findView(R.id.progressTimeRemaining);
		dashboardView = findView(R.id.downloaderDashboard);
		cellularApprovalView = findView(R.id.approveCellular);

		// Pause and resume buttons
		pauseButton = (TextView)findView(R.id.pauseButton);
		wifiSettingsButton = (TextView)findView(R.id.wifiSettingsButton);

		// Pause or Resume click
		pauseButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// downloaderService is only set in onServiceConnected, so these clicks depend on
				// the service having connected first.
				if (paused)
				{
					downloaderService.requestContinueDownload();
				}
				else
				{
					downloaderService.requestPauseDownload();
				}
				// The label flips right away, before the service reports the new state through
				// onDownloadStateChanged.
				updatePauseButton(!paused);
			}
		});

		wifiSettingsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});

		// "Resume over cellular" confirmation dialog
		findView(R.id.resumeOverCellular).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Allows the download to use cellular data, resumes it, and hides the approval
				// prompt.
				downloaderService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
				downloaderService.requestContinueDownload();
				cellularApprovalView.setVisibility(View.GONE);
			}
		});
	}

	public void connect()
	{
		if (stub != null)
		{
			stub.connect(activity);
		}
	}

	public void disconnect()
	{
		if (stub != null)
		{
			stub.disconnect(activity);
		}
	}

	/**
	 * Called when there's an update
	 */
	@Override
	public void onDownloadProgress(DownloadProgressInfo progress)
	{
		progressAverageSpeed.setText(activity.getString(R.string.kilobytes_per_second, Helpers.getSpeedString(progress.mCurrentSpeed)));

		progressTimeRemaining.setText(activity.getString(R.string.time_remaining, Helpers.getTimeRemaining(progress.mTimeRemaining)));

		// ProgressBar takes int values, so both counts are divided by 256 to stay in range:
		// 854975954 bytes become a max of 3339749.
		progressBar.setMax((int)(progress.mOverallTotal >> 8));
		progressBar.setProgress((int)(progress.mOverallProgress >> 8));
		// The percentage uses the exact byte counts: 427487977 of 854975954 gives 42748797700 /
		// 854975954 = 50%.
		progressPercentage.setText(Long.toString(progress.mOverallProgress * 100 / progress.mOverallTotal) + "%");

		progressFraction.setText(Helpers.getDownloadProgressString(progress.mOverallProgress, progress.mOverallTotal));
	}

	@Override
	public void onDownloadStateChanged(final int newState)
	{
		updateStatus(newState);

		// Defaults: dashboard shown, no cellular prompt, not paused, indeterminate bar; each case
		// below overrides what it needs.
		boolean showDashboard = true;
		boolean showCellularApproval = false;
		boolean paused = false;
		boolean indeterminate = true;
		switch (newState)
		{
			case IDownloaderClient.STATE_IDLE:
				paused = false;
				indeterminate = true;
				break;
			case IDownloaderClient.STATE_CONNECTING:
			case IDownloaderClient.STATE_FETCHING_URL:
				paused = false;
				indeterminate = true;
				break;
			case IDownloaderClient.STATE_DOWNLOADING:
				paused = false;
				indeterminate = false;
				break;
			// Failed states hide the dashboard and show the pause button as paused.
			case IDownloaderClient.STATE_FAILED_CANCELED:
			case IDownloaderClient.STATE_FAILED:
			case IDownloaderClient.STATE_FAILED_FETCHING_URL:
			case IDownloaderClient.STATE_FAILED_UNLICENSED:
				paused = true;
				showDashboard = false;
				indeterminate = false;
				break;
			// Downloads waiting for cellular permission swap the dashboard for the approval view,
			// whose button allows cellular data.
			case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
			case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
				showDashboard = false;
				paused = true;
				indeterminate = false;
				showCellularApproval = true;
				break;
			case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
				paused = true;
				indeterminate = false;
				break;
			case IDownloaderClient.STATE_PAUSED_ROAMING:
			case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
				paused = true;
				indeterminate = false;
				break;
			// Completion loads the zip, runs the action once and returns early, leaving the views
			// as they were.
			case IDownloaderClient.STATE_COMPLETED:
				if (completionAction != null)
				{
					fetchZipFile(activity, false, null);
					completionAction.run();
					completionAction = null;
				}
				return;
			// Unknown states show as paused with an indeterminate bar.
			default:
				paused = true;
				indeterminate = true;
				break;
		}

		int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
		// Visibility is only set when it actually changes.
		if (dashboardView.getVisibility() != newDashboardVisibility)
		{
			dashboardView.setVisibility(newDashboardVisibility);
		}
		int cellVisibility = showCellularApproval ? View.VISIBLE : View.GONE;
		if (cellularApprovalView.getVisibility() != cellVisibility)
		{
			cellularApprovalView.setVisibility(cellVisibility);
		}

		progressBar.setIndeterminate(indeterminate);
		updatePauseButton(paused);
	}

	@Override
	public void onServiceConnected(Messenger m)
	{
		downloaderService = DownloaderServiceMarshaller.CreateProxy(m);
		// Registers this client's messenger with the service so progress and state updates start
		// arriving.
		downloaderService.onClientUpdated(stub.getMessenger());
	}
}
