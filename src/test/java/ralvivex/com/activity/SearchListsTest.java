/*
 * Exercises the list screens reached from the main screen's buttons and from a group's search:
 * Favorites, Lookup and in-group results. It also calls the PackLesson search queries directly.
 * Tests change tblDetail through the helper's writable database before opening a screen: they set
 * FavTimeStamp to mark favourites and insert rows to grow the results. Searching submits a query
 * through the activity's private SearchView. shown reads the adapter: a lesson item gives its
 * title, and a null item means that slot holds a message view.
 */
package ralvivex.com.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ralvivex.com.Host;
import ralvivex.com.R;
import ralvivex.com.SampleExpansion;
import ralvivex.com.data.PackLesson;
import ralvivex.com.data2.DatabaseHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ralvivex.com.Host.follow;
import static ralvivex.com.Host.toolbar;

@RunWith(RobolectricTestRunner.class)
public class SearchListsTest {
    private MainActivity main;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        SampleExpansion.freshStart();
        SampleExpansion.install(RuntimeEnvironment.getApplication());
        main = Host.startMain();
        // The same helper the activities use, so rows marked or inserted here appear on the
        // screens opened later.
        db = DatabaseHelper.getInstance(main).getWritableDatabase();
    }

    /** One of the main screen's buttons: 0 Favorites, 2 Lookup, 4 Articles. */
    private DetailedListActivity open(int button) throws Exception {
        ((LinearLayout) main.findViewById(R.id.main_more_buttons_container)).getChildAt(button).performClick();
        return follow(main);
    }

    private static ListView listView(Activity activity) {
        return (ListView) activity.findViewById(R.id.listview);
    }

    /** The lesson titles listed, or the message shown in their place. */
    private static List<String> shown(DetailedListActivity activity) {
        ListView list = listView(activity);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            PackLesson item = (PackLesson) list.getAdapter().getItem(i);
            // A null item is the message row; its view is a single TextView holding the prompt or
            // the "none" text.
            titles.add(item != null ? item.lesson.title.toString()
                    : ((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return titles;
    }

    private static void search(Activity activity, String query) {
        ((SearchView) ReflectionHelpers.getField(activity, "searchView")).setQuery(query, true);
        Host.idle();
    }

    private void mark(int lessonId, long time) {
        db.execSQL("UPDATE tblDetail SET FavTimeStamp=? WHERE ID=?", new Object[] { time, lessonId });
    }

    @Test
    public void favouritesListMostRecentFirstAndSearchWithin() throws Exception {
        DetailedListActivity none = open(0);
        assertEquals(Arrays.asList("No favorite yet"), shown(none));
        // Tapping the message row must start nothing.
        listView(none).performItemClick(null, 0, -1);
        assertNull(shadowOf(none).getNextStartedActivity());

        mark(3, 1000);
        mark(7, 2000);
        DetailedListActivity favourites = open(0);
        assertEquals("Favorites", toolbar(favourites).getTitle());
        // Lesson 7, Room Service, was marked at 2000, later than lesson 3, Talking About the
        // Weather, at 1000, so it is listed first.
        assertEquals(Arrays.asList("Room Service", "Talking About the Weather"), shown(favourites));
        search(favourites, "weather");
        assertEquals(Arrays.asList("Talking About the Weather"), shown(favourites));
        // After a search the toolbar shows the query in place of "Favorites".
        assertEquals("weather", toolbar(favourites).getTitle());
    }

    @Test
    public void lookupPromptsThenListsMatchesByTitleWithALetterIndex() throws Exception {
        DetailedListActivity lookup = open(2);
        assertEquals("Lookup", toolbar(lookup).getTitle());
        assertEquals(Arrays.asList("Type a word to search the lessons"), shown(lookup));

        search(lookup, "please");
        // Matches are listed by title, and the index has one section per first letter.
        assertEquals(Arrays.asList("Checking In for a Flight", "Leaving a Message", "Room Service"), shown(lookup));
        SectionIndexer index = (SectionIndexer) listView(lookup).getAdapter();
        assertArrayEquals(new String[] { "C", "L", "R" }, index.getSections());
        // Section 2 is "R", and Room Service is at position 2.
        assertEquals(2, index.getPositionForSection(2));
        // Three results are too few for fast scroll.
        assertFalse(listView(lookup).isFastScrollEnabled());

        search(lookup, "nothing like this");
        assertEquals(Arrays.asList("No result"), shown(lookup));
    }

    @Test
    public void indexPointsAtEachLettersFirstTitleAndFastScrollTurnsOnAbove50() throws Exception {
        for (int i = 0; i < 50; i++) {
            db.execSQL("INSERT INTO tblDetail (PackGroupID, PackID, Title, ContentHead, Content) VALUES (1, 1, ?, '', 'xyzzy')",
                    new Object[] { (i % 2 == 0 ? "Bus " : "Apple ") + (10 + i) });
        }
        DetailedListActivity lookup = open(2);
        search(lookup, "xyzzy");
        SectionIndexer index = (SectionIndexer) listView(lookup).getAdapter();
        assertArrayEquals(new String[] { "A", "B" }, index.getSections());
        // Sorted by title, the 25 Apple rows come first, so section "B" starts at position 25.
        assertEquals(25, index.getPositionForSection(1));
        // Fifty results still leave fast scroll off; it needs more than 50.
        assertFalse(listView(lookup).isFastScrollEnabled());

        // A lower-case title in another group; the lookup searches every group.
        db.execSQL("INSERT INTO tblDetail (PackGroupID, PackID, Title, ContentHead, Content) VALUES (2, 1, 'bank', '', 'xyzzy')");
        // The same keyword again does not reload, so another comes first.
        search(lookup, "lost");
        search(lookup, "xyzzy");
        index = (SectionIndexer) listView(lookup).getAdapter();
        // "b" gets its own section after "B", so sorting and sections are case-sensitive, and bank
        // comes after all 50 capitalised rows.
        assertArrayEquals(new String[] { "A", "B", "b" }, index.getSections());
        assertEquals(50, index.getPositionForSection(2));
        // Fifty-one results turn fast scroll on.
        assertTrue(listView(lookup).isFastScrollEnabled());
    }

    @Test
    public void groupSearchStaysInTheGroupAndPassesFavouriteChangesBack() throws Exception {
        ((LinearLayout) main.findViewById(R.id.main_list_group_container)).getChildAt(2).performClick();
        ListActivity group = follow(main);
        search(group, "room");
        Intent request = shadowOf(group).getNextStartedActivityForResult().intent;
        // A search inside the group opens the results screen for result, limited to group 2.
        assertEquals(2, request.getIntExtra("package_group_id", 0));
        DetailedListActivity results = Host.launch(request);
        // Only lessons of the Travel English group that match "room" are listed.
        assertEquals(Arrays.asList("Making a Complaint", "Room Service"), shown(results));

        // Row 1 is Room Service, with lesson id 7.
        listView(results).performItemClick(null, 1, 7);
        Intent lessonRequest = shadowOf(results).getNextStartedActivityForResult().intent;
        DetailActivity lesson = Host.launch(lessonRequest);
        Host.clickMenu(lesson, R.string.main_set_favorite);
        // The results list gets the lesson's result, marks the row, and sets its own result so the
        // group list can update.
        shadowOf(results).receiveResult(lessonRequest, Activity.RESULT_OK, shadowOf(lesson).getResultIntent());
        View row = listView(results).getAdapter().getView(1, null, listView(results));
        assertEquals(View.VISIBLE, row.findViewById(R.id.favorite).getVisibility());
        assertEquals(Activity.RESULT_OK, shadowOf(results).getResultCode());
        assertEquals(7, shadowOf(results).getResultIntent().getIntExtra("lesson_id", 0));
        assertTrue(shadowOf(results).getResultIntent().getBooleanExtra("favorite", false));
    }

    @Test
    public void quotesInSearchTermsStayInsideThePattern() {
        // The apostrophe must stay inside the search pattern: lesson 3 matches in group 1, not in
        // group 2, and is not a favourite until it is marked.
        assertEquals(1, PackLesson.searchLessons(db, "isn't").size());
        assertEquals(1, PackLesson.searchLessonsInGroup(db, "isn't", 1).size());
        assertEquals(0, PackLesson.searchLessonsInGroup(db, "isn't", 2).size());
        assertEquals(0, PackLesson.searchFavorites(db, "isn't").size());
        mark(3, 1000);
        assertEquals("Talking About the Weather", PackLesson.searchFavorites(db, "isn't").get(0).lesson.title);
    }
}
