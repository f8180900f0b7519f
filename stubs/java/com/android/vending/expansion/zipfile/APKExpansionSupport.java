// Stand-in for Google Play's APK expansion zip file library (not served by any registry here):
// opens the app's expansion files from its OBB folder.
package com.android.vending.expansion.zipfile;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {

    /**
     * The main file, and the patch file too when patchVersion is above 0; the patch's entries win.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
        ZipResourceFile zip = new ZipResourceFile();
        zip.addFile(new File(ctx.getObbDir(), Helpers.getExpansionAPKFileName(ctx, true, mainVersion)));
        if (patchVersion > 0) {
            zip.addFile(new File(ctx.getObbDir(), Helpers.getExpansionAPKFileName(ctx, false, patchVersion)));
        }
        return zip;
    }
}
