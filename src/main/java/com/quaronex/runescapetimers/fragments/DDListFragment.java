/*
 * Shows upcoming distraction events in a vertical list. onCreateView sets up the RecyclerView and
 * starts an asynchronous fetch. The callback sorts the results by time, installs a new adapter and
 * turns off the loading indicator. Tapping a row looks up that event's distraction and opens the
 * weekly schedule with both the distraction and the event.
 */
package com.quaronex.runescapetimers.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaronex.runescapetimers.ListClickListener;
import com.quaronex.runescapetimers.ParseApi;
import com.quaronex.runescapetimers.R;
import com.quaronex.runescapetimers.activities.WeeklyScheduleActivity;
import com.quaronex.runescapetimers.adapters.AllEventAdapter;
import com.quaronex.runescapetimers.models.Distraction;
import com.quaronex.runescapetimers.models.Event;
import com.quaronex.runescapetimers.models.ParseProxyObject;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DDListFragment extends BaseFragment implements ListClickListener {
    View root;

    ArrayList<Event> myDataset;
    private RecyclerView mRecyclerView;
    private AllEventAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.seed_type_fragment, null);
        mRecyclerView = (RecyclerView) root.findViewById(R.id.my_recycler_view);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);

        generateEventList();

        return super.onCreateView(root);
    }


    private void generateEventList() {
        ParseApi api = new ParseApi(getActivity());
        api.getUpcomingDistractionEvents(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // On error the loading indicator stays on and no adapter is set, so the list stays
                // empty.
                if (!message.getData().containsKey("error")) {
                    myDataset = (ArrayList<Event>) message.getData().get("data");
                    // Sorting happens before the adapter is built, so the positions passed to
                    // onClick follow this time order.
                    Collections.sort(myDataset, new Event.TimeComparator());
                    mAdapter = new AllEventAdapter(getActivity(), myDataset, DDListFragment.this);
                    mRecyclerView.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                    loadingView.setLoading(false);
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View v, int pos) {
        // Reads the tapped item from the adapter's own data rather than from myDataset.
        final Event item = (Event) mAdapter.getData().get(pos);
        item.getDistraction(new FindCallback<Distraction>() {
            @Override
            public void done(List<Distraction> list, ParseException e) {
                // On failure the tap is ignored. On success only the first distraction in the list
                // is passed on.
                if(e == null) {
                    ParseProxyObject typeObject = new ParseProxyObject(list.get(0));
                    Intent i = new Intent(getActivity(), WeeklyScheduleActivity.class);
                    // ParseProxyObject is serializable, which lets the Parse objects travel as
                    // Intent extras under the keys type and next.
                    i.putExtra("type", typeObject);

                    ParseProxyObject nextObject = new ParseProxyObject(item);
                    i.putExtra("next", nextObject);
                    startActivity(i);
                }
            }
        });
    }
}
