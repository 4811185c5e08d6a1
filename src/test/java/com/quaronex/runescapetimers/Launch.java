/*
 * Launches the main activity with a launcher intent and waits through rows until the list's
 * laid-out children agree with its adapter. It then prints the title and each row's visible texts
 * to standard output. It asserts nothing; an empty list prints a note instead of rows.
 */
package com.quaronex.runescapetimers;

import static com.quaronex.runescapetimers.AppTestBase.rows;
import static com.quaronex.runescapetimers.AppTestBase.texts;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.quaronex.runescapetimers.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches MainActivity as Android's launcher would, waits for the backend's answer and
 * prints the screen's title and rows. Run with -Dtest=Launch (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        RecyclerView list = rows((RecyclerView) activity.findViewById(R.id.content_frame).findViewById(R.id.my_recycler_view));

        System.out.println("== " + activity.getTitle());
        // Only child views laid out on screen are printed, which can be fewer than the adapter's
        // items.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println(" - " + texts(list.getChildAt(i)));
        }
        if (list.getChildCount() == 0) System.out.println(" (no events in the next 24 hours)");
    }
}
