/*
 * Callback for a click on a list item, given its view and position.
 */
package com.quaronex.runescapetimers;

import android.view.View;

public interface ListClickListener {
    public void onClick(View view, int pos);
}
