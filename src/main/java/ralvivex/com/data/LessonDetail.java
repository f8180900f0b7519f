/*
 * Maps one tblDetail row to a full lesson and writes its favorite mark back. loadById queries by
 * ID and passes the first row to fromCursor; setFavorite changes this object and its row together.
 */
package ralvivex.com.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class LessonDetail
{
	/* from tblDetail */
	public int packGroupId;

	public int packId;

	public int id;

	public CharSequence title;

	public String content;

	public boolean favorite;

	public static LessonDetail fromCursor(final Cursor cursor)
	{
		LessonDetail detail = new LessonDetail();
		detail.packGroupId = cursor.getInt(cursor.getColumnIndex("PackGroupID"));
		detail.packId = cursor.getInt(cursor.getColumnIndex("PackID"));
		detail.id = cursor.getInt(cursor.getColumnIndex("ID"));
		detail.title = cursor.getString(cursor.getColumnIndex("Title"));
		// Each comment marker is moved onto its own line, apart from the surrounding content.
		detail.content = cursor.getString(cursor.getColumnIndex("Content")).replace("<!--", "\n<!--\n").replace("//-->", "\n//-->\n");
		detail.favorite = cursor.getLong(cursor.getColumnIndex("FavTimeStamp")) > 0;
		return detail;
	}

	public static LessonDetail loadById(SQLiteDatabase db, int lessonId)
	{
		final Cursor cursor = db.rawQuery("SELECT * FROM tblDetail " + " WHERE ID=" + lessonId, null);
		// An ID with no matching row yields null; the cursor is closed in both cases.
		LessonDetail detail = cursor.moveToFirst() ? fromCursor(cursor) : null;
		cursor.close();
		return detail;
	}

	public void setFavorite(SQLiteDatabase db, boolean isFavorite)
	{
		favorite = isFavorite;
		final ContentValues values = new ContentValues();
		// A positive value reads back as favorite; storing the current time lets favorites sort
		// newest first, and 0 clears the mark.
		values.put("FavTimeStamp", isFavorite ? System.currentTimeMillis() : 0L);
		db.update("tblDetail", values, "ID=?", new String[] { "" + id });
	}
}
