/*
 * Draws the upper-cased text into a new ARGB_8888 bitmap that is sized to the text and 25 pixels
 * taller than the font needs, using one shared Paint.
 */
package com.quadebex.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class BitmapGenerator {
/**
 * Reused by every call, and each call resets its size, color and alignment before drawing.
 */
private static Paint paint = new Paint();
    public static Bitmap getTextAsBitmap(String text, float textSize, int textColor) {
        text = text.toUpperCase();
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.LEFT);
        float baseline = -paint.ascent(); // ascent() is negative
        int width = Math.max(1, (int) (paint.measureText(text) + 0.5f)); // round, at least 1 for ""
        // Adding 0.5 before truncating rounds the height, so a baseline of 30 and a descent of 8
        // give (int) 63.5 = 63.
        int height = (int) (baseline + paint.descent() + 25.5f);
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0, baseline, paint);
        return image;
    }
}
