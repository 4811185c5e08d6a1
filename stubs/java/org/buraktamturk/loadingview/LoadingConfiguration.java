/*
 * Small working replacement for the loading-view library org.buraktamturk.loadingview, which no
 * registry serves: the defaults that every LoadingView starts with.
 */
package org.buraktamturk.loadingview;

import android.graphics.Color;

public class LoadingConfiguration {
    static LoadingConfiguration defaults = new LoadingConfiguration();

    String loadingText = "";
    int textColor = Color.GRAY;
    boolean loading;

    public LoadingConfiguration setLoadingText(String loadingText) {
        this.loadingText = loadingText;
        return this;
    }

    public LoadingConfiguration setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public LoadingConfiguration setLoading(boolean loading) {
        this.loading = loading;
        return this;
    }

    /** Makes these the defaults of every loading view made from now on. */
    public void setDefault() {
        defaults = this;
    }
}
