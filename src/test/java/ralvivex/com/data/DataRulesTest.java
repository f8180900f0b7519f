/*
 * Checks two display rules of the data layer under Robolectric. One is the plain-text snippet and
 * favourite flag that LessonSummary builds from a cursor row. The other is the grey, smaller
 * lesson-count suffix that Pack.loadByGroup adds to a pack's name, read from the sample database.
 */
package ralvivex.com.data;

import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ralvivex.com.SampleExpansion;
import ralvivex.com.data2.DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    /**
     * Builds a one-row cursor with the columns LessonSummary.fromCursor reads. It moves to that
     * row first because a new cursor sits before its first row; only the content head and the
     * favourite time stamp vary between calls.
     */
    private static LessonSummary summary(String contentHead, long favTimeStamp) {
        MatrixCursor cursor = new MatrixCursor(new String[] { "ID", "PackGroupID", "PackID", "Title", "ContentHead", "FavTimeStamp" });
        cursor.addRow(new Object[] { 1, 1, 1, "Title", contentHead, favTimeStamp });
        cursor.moveToFirst();
        return LessonSummary.fromCursor(cursor);
    }

    @Test
    public void snippetDropsTheTitleAndTagsAndIsCutAt250() {
        // Expected: the h1 heading is dropped, the inline tag disappears and each paragraph
        // becomes its own line; a time stamp of 0 means not a favourite.
        LessonSummary lesson = summary("<h1>Hello</h1><p>Say <b>hi</b>.</p><p>Then wave.</p>", 0);
        assertEquals("Say hi.\nThen wave.", lesson.snippet.toString());
        assertFalse(lesson.favorite);

        // 251 characters is one past the limit, so the snippet is the first 250 followed by three
        // dots; the upper-case H2 heading must be dropped too, and a time stamp of 5 marks a
        // favourite.
        String intro = "x".repeat(251);
        lesson = summary("<H2>Hello</H2>" + intro, 5);
        assertEquals(intro.substring(0, 250) + "...", lesson.snippet.toString());
        assertTrue(lesson.favorite);
    }

    @Test
    public void packsWithLessonsShowTheirCountInASmallerGreySuffix() {
        SampleExpansion.freshStart();
        SQLiteDatabase db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Adds a pack with no lessons to group 1 of the sample data before the group is loaded;
        // the list is then expected to hold two packs.
        db.execSQL("INSERT INTO tblPackage (PackGroupID, PackID, PackName) VALUES (1, 3, 'Empty')");
        List<Pack> packs = Pack.loadByGroup(db, 1);
        assertEquals(2, packs.size());
        Spanned name = (Spanned) packs.get(0).name;
        assertEquals("Greetings (2 lessons)", name.toString());
        // Both the size span and the colour span must start right after "Greetings" (index 9) and
        // run to the end, so they cover exactly " (2 lessons)", leading space included.
        for (Object span : new Object[] { name.getSpans(0, name.length(), RelativeSizeSpan.class)[0],
                name.getSpans(0, name.length(), ForegroundColorSpan.class)[0] }) {
            assertEquals("Greetings".length(), name.getSpanStart(span));
            assertEquals(name.length(), name.getSpanEnd(span));
        }
    }
}
