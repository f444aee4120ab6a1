package com.talvario.drivewell.api;

import android.content.Context;

public class IntentResolver {
    /**
     * Prefixes the given action with this application's package name followed
     * by a dot.
     * 
     * @param context
     *            the current context
     * @param s
     *            the actual action
     * @return the qualified actual action
     */
    public static String qualifyAction(Context context, String s) {
        // For example package "a.b" and action "x" give "a.b.x".
        return context.getPackageName() + "." + s;
    }
}
