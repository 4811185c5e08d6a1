package com.quaronex.runescapetimers;

import android.content.Context;
import android.util.AttributeSet;

import org.buraktamturk.loadingview.LoadingView;

/**
 * The app's loading view, with the defaults that MyApplication sets.
 */
public class CustomLoadingView extends LoadingView {

    public CustomLoadingView(Context context) {
        super(context);
    }

    public CustomLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
