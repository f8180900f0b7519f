/*
 * Reads every row of tblPackageGroup into a list of id and name pairs; loadAll iterates the cursor
 * and fromCursor, which PackLesson also reuses, maps one row.
 */
package ralvivex.com.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class PackGroup
{
	public int id;

	public String name;

	public static List<PackGroup> loadAll(SQLiteDatabase db)
	{
		final Cursor cursor = db.rawQuery("SELECT * FROM tblPackageGroup;", null);
		List<PackGroup> groups = new ArrayList<PackGroup>();
		// An empty table gives an empty list.
		if (cursor.moveToFirst())
		{
			do
			{
				groups.add(fromCursor(cursor));
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		return groups;
	}

	public static PackGroup fromCursor(final Cursor cursor)
	{
		PackGroup group = new PackGroup();
		group.id = cursor.getInt(cursor.getColumnIndex("PackGroupID"));
		group.name = cursor.getString(cursor.getColumnIndex("PackGroupName"));
		return group;
	}
}
