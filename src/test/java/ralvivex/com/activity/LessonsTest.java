/*
 * Walks from the main screen into the Travel English group and through the lessons of its first
 * pack, under Robolectric. The tests check the expandable pack list, the lesson page's HTML and
 * script bridge, and the favourite toggle's round trip back to the list. setUp clears statics,
 * writes the sample expansion file, opens the group and expands pack 0. Rows come straight from
 * the adapter rather than from the on-screen list. Lessons are opened by clicking a flat list
 * position and then launching the intent the list recorded.
 */
package ralvivex.com.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import ralvivex.com.R;
import ralvivex.com.SampleExpansion;
import ralvivex.com.data.LessonDetail;
import ralvivex.com.data.Pack;
import ralvivex.com.data2.DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ralvivex.com.Host.clickMenu;
import static ralvivex.com.Host.follow;
import static ralvivex.com.Host.menuItem;
import static ralvivex.com.Host.startMain;
import static ralvivex.com.Host.toolbar;

@RunWith(RobolectricTestRunner.class)
public class LessonsTest {
    private ListActivity list;
    private ExpandableListView packs;

    /** Main screen -> Travel English -> first pack expanded. */
    @Before
    public void openTravelEnglish() throws Exception {
        SampleExpansion.freshStart();
        SampleExpansion.install(RuntimeEnvironment.getApplication());
        MainActivity main = startMain();
        ((LinearLayout) main.findViewById(R.id.main_list_group_container)).getChildAt(2).performClick();
        list = follow(main);
        packs = (ExpandableListView) list.findViewById(R.id.expandable_listview);
        // Only pack 0 is expanded; the assertions on child counts and lesson rows depend on that.
        packs.expandGroup(0);
    }

    private View lessonRow(int position) {
        // A fresh row with no recycled view, so it reflects the adapter's state at the time of the
        // call, for example after receiveResult.
        return packs.getExpandableListAdapter().getChildView(0, position, false, null, packs);
    }

    private DetailActivity openLesson(int position) throws Exception {
        // The flat position counts the group row first, so child 1 of group 0 sits at flat
        // position 2, after the group row and child 0.
        packs.performItemClick(null, packs.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, position)), 0);
        return follow(list);
    }

    @Test
    public void groupListsPacksAndAnExpandedPackItsLessons() throws Exception {
        assertEquals("Travel English", toolbar(list).getTitle());
        ExpandableListAdapter adapter = packs.getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        assertEquals("At the Airport (2 lessons)", ((Pack) adapter.getGroup(0)).name.toString());
        assertEquals("At the Hotel (2 lessons)", ((Pack) adapter.getGroup(1)).name.toString());
        // The collapsed second pack is expected to report no children, even though its name says
        // it has 2 lessons.
        assertEquals(0, adapter.getChildrenCount(1));
        assertEquals(2, adapter.getChildrenCount(0));
        View row = lessonRow(1);
        assertEquals("Boarding the Plane", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("Find your gate and your seat.", ((TextView) row.findViewById(R.id.descr)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.favorite).getVisibility());

        DetailActivity lesson = openLesson(1);
        assertEquals("Boarding the Plane", toolbar(lesson).getTitle());
        ShadowActivity.IntentForResult opened = shadowOf(list).getNextStartedActivityForResult();
        // The list starts lessons for result with request code 1234 and passes the lesson's id,
        // not its position: the second row carries id 6.
        assertEquals(1234, opened.requestCode);
        assertEquals(6, opened.intent.getIntExtra("lesson_id", 0));
    }

    @Test
    public void lessonShowsItsPageWithTheAudioScriptAndTitle() throws Exception {
        DetailActivity lesson = openLesson(0);
        assertEquals("Checking In for a Flight", toolbar(lesson).getTitle());
        ShadowWebView page = shadowOf((WebView) lesson.findViewById(R.id.webView));
        String html = page.getLastLoadDataWithBaseURL().data;
        // The page script forwards SetURL to the AndroidFunction bridge, the same bridge AudioTest
        // calls directly.
        assertTrue(html.contains("function SetURL(url){    AndroidFunction.playAudio(url);}"));
        assertTrue(html.contains("SetURL('/airport/sentence/window_seat.mp3')"));
        assertNotNull(page.getJavascriptInterface("AndroidFunction"));
    }

    @Test
    public void favouriteToggleMarksTheLessonAndTellsTheList() throws Exception {
        DetailActivity lesson = openLesson(0);
        // Taken now because receiveResult further down needs the original request to match the
        // request code.
        Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals("Add to favorites", menuItem(lesson, R.string.main_set_favorite).getTitle());

        clickMenu(lesson, R.string.main_set_favorite);
        assertEquals("Remove from favorites", menuItem(lesson, R.string.main_set_favorite).getTitle());
        assertEquals(R.drawable.ic_favorite, shadowOf(menuItem(lesson, R.string.main_set_favorite).getIcon()).getCreatedFromResId());
        // The first lesson of the pack has id 5; the flag is read back from the database to show
        // the toggle was stored, not only drawn.
        assertTrue(LessonDetail.loadById(DatabaseHelper.getInstance(lesson).getWritableDatabase(), 5).favorite);
        Intent result = shadowOf(lesson).getResultIntent();
        assertEquals(5, result.getIntExtra("lesson_id", 0));
        assertTrue(result.getBooleanExtra("favorite", false));
        // Hands the lesson's result to the list as onActivityResult would on return, after which
        // the list should mark the row.
        shadowOf(list).receiveResult(request, Activity.RESULT_OK, result);
        assertEquals(View.VISIBLE, lessonRow(0).findViewById(R.id.favorite).getVisibility());

        clickMenu(lesson, R.string.main_set_favorite);
        assertEquals("Add to favorites", menuItem(lesson, R.string.main_set_favorite).getTitle());
        assertFalse(LessonDetail.loadById(DatabaseHelper.getInstance(lesson).getWritableDatabase(), 5).favorite);
        // The default is true, so this holds only if the second toggle puts false into the result.
        assertFalse(shadowOf(lesson).getResultIntent().getBooleanExtra("favorite", true));
    }
}
