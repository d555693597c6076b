package com.mitarix.audiotagger.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

public class PaletteUtils {

    /**
     * A width x height vertical gradient from the average colour of the cover's top half to that
     * of its bottom half, both darkened so that white text on it stays readable.
     */
    public static Bitmap getGradientBitmap(Bitmap src, int width, int height) {
        int top = darken(averageColor(src, 0, src.getHeight() / 2));
        int bottom = darken(averageColor(src, src.getHeight() / 2, src.getHeight()));
        Bitmap gradient = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setShader(new LinearGradient(0, 0, 0, height, top, bottom, Shader.TileMode.CLAMP));
        new Canvas(gradient).drawRect(0, 0, width, height, paint);
        return gradient;
    }

    /**
     * Average of up to 32 x 32 sampled pixels of the rows fromY (inclusive) to toY (exclusive).
     */
    private static int averageColor(Bitmap src, int fromY, int toY) {
        if (toY <= fromY) toY = Math.min(fromY + 1, src.getHeight());
        int stepX = Math.max(1, src.getWidth() / 32);
        int stepY = Math.max(1, (toY - fromY) / 32);
        long r = 0, g = 0, b = 0, count = 0;
        for (int y = fromY; y < toY; y += stepY) {
            for (int x = 0; x < src.getWidth(); x += stepX) {
                int pixel = src.getPixel(x, y);
                r += Color.red(pixel);
                g += Color.green(pixel);
                b += Color.blue(pixel);
                count++;
            }
        }
        if (count == 0) return Color.BLACK;
        return Color.rgb((int) (r / count), (int) (g / count), (int) (b / count));
    }

    private static int darken(int color) {
        return Color.rgb(Color.red(color) * 45 / 100, Color.green(color) * 45 / 100, Color.blue(color) * 45 / 100);
    }
}
