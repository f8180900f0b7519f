/*
 * Provides one shared SQLiteOpenHelper over a prebuilt database. On first run or on a version
 * change, the helper's own create and upgrade hooks only set flags. The constructor then copies
 * the bundled asset over the database file and stamps its version. Opens are counted, so the
 * underlying helper is closed only when the count reaches zero.
 */
package ralvivex.com.data2;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "data.sqlite";
    /**
     * Built from the application context, so the shared helper keeps no activity alive.
     */
    private static DatabaseHelper instance;

    private Context context;
    private boolean needsCopy = false;
    private boolean upgraded = false;
    private static File databaseFile;
    private int openCount = 0;

    private DatabaseHelper(Context context) {
        // 20007 must equal the user_version written in setUserVersion; otherwise every open would
        // trigger onUpgrade and a fresh copy.
        super(context, DATABASE_NAME, null, 20007);
        this.context = context;

        SQLiteDatabase db = null;
        try {
            // Opening the database makes SQLiteOpenHelper call onCreate or onUpgrade, which only
            // set flags; the handle is closed before the copy overwrites the file.
            db = getReadableDatabase();
            if(db != null) {
                db.close();
            }

            databaseFile = context.getDatabasePath(DATABASE_NAME);

            if (needsCopy) {
                copyDatabaseFromAssets();
            }

            if (upgraded) {
                onUpgradeDone();
            }
        }
        catch(SQLiteException sqlex) {
        }
        finally {
            if(db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    public static final DatabaseHelper getInstance(Context context) {
        if(instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        needsCopy = true;
    }

    @Override
    public synchronized void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Each open adds one to the count that close below decrements.
        openCount++;

        if (!db.isReadOnly()) {
            // SQLite applies foreign key enforcement per connection, so it must be set on each
            // open.
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int currentVersion, int newVersion) {
        needsCopy = true;
        upgraded = true;
    }

    private void onUpgradeDone() {
    }

    // The helper is closed only once every open has been matched by a close
    @Override
    public synchronized void close() {
        // Example: after two opens the count is 2; the first close drops it to 1 and keeps the
        // helper open, and the second close reaches 0 and closes it.
        openCount--;
        if(openCount == 0) {
            super.close();
        }
    }

    // The prebuilt database ships in the assets as data.jpg
    private void copyDatabaseFromAssets() {
        InputStream input = null;
        OutputStream output = null;
        AssetManager assetManager = context.getResources().getAssets();

        try {
            input = assetManager.open("data.jpg");
            output = new FileOutputStream(databaseFile);

            byte[] buffer = new byte[1024];
            int size;

            while ( (size = input.read(buffer)) != -1 ) {
                output.write(buffer, 0, size);
            }

        } catch (IOException e) {
            e.printStackTrace();
            // Nothing half-copied is kept and no helper is made, so the next start copies again.
            context.deleteDatabase(DATABASE_NAME);
            throw new RuntimeException(e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    // ignored
                }
            }

            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }

        // Stamps the version after a whole copy, so the next open is not treated as an upgrade.
        setUserVersion();
        needsCopy = false;
    }

    private void setUserVersion() {
        SQLiteDatabase sdb = null;
        try {
            String databasePath = databaseFile.getAbsolutePath();

            sdb = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
            sdb.execSQL("PRAGMA user_version = 20007");
        }
        catch(SQLiteException e) {
        }
        finally {
            if(sdb != null && sdb.isOpen()) {
                sdb.close();
            }
        }
    }
}
