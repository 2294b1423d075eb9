/*
 * Reports whether the activity runs on a TV: the Leanback feature is checked first, and the
 * current UI mode type only when that feature is absent.
 */
package com.dorrino.tv;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

/** Détection TV : fonctionnalité Leanback déclarée par l'appareil, ou mode d'UI « télévision ». */
final class TvDetect {

    private TvDetect() {}

    static boolean isTv(Activity activity) {
        if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)) return true;
        UiModeManager uiMode = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
        // A missing UiModeManager counts as not TV.
        return uiMode != null && uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }
}
