/*
 * Byte-copy helpers that write a stream over a file. copyFile opens src and passes it to copy,
 * which closes both streams whether or not the copy succeeds.
 */
package it.vallelor.agenti.library;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileManager {

    /**
     * Copies src over dst.
     */
    public static void copyFile(File src, File dst) throws IOException {
        copy(new FileInputStream(src), dst);
    }

    /**
     * Writes the stream over dst, then closes it.
     */
    static void copy(InputStream in, File dst) throws IOException {
        try {
            OutputStream out = new FileOutputStream(dst);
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
            // Runs even when opening dst throws, so the stream copyFile opened is closed in that
            // case too.
            in.close();
        }
    }
}
