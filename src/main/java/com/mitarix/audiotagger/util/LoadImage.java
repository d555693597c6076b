package com.mitarix.audiotagger.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

/**
 * Downloads an image off the UI thread and shows it in the view.
 */
public class LoadImage {

    private final ImageView imageView;

    public LoadImage(ImageView imageView) {
        this.imageView = imageView;
    }

    /**
     * A null or empty url, or a failed download, leaves the view as it is.
     */
    public void execute(final String url) {
        if (url == null || url.isEmpty()) return;
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            final Bitmap bitmap = UtilBasic.getBitmapFromURL(url);
            if (bitmap != null) handler.post(() -> imageView.setImageBitmap(bitmap));
        }).start();
    }
}
