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
     * The view is emptied first; a null or empty url, or a failed download, leaves it empty. A
     * view asked for another url meanwhile (a recycled row) does not take this download.
     */
    public void execute(final String url) {
        imageView.setImageDrawable(null);
        imageView.setTag(url);
        if (url == null || url.isEmpty()) return;
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            final Bitmap bitmap = UtilBasic.getBitmapFromURL(url);
            if (bitmap != null) handler.post(() -> {
                if (url.equals(imageView.getTag())) imageView.setImageBitmap(bitmap);
            });
        }).start();
    }
}
