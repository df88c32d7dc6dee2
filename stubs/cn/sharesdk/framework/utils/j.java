/*
 * Stand-in for the host framework's screen scaler: a(context) reads the screen, b(size) scales a
 * size given for a 720-pixel-wide design to this screen's width.
 */
package cn.sharesdk.framework.utils;

import android.content.Context;

public class j {
    private static final int DESIGN_WIDTH = 720;
    private static float scale = 1;

    public static void a(Context context) {
        int width = context.getResources().getDisplayMetrics().widthPixels;
        if (width > 0) {
            scale = (float) width / DESIGN_WIDTH;
        }
    }

    public static int b(int size) {
        return Math.max(1, Math.round(size * scale));
    }
}
