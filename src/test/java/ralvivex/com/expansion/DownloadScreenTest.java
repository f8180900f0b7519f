/*
 * Runs MainActivity against the stub expansion download service to check the download screen. It
 * covers which views each downloader state shows, the texts derived from a progress report, and
 * the one-time switch to the main lesson list on completion. Setup binds the real service object
 * through Robolectric, so Messenger traffic between the activity's ExpansionManager and the
 * service is delivered when the main looper idles. Tests also reach that manager through a private
 * field and call its client callbacks directly, for states the stub service never sends.
 */
package ralvivex.com.expansion;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import ralvivex.com.R;
import ralvivex.com.SampleExpansion;
import ralvivex.com.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ralvivex.com.Host.idle;

@RunWith(RobolectricTestRunner.class)
public class DownloadScreenTest {
    private Application app;
    /**
     * Kept so a test can read the flags the activity sent to it.
     */
    private ExpansionFileDownloaderService service;
    private MainActivity activity;

    @Before
    public void startWithoutExpansionFile() {
        SampleExpansion.freshStart();
        app = RuntimeEnvironment.getApplication();
        // The host's part: binding the service hands over the binder of the running service.
        service = Robolectric.setupService(ExpansionFileDownloaderService.class);
        // This is set before the activity is built, so a bind made during the activity's setup
        // already finds this binder; without it the client would never get a service Messenger.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ExpansionFileDownloaderService.class), service.onBind(null));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the client registration and the service's first answer, STATE_FAILED_UNLICENSED,
        // pass through the main looper before any test looks at the screen.
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private ExpansionManager manager() {
        // Read through reflection; the completion test expects the activity to set this field to
        // null once the main screen is built.
        return ReflectionHelpers.getField(activity, "expansionManager");
    }

    @Test
    public void firstStartShowsTheRefusedDownloadAndSendsRequests() {
        // The stub marshaller starts the service on every request, so the first started service
        // must be the downloader.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ExpansionFileDownloaderService.class.getName(), started.getComponent().getClassName());
        assertNotNull(activity.findViewById(R.id.downloaderDashboard));
        assertNull(activity.findViewById(R.id.main_list_group_container));
        assertFalse(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.string.btn_share).isVisible());

        String unlicensed = app.getString(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed);
        assertEquals(unlicensed, text(R.id.statusText));
        // Unlicensed is a failure state: the dashboard is hidden and the button offers Resume.
        assertEquals(View.GONE, visibility(R.id.downloaderDashboard));
        assertEquals("Resume", text(R.id.pauseButton));

        // Resume asks again, and a quick second tap pauses: the service answers both in order.
        activity.findViewById(R.id.pauseButton).performClick();
        // The text turns to Pause at once, before the service answers. After idle, the service's
        // answers arrive in order: unlicensed for the continue, then paused-by-request for the
        // pause. The last one shown is therefore the paused state, with the dashboard visible.
        assertEquals("Pause", text(R.id.pauseButton));
        activity.findViewById(R.id.pauseButton).performClick();
        idle();
        assertEquals(app.getString(com.google.android.vending.expansion.downloader.R.string.state_paused_by_request), text(R.id.statusText));
        assertEquals(View.VISIBLE, visibility(R.id.downloaderDashboard));
        assertEquals("Resume", text(R.id.pauseButton));

        activity.findViewById(R.id.wifiSettingsButton).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // The stub service never sends this state, so it is handed to the manager directly. The
        // cellular panel appears, and its button hides the panel again before any message reaches
        // the service.
        manager().onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
        assertEquals(View.VISIBLE, visibility(R.id.approveCellular));
        activity.findViewById(R.id.resumeOverCellular).performClick();
        assertEquals(View.GONE, visibility(R.id.approveCellular));
        idle();
        // After idle the flag message has set the service's field. The stub answers a flag message
        // with nothing, so the unlicensed text must come from another request the button sends,
        // either a continue or a new client registration.
        assertEquals(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR, (int) ReflectionHelpers.getField(service, "downloadFlags"));
        assertEquals(unlicensed, text(R.id.statusText));
    }

