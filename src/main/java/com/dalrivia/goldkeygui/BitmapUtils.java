package com.dalrivia.goldkeygui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Thumbnails for the vault tiles.
 */
public class BitmapUtils {
    private static final int THUMBNAIL_SIDE = 128;

    /**
     * Returns a JPEG of the image file scaled so that its longer side is at most 128 pixels, or
     * null when the file cannot be decoded as an image.
     */
    public static byte[] generateThumbnail(String localPath) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(localPath, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= THUMBNAIL_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap image = BitmapFactory.decodeFile(localPath, options);
        if (image == null) {
            return null;
        }

        float scale = Math.min(1.0f, (float) THUMBNAIL_SIDE / Math.max(image.getWidth(), image.getHeight()));
        Bitmap thumbnail = Bitmap.createScaledBitmap(image,
                Math.max(1, Math.round(image.getWidth() * scale)),
                Math.max(1, Math.round(image.getHeight() * scale)), true);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 85, out);
        return out.toByteArray();
    }
}
