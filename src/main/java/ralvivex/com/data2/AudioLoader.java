/*
 * Finds one audio entry in the expansion zip and hands its file descriptor, offset and length to a
 * callback. Because entries may use either capitalization of the sentence and practice folders,
 * the capitalized path is tried first and the lowercase one second. A missing zip or a missing
 * entry is reported through onError instead.
 */
package ralvivex.com.data2;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.FileDescriptor;
import java.io.IOException;

import ralvivex.com.expansion.ExpansionManager;

public class AudioLoader {

    public interface AudioCallback {
        void onFileReady(String sourcePath, FileDescriptor descriptor, int offset, int length);
        void onError(String sourcePath, String message);
    }

    /**
     * Example: "/l1/sentence/a.mp3" becomes "/l1/Sentence/a.mp3"; toLowerPath reverses it. Only
     * segments framed by slashes on both sides are changed.
     */
    public static String toCapitalPath(String sourcePath) {
        return sourcePath.replace("/sentence/", "/Sentence/")
                .replace("/practice/", "/Practice/");
    }

    public static String toLowerPath(String sourcePath) {
        return sourcePath.replace("/Sentence/", "/sentence/")
                .replace("/Practice/", "/practice/");
    }

    private static AudioLoader instance = new AudioLoader();

    private AudioLoader() {
    }

    public static AudioLoader getInstance() {
        return instance;
    }

    /**
     * Entry names are the audio path prefixed with "Audio", so "/l1/Sentence/a.mp3" is looked up
     * as "Audio/l1/Sentence/a.mp3".
     */
    private void loadEntry(ZipResourceFile zipFile, String path, AudioCallback callback) {
        AssetFileDescriptor afd = zipFile.getAssetFileDescriptor("Audio" + toCapitalPath(path));
        if(afd == null) {
            afd = zipFile.getAssetFileDescriptor("Audio" + toLowerPath(path));
        }

        if(afd != null) {
            // The offset and length are narrowed to int, so they must fit in 32 bits.
            callback.onFileReady(path, afd.getFileDescriptor(), (int)afd.getStartOffset(), (int)afd.getLength());
            // The descriptor serves the callback alone; a player dups it in setDataSource.
            try {
                afd.close();
            } catch (IOException e) {
            }
        }
        else {
            callback.onError(path, "File Not Found");
        }
    }

    public void loadAudio(Context context, final String path, final AudioCallback callback) {
        // The zip callback receives null when the expansion file is unavailable, and that case is
        // reported to the caller as a plain error.
        ExpansionManager.fetchZipFile(context, true, new ExpansionManager.ExpansionCallback() {
            @Override
            public void onZipReady(ZipResourceFile zipFile) {
                if(zipFile != null) {
                    loadEntry(zipFile, path, callback);
                }
                else {
                    callback.onError(path, "Error");
                }
            }
        });
    }

    public void release() {
    }

}
