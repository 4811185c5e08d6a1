/*
 * Stand-in for the licence check library com.t3hh4xx0r.uberverification, which no registry serves.
 * It stands for a licence server that always refuses: the app is always reported as nuked, so
 * only the app's own upgrade flag lets a reminder through.
 */
package com.t3hh4xx0r.uberverification.library;

import android.content.Context;

public class Verifier {

    public static void setup(Context context, String appId, String clientKey, long interval) {
    }

    public static boolean getIsAppNuked(Context context) {
        return true;
    }
}
