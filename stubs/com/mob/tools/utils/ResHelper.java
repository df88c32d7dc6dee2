/*
 * Stand-in for the tools library's resource lookup: an id by name, 0 when there is none.
 */
package com.mob.tools.utils;

import android.content.Context;

public class ResHelper {
    public static int getStringRes(Context context, String name) {
        return getResId(context, "string", name);
    }

    public static int getBitmapRes(Context context, String name) {
        return getResId(context, "drawable", name);
    }

    private static int getResId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
