package com.galtalia.irzquickfind;

import android.view.View;

/**
 * Ids for views and screens made in code; they never clash with the ids that aapt gives.
 */
public class ViewIdGenerator {
    public static int generateId() {
        return View.generateViewId();
    }
}
