/*
 * Static file helpers. One deletes a file or directory tree bottom-up. One shrinks an image file
 * in place to fit within 1024x768. One closes a Closeable while swallowing its IOException.
 */
package com.evsalia.nest.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class IOUtils {

    /**
     * Children are deleted depth-first before the directory itself. The first failure returns
     * false at once, leaving the remaining entries in place. A plain file skips the loop and is
     * deleted directly.
     */
    public static boolean deleteDirectory(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i=0; i<children.length; i++) {
                boolean success = deleteDirectory(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    public static void resizeImageFile(File file) {
        Bitmap src = null;
        Bitmap dst = null;
        FileOutputStream fos = null;

        try {
            // decodeFile returns null for an unreadable image. The following getWidth then throws,
            // the catch below absorbs it, and the file is left untouched.
            src = BitmapFactory.decodeFile(file.getAbsolutePath());

            int targetWidth = 1024;
            int targetHeight = 768;
            // An image within both limits is not rewritten at all.
            if (src.getWidth() > targetWidth || src.getHeight() > targetHeight) {
                double ratio = (float) src.getWidth() / (float) src.getHeight();

                float tRatio = targetWidth / (float) targetHeight;
                int width = targetWidth, height = targetHeight;
                // A source narrower than 1024/768 keeps height 768 and its width follows the aspect;
                // a wider one keeps width 1024, so a 4000x1000 source becomes 1024x256.
                if (tRatio > ratio) {
                    // For example, 1000x2000 has ratio 0.5, below 1.333, and becomes 384x768.
                    width = (int) ((float) targetHeight * ratio);
                } else {
                    height = (int) ((float) targetWidth / ratio);
                }

                // Passing false selects unfiltered, nearest-neighbour scaling.
                dst = Bitmap.createScaledBitmap(src, width, height, false);

                fos = new FileOutputStream(file);
                // PNG is lossless, so the quality value has no effect. The file is overwritten
                // with PNG data whatever its original format or extension.
                dst.compress(Bitmap.CompressFormat.PNG, 80, fos);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block closes the stream and recycles both bitmaps whether or not scaling
            // happened.
            close(fos);
            if (src != null) {
                src.recycle();
            }
            if (dst != null) {
                dst.recycle();
            }
        }
    }

    /**
     * A null argument is ignored, and a failing close is printed rather than thrown.
     */
    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
