package it.vallelor.agenti.library;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class Util {

    /**
     * A device counts as a smartphone when its smallest screen width is below 600dp.
     */
    public static boolean isSmartphone(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    public static void log(String message) {
        Log.d("agenti", message);
    }

    /**
     * Gunzips gzFile into outFile, overwriting it.
     */
    public static void decompressGzipFile(File gzFile, File outFile) throws IOException {
        FileManager.copy(new GZIPInputStream(new FileInputStream(gzFile)), outFile);
    }
}
