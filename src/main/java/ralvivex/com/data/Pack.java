/*
 * Loads a group's packs with their lesson counts and builds names whose count suffix is drawn
 * smaller and in a set color. loadByGroup asks fromCursor for the count; PackLesson calls it
 * without, since its rows carry no LessonCount column.
 */
package ralvivex.com.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import java.util.ArrayList;
import java.util.List;

public class Pack
{
	public int packGroupId;

	public int id;

	public CharSequence name;

	public List<LessonSummary> lessons;

	public static List<Pack> loadByGroup(SQLiteDatabase db, int groupId)
	{
		// The inner join with GROUP BY counts lessons per pack, so a pack with no tblDetail row is
		// left out of the result.
		final Cursor cursor = db.rawQuery("SELECT *, count(T2.ID) LessonCount " + " FROM tblPackage as T1 " + " INNER JOIN tblDetail as T2 "
				+ " ON T1.PackID=T2.PackID AND T1.PackGroupID=T2.PackGroupID " + " WHERE T1.PackGroupID=" + groupId + " GROUP BY T1.PackID", null);

		List<Pack> packs = new ArrayList<Pack>();
		if (cursor.moveToFirst())
		{
			do
			{
				Pack pack = fromCursor(cursor, true);
				// Lessons are not loaded here; the field is left null.
				pack.lessons = null;
				packs.add(pack);
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		return packs;
	}

	public static Pack fromCursor(final Cursor cursor, boolean includeLessonCount)
	{
		Pack pack = new Pack();
		pack.packGroupId = cursor.getInt(cursor.getColumnIndex("PackGroupID"));
		pack.id = cursor.getInt(cursor.getColumnIndex("PackID"));

		final String packName = cursor.getString(cursor.getColumnIndex("PackName"));
		if (includeLessonCount)
		{
			final String lessonCountString = " (" + cursor.getInt(cursor.getColumnIndex("LessonCount")) + " lessons)";
			final SpannableString name = new SpannableString(packName + lessonCountString);
			// Both spans cover just the suffix: "Basics" with 12 lessons gives the 13-character
			// suffix " (12 lessons)", so they span offsets 6 to 19 of the 19-character name.
			name.setSpan(new RelativeSizeSpan(0.8f), name.length() - lessonCountString.length(), name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			name.setSpan(new ForegroundColorSpan(0xFF585a5f), name.length() - lessonCountString.length(), name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			pack.name = name;
		}
		else
		{
			pack.name = packName;
		}
		return pack;
	}
}
