// Stand-in for Google Play's APK expansion zip file library: serves the stored (uncompressed)
// entries of expansion zip files as descriptors on the file itself, at each entry's data offset.
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ZipResourceFile {

    private static final class StoredEntry {
        final File file;
        final long offset;
        final long length;

        StoredEntry(File file, long offset, long length) {
            this.file = file;
            this.offset = offset;
            this.length = length;
        }
    }

    private final Map<String, StoredEntry> entries = new HashMap<String, StoredEntry>();

    /** Reads the file's entries; an entry of the same name as an earlier file's replaces it. */
    void addFile(File file) throws IOException {
        try (ZipFile zip = ZipFile.builder().setFile(file).get()) {
            for (ZipArchiveEntry entry : Collections.list(zip.getEntries())) {
                if (entry.getMethod() == ZipArchiveEntry.STORED && !entry.isDirectory()) {
                    entries.put(entry.getName(), new StoredEntry(file, entry.getDataOffset(), entry.getSize()));
                }
            }
        }
    }

    /** Null when there is no stored entry at that path. */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
        StoredEntry entry = entries.get(assetPath);
        if (entry == null) {
            return null;
        }
        try {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(entry.file, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(pfd, entry.offset, entry.length);
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
