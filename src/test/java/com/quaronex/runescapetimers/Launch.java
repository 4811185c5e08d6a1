package com.quaronex.runescapetimers;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaronex.runescapetimers.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: launches MainActivity as Android's launcher would, waits for the backend's answer and
 * prints the screen's title and rows. Run with -Dtest=Launch (see README).
 */
public class Launch extends AppTestBase {

    @Test
    public void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.content_frame).findViewById(R.id.my_recycler_view);
        waitFor(() -> list.getAdapter() != null);
        waitFor(() -> list.getChildCount() == list.getAdapter().getItemCount());

        System.out.println("== " + activity.getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println(" - " + texts(list.getChildAt(i)));
        }
        if (list.getChildCount() == 0) System.out.println(" (no events in the next 24 hours)");
    }

    private static String texts(View v) {
        if (v instanceof TextView) return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText() + " | " : "";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }
}
