/*
 * Gives reminder-list fragments a shared loading wrapper and a route to their host activity:
 * subclasses pass their inflated view through onCreateView(View), and updateReminders hands a
 * callback to the activity, which onAttach has already checked implements the listener.
 */
package com.quaronex.runescapetimers.fragments;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;

import com.quaronex.runescapetimers.CustomLoadingView;

public class BaseFragment extends Fragment {
    public CustomLoadingView loadingView;

    public View onCreateView(View v) {
        loadingView = new CustomLoadingView(v.getContext());
        loadingView.addView(v);
        return loadingView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof UpdateCurrentRemindersListener)) {
            throw new IllegalArgumentException("Not a " + UpdateCurrentRemindersListener.class);
        }
    }

    /**
     * The cast cannot fail while attached, because onAttach rejects any other activity.
     */
    public void updateReminders(Handler.Callback callback) {
        ((UpdateCurrentRemindersListener)getActivity()).onUpdateCurrentReminders(callback);
    }

    public interface UpdateCurrentRemindersListener {
        void onUpdateCurrentReminders(Handler.Callback callback);
    }
}
