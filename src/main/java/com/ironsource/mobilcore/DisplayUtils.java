package com.ironsource.mobilcore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Density and view helpers. The SDK's bitmaps are drawn for mdpi: one bitmap pixel is one dp.
 */
final class DisplayUtils {

    /**
     * Fallback counter for releases before JELLY_BEAN_MR1; starts at 1, and AtomicInteger keeps
     * IDs unique across threads.
     */
    private static final AtomicInteger nextViewId = new AtomicInteger(1);

    static int dpToPx(Context context, float dp) {
        // At density 1.5, 10 dp gives 15 px and 3 dp gives 4.5, rounded to 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    static int pxToDp(Context context, int px) {
        // At density 1.5, 15 px gives 10 dp; the round trip can differ by one.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    static void setBackground(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    @SuppressLint("NewApi")
    static int generateViewId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return View.generateViewId();
        }
        return nextViewId.getAndIncrement();
    }

    /**
     * Called after a bounds-only decode: a screen of half the mdpi density or less reads every
     * second pixel (or fewer).
     */
    static void setSampleSize(Context context, BitmapFactory.Options options) {
        // Density 0.75 gives 1 (every pixel), 0.5 gives 2; densities above 1 give 0, held at 1.
        options.inSampleSize = Math.max(1, (int) (1 / context.getResources().getDisplayMetrics().density));
    }

    /**
     * Returns a new bitmap scaled from mdpi to the screen density, never the one passed in (a
     * decode that reuses it must not change the result); null for a null bitmap.
     */
    static Bitmap scaleBitmap(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        float density = context.getResources().getDisplayMetrics().density;
        // Held at 1 because createScaledBitmap rejects a zero size: width 1 at density 0.4 rounds
        // to 0.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * density)),
                Math.max(1, Math.round(bitmap.getHeight() * density)), true);
        // At density 1 createScaledBitmap returns the source itself, so a copy is made instead.
        return scaled != bitmap ? scaled : bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /**
     * Returns a mutable, horizontally mirrored copy, so it can serve as the next decode's inBitmap.
     */
    static Bitmap flipBitmap(Bitmap bitmap) {
        Bitmap flipped = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix();
        // Mirrors about x = width / 2, keeping pixels inside the bitmap: with width 100, x 0 maps
        // to 100.
        matrix.setScale(-1, 1, bitmap.getWidth() / 2f, 0);
        new Canvas(flipped).drawBitmap(bitmap, matrix, null);
        return flipped;
    }

    static Bitmap base64StrToBitmap(String base64) {
        // Bad Base64 throws IllegalArgumentException; bytes that are not an image make
        // decodeByteArray return null.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    static void setTVTextSizeInSP(TextView textView, int sizeSp) {
        // SP follows the user's font scale, unlike px or dp.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
    }
}
