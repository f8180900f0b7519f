/*
 * Builds list entries for one pack's lessons, each with a short plain-text snippet taken from
 * ContentHead rather than the full content. listByPack walks the rows and fromCursor maps each
 * one; PackLesson reuses fromCursor on its joined rows.
 */
package ralvivex.com.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;

import java.util.ArrayList;
import java.util.List;

public class LessonSummary
{
	/* from tblDetail */
	public int packGroupId;

	public int packId;

	public int id;

	public CharSequence title;

	/**
	 * The lesson intro.
	 */
	public CharSequence snippet;

	public boolean favorite;

	public static List<LessonSummary> listByPack(SQLiteDatabase db, int packGroupId, int packId)
	{
		final Cursor cursor = db.rawQuery("SELECT ID, PackGroupID, PackID, Title, ContentHead, FavTimeStamp" + " FROM tblDetail " + " WHERE PackGroupID="
				+ packGroupId + " AND PackID=" + packId, null);
		List<LessonSummary> lessons = new ArrayList<LessonSummary>();
		// No matching rows leave the list empty rather than null.
		if (cursor.moveToFirst())
		{
			do
			{
				lessons.add(fromCursor(cursor));
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		return lessons;
	}

	public static LessonSummary fromCursor(final Cursor cursor)
	{
		LessonSummary lesson = new LessonSummary();
		lesson.packGroupId = cursor.getInt(cursor.getColumnIndex("PackGroupID"));
		lesson.packId = cursor.getInt(cursor.getColumnIndex("PackID"));
		lesson.id = cursor.getInt(cursor.getColumnIndex("ID"));
		lesson.title = cursor.getString(cursor.getColumnIndex("Title"));

		/* Remove title tags before generating snippet */
		String contentWithoutTitle = cursor.getString(cursor.getColumnIndex("ContentHead")).replaceAll("<[hH][12]>.*</[hH][12]>", "");
		// Headings were removed from the raw HTML first; the regex dot doesn't cross newlines, so
		// only a heading opened and closed on one line goes. Here markup becomes plain text,
		// comment spans are dropped and each pair of newlines becomes one.
		final String clean = Html.fromHtml(contentWithoutTitle).toString().replaceAll("<!--.*//-->", "").replaceAll("\n\n", "\n").trim();
		// A 300-character text keeps its first 250 characters plus "...", 253 in all; 250 or fewer
		// stay whole.
		lesson.snippet = clean.length() > 250 ? clean.substring(0, 250) + "..." : clean;

		lesson.favorite = cursor.getLong(cursor.getColumnIndex("FavTimeStamp")) > 0;
		return lesson;
	}
}
