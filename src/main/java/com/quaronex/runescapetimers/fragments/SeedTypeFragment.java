/*
 * Shows seeds grouped under header rows in a two-column grid. The data is a map of lists that
 * arrives asynchronously from ParseApi and is handed to SeedsAdapter, which maps positions to
 * headers or seeds. Tapping a seed fetches it and opens its plot locations. Tapping a header asks
 * the adapter to calculate prices for that type; when the costs arrive, the type is recorded as
 * fetched and the tapped view is hidden.
 */
package com.quaronex.runescapetimers.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.quaronex.runescapetimers.ListClickListener;
import com.quaronex.runescapetimers.MarginDecoration;
import com.quaronex.runescapetimers.ParseApi;
import com.quaronex.runescapetimers.R;
import com.quaronex.runescapetimers.activities.PlotLocationsActivity;
import com.quaronex.runescapetimers.adapters.SeedsAdapter;
import com.quaronex.runescapetimers.models.ParseProxyObject;
import com.quaronex.runescapetimers.models.Seed;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SeedTypeFragment extends BaseFragment implements ListClickListener {
    View root;
    HashMap<String, ArrayList<?>> myDataset;
    private RecyclerView mRecyclerView;
    private SeedsAdapter mAdapter;
    private GridLayoutManager mLayoutManager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.seed_type_fragment, null);
        mRecyclerView = (RecyclerView) root.findViewById(R.id.my_recycler_view);
        mLayoutManager = new GridLayoutManager(getActivity(), 2);
        mRecyclerView.addItemDecoration(new MarginDecoration());
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Headers take every span (2), so each sits on its own row; other items take 1, giving two
        // seeds per row.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // mAdapter is null until the fetch completes, but RecyclerView skips layout, and
                // so span lookups, until an adapter is attached.
                return mAdapter.isHeader(position) ? mLayoutManager.getSpanCount() : 1;
            }
        });

        generateList();
        return super.onCreateView(root);
    }

    private void generateList() {
        ParseApi api = new ParseApi(getActivity());
        api.getSeedsAndTypes(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // On error the loading indicator stays on and the grid stays empty.
                if (!message.getData().containsKey("error")) {
                    myDataset = (HashMap<String, ArrayList<?>>) message.getData().get("data");
                    mAdapter = new SeedsAdapter(myDataset, SeedTypeFragment.this);
                    mRecyclerView.setAdapter(mAdapter);
                    loadingView.setLoading(false);
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(final View v, final int pos) {
        if (!mAdapter.isHeader(pos)) {
            ParseApi api = new ParseApi(v.getContext());
            // getFlattenedData turns the grid position into the seed entry that getSeed looks up.
            api.getSeed(mAdapter.getFlattenedData().get(pos), new FindCallback<Seed>() {
                @Override
                public void done(List<Seed> list, ParseException e) {
                    // Without the seed the tap does nothing.
                    if (e != null || list.isEmpty()) return;
                    ParseProxyObject seedObject = new ParseProxyObject(list.get(0));

                    Intent i = new Intent(getActivity(), PlotLocationsActivity.class);
                    i.putExtra("seed", seedObject);

                    startActivity(i);
                }
            });
        } else {
            String type = mAdapter.getTypeForPosition(pos);
            mAdapter.calculatePricesForType(type, new Seed.CostFetchedListener() {
                @Override
                public void onCostFetched(Seed seed, String seedCost, String productCost) {
                    // Looks the type up again from pos when the costs arrive and marks it as
                    // fetched in the adapter.
                    mAdapter.addFetchedItem(mAdapter.getTypeForPosition(pos));
                    Animation animFadeOut = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
                    v.setAnimation(animFadeOut);
                    // GONE removes the header from the layout, not just from view, after the
                    // fade-out animation is attached.
                    v.setVisibility(View.GONE);
                }
            });
        }
    }
}
