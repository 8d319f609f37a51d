/*
 * Chooses the cap limiter and its default limit by the app's package name.
 */
package com.elnovik.nfa;

import android.content.Context;

import com.elnovik.extras.ElnoVikApplication;

public class CapLimiterFactory {

    public static ICapLimiter getInstance(Context context, CapLimit capLimit){
        return isHarif(context) ?
               new HarifCapLimiter() :
               new CapLimiter(ElnoVikApplication.getDFPInterstitialUnitID(), capLimit);
    }

    public static CapLimit getDefaultCapLimit(Context context) {
        return isHarif(context) ?
               null : new CapLimit(1,1);
    }

    /**
     * Compares the package name with one fixed value; on a match, HarifCapLimiter is used and the
     * default cap limit is null.
     */
    public static boolean isHarif(Context context) {
        return context.getPackageName().equals("com.conduit.app_7a14dd7451a24ce19f9e94925e80ee09.app");
    }
}