    @Test
    public void progressFillsTheDashboardAndCompletionBuildsTheMainScreenOnce() throws Exception {
        // Worked numbers: 1536 / 1024 = 1.50 KB/s; 90000 ms is 90 s, shown as 01:30; 427487977 is
        // exactly half of 854975954, giving 50%; dividing both by 1048576 gives 407.68 MB and
        // 815.37 MB.
        DownloadProgressInfo progress = new DownloadProgressInfo();
        progress.mOverallTotal = 854975954L;
        progress.mOverallProgress = 427487977L;
        progress.mCurrentSpeed = 1536f;
        progress.mTimeRemaining = 90000;
        manager().onDownloadProgress(progress);
        assertEquals("1.50 KB/s", text(R.id.progressAverageSpeed));
        assertEquals("Time remaining: 01:30", text(R.id.progressTimeRemaining));
        assertEquals("50%", text(R.id.progressAsPercentage));
        assertEquals("407.68 MB / 815.37 MB", text(R.id.progressAsFraction));
        ProgressBar bar = (ProgressBar) activity.findViewById(R.id.progressBar);
        // Both bar values are the byte counts divided by 256 and rounded down: 854975954 / 256
        // gives 3339749 and 427487977 / 256 gives 1669874.
        assertEquals(3339749, bar.getMax());
        assertEquals(1669874, bar.getProgress());

        // The sample file must be in place before completion is reported, since completion builds
        // the main screen.
        SampleExpansion.install(app);
        // Held in a local because the activity drops its reference on completion, and the old
        // manager is called again below.
        ExpansionManager manager = manager();
        manager.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        idle();
        assertNull(manager());
        LinearLayout groups = (LinearLayout) activity.findViewById(R.id.main_list_group_container);
        assertEquals(5, groups.getChildCount());
        // A repeated completion on the discarded manager must not build the list a second time:
        // the child count stays at 5.
        manager.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        assertEquals(5, ((LinearLayout) activity.findViewById(R.id.main_list_group_container)).getChildCount());
        // The share item, hidden on the download screen, becomes visible with the main screen.
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.string.btn_share).isVisible());
    }

    @Test
    public void eachStateSetsTheDashboardTheCellularPanelAndTheButton() {
        ProgressBar bar = (ProgressBar) activity.findViewById(R.id.progressBar);
        // state, dashboard, cellular panel, button, indeterminate bar
        Object[][] cases = {
                { IDownloaderClient.STATE_DOWNLOADING, View.VISIBLE, View.GONE, "Pause", false },
                { IDownloaderClient.STATE_CONNECTING, View.VISIBLE, View.GONE, "Pause", true },
                { IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION, View.GONE, View.VISIBLE, "Resume", false },
                { IDownloaderClient.STATE_PAUSED_ROAMING, View.VISIBLE, View.GONE, "Resume", false },
                { IDownloaderClient.STATE_FAILED, View.GONE, View.GONE, "Resume", false },
                { 99, View.VISIBLE, View.GONE, "Resume", true } };
        // All rows run on the same activity in turn, so each state must set all four properties
        // itself rather than keep them from the row before. The unknown state 99 shows the
        // dashboard, Resume and an indeterminate bar; connecting is indeterminate while
        // downloading is not.
        for (Object[] c : cases) {
            manager().onDownloadStateChanged((Integer) c[0]);
            assertEquals("state " + c[0], c[1], visibility(R.id.downloaderDashboard));
            assertEquals("state " + c[0], c[2], visibility(R.id.approveCellular));
            assertEquals("state " + c[0], c[3], text(R.id.pauseButton));
            assertEquals("state " + c[0], c[4], bar.isIndeterminate());
        }
    }
}
