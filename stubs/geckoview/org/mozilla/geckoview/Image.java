// Stand-in for GeckoView's Image (GeckoView is served by no registry here): artwork that the page
// gave as a bitmap, scaled down to the size asked for.
package org.mozilla.geckoview;

import android.graphics.Bitmap;

public class Image {
    private final Bitmap bitmap;

    public Image(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public GeckoResult<Bitmap> getBitmap(int maxSize) {
        if (bitmap == null) return GeckoResult.fromValue(null);
        int largest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (largest <= maxSize) return GeckoResult.fromValue(bitmap);
        float scale = maxSize / (float) largest;
        return GeckoResult.fromValue(Bitmap.createScaledBitmap(bitmap,
                Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true));
    }
}
