package com.dordevo.urdutafsir;

import android.content.Context;

/**
 * Names the source of what is played: the app itself.
 */
public final class SourceNames {

    private SourceNames() {}

    /** The string resource id of the app's label */
    public static int getDefaultSourceId(Context context) {
        final int labelRes;

        labelRes = context.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    /** The text of a source's name */
    public static String getSourceName(Context context, int id) {
        return context.getString(id);
    }
}
