/*
 * Decodes an image file to a bitmap subsampled toward a requested size, reading only its bounds
 * first so no pixels are allocated.
 */
package it.vallelor.agenti.library;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageHelper {

    /**
     * Decodes the file at path, subsampled by the largest power of 2 that keeps it at least
     * reqWidth × reqHeight.
     */
    public static Bitmap decodeSampledBitmapFromFilePath(Resources res, String path, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int inSampleSize = 1;
        // A zero or negative requested size keeps the factor at 1, which means full resolution.
        if (reqWidth > 0 && reqHeight > 0) {
            // Example: a 1600×1200 image with 400×300 requested: 800×600 and 400×300 both still
            // fit, 200×150 does not, so the factor is 4.
            while ((options.outHeight / (inSampleSize * 2)) >= reqHeight && (options.outWidth / (inSampleSize * 2)) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
