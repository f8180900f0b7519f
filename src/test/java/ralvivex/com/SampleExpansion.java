package ralvivex.com;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import ralvivex.com.data2.DatabaseHelper;
import ralvivex.com.expansion.ExpansionManager;

/**
 * The host's part for the start and the tests: puts a sample expansion file where Play would have
 * put it, and gives each test the statics of a fresh start.
 */
public final class SampleExpansion {
    public static final String FILE_NAME = "main.20004.ralvivex.com.obb";
    public static final long FILE_SIZE = 854975954L;
    /** The one clip that a lesson links and the sample file doesn't hold. */
    public static final String MISSING_CLIP = "/calls/practice/ending_practice.mp3";

    private static final Pattern LINK = Pattern.compile("SetURL\\('([^']+)'\\)");

    /**
     * A zip of exactly FILE_SIZE bytes: a stored entry under Audio/ for each clip the lessons link
     * (sentence clips in a capitalised Sentence/ folder, practice clips lower-case), then one
     * stored padding entry whose zeros are skipped over, not written.
     */
    public static File install(Context context) throws IOException {
        // The device's shared storage, in this test's own temp folder.
        ShadowEnvironment.addExternalDir(RuntimeEnvironment.getTempDirectory().create("sdcard").toString());
        File obb = new File(context.getObbDir(), FILE_NAME);
        obb.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(obb, "rw")) {
            out.setLength(0);
            ByteArrayOutputStream central = new ByteArrayOutputStream();
            int count = 0;
            for (String link : linkedClips(context)) {
                if (!link.equals(MISSING_CLIP)) {
                    byte[] data = ("clip " + link).getBytes(StandardCharsets.UTF_8);
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    writeHeaders(out, central, "Audio" + link.replace("/sentence/", "/Sentence/"), data.length, crc.getValue());
                    out.write(data);
                    count++;
                }
            }
            String padding = "Audio/padding";
            long paddingLength = FILE_SIZE - out.getFilePointer() - 30 - 46 - 2 * padding.length() - central.size() - 22;
            CRC32 crc = new CRC32();
            byte[] zeros = new byte[1 << 20];
            for (long left = paddingLength; left > 0; left -= zeros.length) {
                crc.update(zeros, 0, (int) Math.min(left, zeros.length));
            }
            writeHeaders(out, central, padding, paddingLength, crc.getValue());
            out.seek(out.getFilePointer() + paddingLength);
            long centralOffset = out.getFilePointer();
            out.write(central.toByteArray());
            out.write(littleEndian(22).putInt(0x06054b50).putInt(0).putShort((short) (count + 1)).putShort((short) (count + 1))
                    .putInt(central.size()).putInt((int) centralOffset).putShort((short) 0).array());
        }
        return obb;
    }

    /**
     * DatabaseHelper's instance and ExpansionManager's zip outlive a test in the sandbox. AsyncTask
     * work runs at once, so its result is there when the main looper is next idled.
     */
    public static void freshStart() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(ExpansionManager.class, "zipFile", null);
    }

    private static Set<String> linkedClips(Context context) throws IOException {
        File copy = new File(context.getCacheDir(), "links.db");
        try (InputStream in = context.getAssets().open("data.jpg")) {
            Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Set<String> links = new TreeSet<String>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("SELECT Content FROM tblDetail", null)) {
            while (cursor.moveToNext()) {
                Matcher m = LINK.matcher(cursor.getString(0));
                while (m.find()) {
                    links.add(m.group(1));
                }
            }
        }
        db.close();
        copy.delete();
        return links;
    }

    /** A stored entry's local header goes to the file, its central directory record to central. */
    private static void writeHeaders(RandomAccessFile out, ByteArrayOutputStream central, String name, long size, long crc)
            throws IOException {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        long offset = out.getFilePointer();
        // version 1.0, no flags, stored, 1980-01-01 00:00
        out.write(littleEndian(30 + n.length).putInt(0x04034b50).putShort((short) 10).putInt(0).putInt(0x210000)
                .putInt((int) crc).putInt((int) size).putInt((int) size).putShort((short) n.length).putShort((short) 0).put(n).array());
        central.write(littleEndian(46 + n.length).putInt(0x02014b50).putShort((short) 10).putShort((short) 10).putInt(0)
                .putInt(0x210000).putInt((int) crc).putInt((int) size).putInt((int) size).putShort((short) n.length)
                .putInt(0).putInt(0).putInt(0).putInt((int) offset).put(n).array());
    }

    private static ByteBuffer littleEndian(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
