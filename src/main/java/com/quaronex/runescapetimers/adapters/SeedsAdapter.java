/*
 * Shows a grouped list of seeds with header rows, coloring each seed card by the ratio of product
 * price to seed price. calculatePricesForType starts one price request per seed of a type, with
 * this adapter as the callback. onCostFetched writes the prices into the shared items list and
 * counts replies. When the count reaches the expected total, it waits one second, refreshes the
 * views and signals the caller's listener with null arguments. Header rows hide their progress bar
 * once addFetchedItem has recorded their title.
 */
package com.quaronex.runescapetimers.adapters;

import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaronex.runescapetimers.ListClickListener;
import com.quaronex.runescapetimers.R;
import com.quaronex.runescapetimers.RunescapeApi;
import com.quaronex.runescapetimers.models.Seed;

import java.util.ArrayList;
import java.util.HashMap;

public class SeedsAdapter extends MapAdapter<MapAdapter.ViewHolder> implements Seed.CostFetchedListener {

    Seed.CostFetchedListener finalListener;

    /**
     * Replies received in the current pricing round, compared against waitingForCount to detect
     * completion.
     */
    int costsCount = 0;
    int waitingForCount = 0;
    /**
     * Starts true and is only ever set to true, so getItemCount always defers to the superclass.
     */
    boolean hasInit = true;

    /**
     * Parallel to the flattened titles, so one adapter position indexes both lists.
     */
    ArrayList items;
    ArrayList<String> fetchedItems;

    public SeedsAdapter(HashMap<String, ArrayList<?>> myDataset, ListClickListener clickListener) {

        super(MapAdapter.ViewHolder.class, myDataset, clickListener, R.layout.card_view_seeds, R.layout.header_view_complex);
        fetchedItems = new ArrayList<>();
        items = getFlattenedDataItems();

    }

    /**
     * Capitalized the same way as the titles bound in onBindViewHolder, so hasItemBeenFetched can
     * match header titles; an empty string throws.
     */
    public void addFetchedItem(String item) {
        item = Character.toUpperCase(item.charAt(0)) + item.substring(1);
        fetchedItems.add(item);
    }

    /**
     * waitingForCount is set before any request is issued so replies compare against the full
     * total. Each item is cast to Seed. With an empty list no reply arrives, so the final listener
     * is never called.
     */
    public void calculatePricesForType(String type, Seed.CostFetchedListener costFetchedListener) {
        Log.d("Getting price for", type);
        finalListener = costFetchedListener;
        ArrayList list = getItemsForType(type);
        RunescapeApi api = new RunescapeApi();
        waitingForCount = list.size();
        for (Object seedObject : list) {
            Seed seed = (Seed)seedObject;
            api.getItemCost(seed, this);
        }
    }

    @Override
    public int getItemCount() {

        return hasInit ? super.getItemCount() : 0;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        // create a new view
        int layoutRes = cardLayoutRes;
        if(viewType == ITEM_VIEW_TYPE_HEADER) {
            layoutRes = headerLayoutRes;
        }

        View v = LayoutInflater.from(parent.getContext())
                .inflate(layoutRes, parent, false);
        return new ViewHolder(v, clickListener, viewType);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        String item = getFlattenedData().get(position);
        // Capitalized the same way as addFetchedItem, so the header lookup below compares equal
        // strings.
        item = Character.toUpperCase(item.charAt(0)) + item.substring(1);
        holder.mTitle.setText(item);
        if(!isHeader(position)) {
            Seed seed = (Seed) items.get(position);
            String pCostString = seed.getProductCost();
            String sCostString = seed.getSeedCost();
            if(seed == null || sCostString == null || pCostString == null || sCostString.equals("--") || pCostString.equals("--")) {
                holder.mWhat.setVisibility(View.GONE);
            }
            else {
                holder.mWhat.setVisibility(View.VISIBLE);
                // calculate how good this seed is
                int sCost = Integer.parseInt(sCostString.replaceAll(",", ""));
                int pCost = Integer.parseInt(pCostString.replaceAll(",", ""));
                // For example, seed "300" and product "1,200" give 1200/300 = 4.0, which truncates
                // to case 4 and shows orange.
                double goodness = (double)pCost/(double)sCost;

                holder.mWhat.setText(sCostString + " / " + pCostString);
                // Truncated ratios 0 and 1 show red, 2 to 5 orange and 6 to 8 green.
                switch(Double.valueOf(goodness).intValue()) {
                    case 0:
                    case 1:
                        holder.mWhat.setTextColor(holder.mWhat.getResources().getColor(android.R.color.holo_red_dark));
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        holder.mWhat.setTextColor(holder.mWhat.getResources().getColor(android.R.color.holo_orange_dark));
                        break;
                    case 6:
                    case 7:
                    case 8:
                        holder.mWhat.setTextColor(holder.mWhat.getResources().getColor(android.R.color.holo_green_dark));
                        break;
                    // Ratios of 9 or more turn green here; a negative ratio sets no color, and the
                    // view keeps its earlier color.
                    default:
                        if(goodness > 8.0) {
                            holder.mWhat.setTextColor(holder.mWhat.getResources().getColor(android.R.color.holo_green_dark));
                        }
                        break;
                }
            }
        }
        else {
            // if we have fetched this one, hide the progress bar
            boolean beenFetched = hasItemBeenFetched(item);
            Log.d(item, Boolean.toString(beenFetched));
            // Progress is reset on each bind because recycled holders can carry an earlier value.
            holder.mAction.setProgress(0);
            if(beenFetched) {
                holder.mAction.setVisibility(View.GONE);
            }
            else {
                holder.mAction.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCostFetched(Seed seed, String seedCost, String productCost) {
        costsCount ++;
        // update the array so the reference is kept
        Seed s = (Seed)items.get(items.indexOf(seed));
        s.setProductCost(productCost);

        // load in the seed price after the product price
        s.setSeedCost(seedCost);
        // if we have all the costs, call the final listener
        if(costsCount==waitingForCount) {
            hasInit = true;
            // reset the costs
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    costsCount = 0;
                    notifyDataSetChanged();
                    // Null arguments tell the caller that every price in the round has arrived.
                    finalListener.onCostFetched(null, null, null);
                }
            }, 1000);
        }
    }

    public boolean hasItemBeenFetched(String item) {
        return fetchedItems.contains(item);
    }

}
