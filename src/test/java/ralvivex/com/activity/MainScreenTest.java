/*
 * Checks the main screen after a start with the sample expansion in place. It covers the group and
 * button lists, sharing, the rate button's fallback, the article pages and when the bundled
 * database is copied. Each test clears statics and writes the expansion file before the first
 * launch. storedVersion opens the copied database file directly, while markLesson3 and favourites
 * go through DatabaseHelper. Calling freshStart between launches within one test makes the next
 * startMain behave like a new process starting over the same files.
 */
package ralvivex.com.activity;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;

import ralvivex.com.R;
import ralvivex.com.SampleExpansion;
import ralvivex.com.data.PackLesson;
import ralvivex.com.data2.DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ralvivex.com.Host.clickMenu;
import static ralvivex.com.Host.follow;
import static ralvivex.com.Host.menuItem;
import static ralvivex.com.Host.startMain;
import static ralvivex.com.Host.texts;
import static ralvivex.com.Host.toolbar;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        SampleExpansion.freshStart();
        app = RuntimeEnvironment.getApplication();
        SampleExpansion.install(app);
    }

    private int storedVersion() {
        // A separate read-only connection to the copied file, so getVersion reports what is stored
        // on disk.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("data.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        int version = db.getVersion();
        db.close();
        return version;
    }

    private void markLesson3() {
        // A nonzero FavTimeStamp is what favourites counts, so this marks lesson 3 as one.
        DatabaseHelper.getInstance(app).getWritableDatabase().execSQL("UPDATE tblDetail SET FavTimeStamp=1000 WHERE ID=3");
    }

    private int favourites() {
        return PackLesson.loadFavorites(DatabaseHelper.getInstance(app).getWritableDatabase()).size();
    }

    @Test
    public void startWithTheExpansionFileShowsGroupsButtonsAndShare() throws Exception {
        MainActivity activity = startMain();
        // textId 0 works here because each group row is itself a TextView, and each divider reads
        // as "-".
        assertEquals(Arrays.asList("Daily Conversation", "-", "Travel English", "-", "Business English"),
                texts((LinearLayout) activity.findViewById(R.id.main_list_group_container), 0));
        // Button rows keep their label under R.id.more_title; there are four buttons and three
        // dividers, which puts Rate at child 6.
        assertEquals(Arrays.asList("Favorites", "-", "Lookup", "-", "Articles", "-", "Rate"),
                texts((LinearLayout) activity.findViewById(R.id.main_more_buttons_container), R.id.more_title));
        assertTrue(menuItem(activity, R.string.btn_share).isVisible());
        // After the first start the copied database should carry version 20007.
        assertEquals(20007, storedVersion());
    }

    @Test
    public void databaseIsCopiedOnceAndAgainOnlyForAnOlderVersion() throws Exception {
        startMain();
        markLesson3();
        SampleExpansion.freshStart();
        startMain();
        // A restart at the same version keeps the existing copy, so lesson 3's mark survives.
        assertEquals(1, favourites());

        SQLiteDatabase db = DatabaseHelper.getInstance(app).getWritableDatabase();
        // Lowering the stored version below 20007 makes the next start copy the database again,
        // which drops the mark and restores version 20007.
        db.setVersion(20006);
        SampleExpansion.freshStart();
        startMain();
        assertEquals(0, favourites());
        assertEquals(20007, storedVersion());
    }

    @Test
    public void shareSendsTheStoreLinkThroughAChooser() throws Exception {
        MainActivity activity = startMain();
        clickMenu(activity, R.string.btn_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Sharing goes through a chooser that wraps an ACTION_SEND intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("http://play.google.com/store/apps/details?id=ralvivex.com", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("English speaking lessons", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    private void handle(Intent intent, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Gives the package manager an activity that resolves this intent, so starting it
        // succeeds.
        pm.addResolveInfoForIntent(intent, info);
    }

    @Test
    public void rateOpensTheMarketOrElseTheWebPage() throws Exception {
        MainActivity activity = startMain();
        // With activity checking on, starting an intent that nothing resolves throws
        // ActivityNotFoundException, so the app's fallback path is actually run.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=ralvivex.com"));
        handle(web, "com.example.browser");
        LinearLayout buttons = (LinearLayout) activity.findViewById(R.id.main_more_buttons_container);

        // Only the web intent resolves at this point, so the market attempt fails and the store
        // web page is opened.
        buttons.getChildAt(6).performClick();
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ralvivex.com"));
        handle(market, "com.example.store");
        // Once a market handler exists, the market link is chosen over the web page.
        buttons.getChildAt(6).performClick();
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void articlesOpenTheirBundledPagesUnderTheirTitles() throws Exception {
        MainActivity main = startMain();
        ((LinearLayout) main.findViewById(R.id.main_more_buttons_container)).getChildAt(4).performClick();
        ArticleListActivity articles = follow(main);
        assertEquals("Articles", toolbar(articles).getTitle());
        int[] ids = { R.id.article_rules_for_speaking, R.id.article_grammar_for_speaking, R.id.article_intonation, R.id.article_vocabulary };
        String[] headings = { "Rules for Speaking", "Grammar for Speaking", "Intonation", "Vocabulary" };
        for (int i = 0; i < ids.length; i++) {
            articles.findViewById(ids[i]).performClick();
            WebViewActivity page = follow(articles);
            // Each page takes its title from the tapped button's text, and the loaded HTML must
            // carry that article's heading.
            assertEquals(((TextView) articles.findViewById(ids[i])).getText(), toolbar(page).getTitle());
            assertTrue(shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("<h2>" + headings[i] + "</h2>"));
        }
    }
}
