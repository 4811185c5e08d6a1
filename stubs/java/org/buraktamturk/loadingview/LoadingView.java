/*
 * Small working replacement for the loading-view library org.buraktamturk.loadingview, which no
 * registry serves: a layout that, while loading, hides its content and shows a spinner with the
 * default text.
 */
package org.buraktamturk.loadingview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoadingView extends FrameLayout {
    private final LinearLayout spinner;
    private boolean loading;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LoadingConfiguration config = LoadingConfiguration.defaults;
        spinner = new LinearLayout(context);
        spinner.setOrientation(LinearLayout.VERTICAL);
        spinner.setGravity(Gravity.CENTER);
        spinner.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(config.loadingText);
        text.setTextColor(config.textColor);
        spinner.addView(text);
        addView(spinner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setLoading(config.loading);
    }

    /** While loading only the spinner shows; otherwise only the content. */
    public void setLoading(boolean loading) {
        this.loading = loading;
        for (int i = 0; i < getChildCount(); i++) {
            show(getChildAt(i));
        }
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        show(child);
    }

    private void show(View child) {
        child.setVisibility((child == spinner) == loading ? VISIBLE : GONE);
    }
}
