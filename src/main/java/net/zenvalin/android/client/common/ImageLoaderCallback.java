/*
 * ImageLoader's hooks: cache path, placeholder and bitmap display, delayed posting of the clear
 * notice, reading image bytes, and onClear.
 */
package net.zenvalin.android.client.common;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface ImageLoaderCallback {

    String getPath();

    void showResource(int placeResId, ImageView view);

    void showBitmap(Bitmap bitmap, ImageView imageView);

    void postDelayed(Runnable notifyTask, long delay);

    byte[] readBytes(String relPath, String ownerEmail,
                     String fileName, String flags);

    void onClear();
}
