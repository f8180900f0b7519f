/*
 * Pairs each matching lesson with its group and pack, for favorites and text search. Each query
 * joins tblPackageGroup, tblPackage and tblDetail and selects exactly the columns that PackGroup,
 * Pack and LessonSummary read, so fromCursor can hand the same row to all three; queryJoined runs
 * the SQL and maps every row.
 */
package ralvivex.com.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class PackLesson
{
	public PackGroup group;

	public Pack pack;

	public LessonSummary lesson;

	/**
	 * Query all favorites lesson summaries. In the order of when they were last marked as favorite.
	 */
	public static List<PackLesson> loadFavorites(SQLiteDatabase db)
	{
		// Only lessons with a positive FavTimeStamp count as favorites, and the newest mark comes
		// first because setFavorite stores the current time.
		return queryJoined(db, "SELECT " + "G.PackGroupID, G.PackGroupName, "
				+ "S.PackID, S.PackName, " + "L.ID, L.Title, L.ContentHead, L.FavTimeStamp " + " FROM tblPackageGroup G, tblPackage S, tblDetail L "
				+ " WHERE L.FavTimeStamp>0 AND L.PackID=S.PackID AND L.PackGroupID=S.PackGroupID AND L.PackGroupID=G.PackGroupID "
				+ " ORDER BY L.FavTimeStamp DESC");
	}

	public static List<PackLesson> searchLessons(SQLiteDatabase db, String query)
	{
		// Doubling single quotes keeps the search text inside its SQL string literal; for example
		// it's becomes it''s. The LIKE '%...%' patterns match the text anywhere in Title or
		// Content.
		query = query.replace("'", "''");
		return queryJoined(db, "SELECT " + "G.PackGroupID, G.PackGroupName, "
				+ "S.PackID, S.PackName, " + "L.ID, L.Title, L.ContentHead, L.FavTimeStamp " + " FROM tblPackageGroup G, tblPackage S, tblDetail L "
				+ " WHERE L.PackID=S.PackID AND L.PackGroupID=S.PackGroupID AND L.PackGroupID=G.PackGroupID " + "  AND" + " (L.Title LIKE '%" + query + "%'"
				+ " OR L.Content LIKE '%" + query + "%')" + "  ORDER BY L.Title ASC");
	}

	public static List<PackLesson> searchLessonsInGroup(SQLiteDatabase db, String query, int groupId)
	{
		query = query.replace("'", "''");
		// Same search as searchLessons, limited to lessons whose PackGroupID equals groupId.
		return queryJoined(db, "SELECT " + "G.PackGroupID, G.PackGroupName, "
				+ "S.PackID, S.PackName, " + "L.ID, L.Title, L.ContentHead, L.FavTimeStamp " + " FROM tblPackageGroup G, tblPackage S, tblDetail L "
				+ " WHERE L.PackGroupID=" + groupId + " AND L.PackGroupID=S.PackGroupID AND L.PackID=S.PackID AND L.PackGroupID=G.PackGroupID " + "  AND"
				+ " (L.Title LIKE '%" + query + "%'" + " OR L.Content LIKE '%" + query + "%')" + "  ORDER BY L.Title ASC");
	}

	public static PackLesson fromCursor(final Cursor cursor)
	{
		PackLesson packLesson = new PackLesson();
		packLesson.group = PackGroup.fromCursor(cursor);
		// false because these rows have no LessonCount column, so the pack name stays plain text.
		packLesson.pack = Pack.fromCursor(cursor, false);
		packLesson.lesson = LessonSummary.fromCursor(cursor);
		return packLesson;
	}

	public static List<PackLesson> searchFavorites(SQLiteDatabase db, String query)
	{
		query = query.replace("'", "''");
		// Matches the search text as searchLessons does, but only among favorites, newest favorite
		// first.
		return queryJoined(db, "SELECT " + "G.PackGroupID, G.PackGroupName, "
				+ "S.PackID, S.PackName, " + "L.ID, L.Title, L.ContentHead, L.FavTimeStamp " + " FROM tblPackageGroup G, tblPackage S, tblDetail L "
				+ " WHERE L.FavTimeStamp>0 AND L.PackID=S.PackID AND L.PackGroupID=S.PackGroupID AND L.PackGroupID=G.PackGroupID " + "  AND" + " (L.Title LIKE '%"
				+ query + "%'" + " OR L.Content LIKE '%" + query + "%')" + "  ORDER BY L.FavTimeStamp DESC");
	}

	private static List<PackLesson> queryJoined(SQLiteDatabase db, String queryString)
	{
		final Cursor cursor = db.rawQuery(queryString, null);

		List<PackLesson> packLessons = new ArrayList<PackLesson>();
		// No rows yield an empty list rather than null.
		if (cursor.moveToFirst())
		{
			do
			{
				packLessons.add(fromCursor(cursor));
			}
			while (cursor.moveToNext());
		}

		cursor.close();
		return packLessons;
	}
}
