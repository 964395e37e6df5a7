package it.vallelor.agenti.library;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
        InputStream in = new GZIPInputStream(new FileInputStream(gzFile));
        try {
            OutputStream out = new FileOutputStream(outFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
