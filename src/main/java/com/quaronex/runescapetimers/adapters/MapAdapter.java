/*
 * Shows a map of group keys to model lists as one flat list, with each key as a header row
 * followed by its items. getFlattenedData and getFlattenedDataItems walk the map in HashMap
 * iteration order and fill headerPositions as they go. isHeader, getItemViewType, getItemsForType
 * and getTypeForPosition read that array, so its entries stay zero until one of the flatten
 * methods has run. View holders are built by reflection from the subclass's holder class.
 * Subclasses supply the binding.
 */
package com.quaronex.runescapetimers.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.quaronex.runescapetimers.ListClickListener;
import com.quaronex.runescapetimers.R;
import com.quaronex.runescapetimers.models.BaseModel;
import com.quaronex.runescapetimers.models.Seed;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public abstract class MapAdapter<T extends MapAdapter.ViewHolder> extends RecyclerView.Adapter<T>
{
    ListClickListener clickListener;
    public static final int ITEM_VIEW_TYPE_HEADER = 0;
    private static final int ITEM_VIEW_TYPE_ITEM = 1;
    int cardLayoutRes;
    int headerLayoutRes;
    /**
     * Group order is the HashMap's iteration order, which stays stable as long as the map is not
     * modified.
     */
    private HashMap<String, ArrayList<?>> mDataset;
    private Constructor<? extends T> ctor;
    /**
     * Holds one slot per map key, in ascending order once filled. Until the first flattening,
     * every slot is 0.
     */
    int[] headerPositions;

    public MapAdapter(Class<? extends T> viewHolderImplementation,
                      HashMap<String, ArrayList<?>> myDataset,
                      ListClickListener clickListener,
                      int cardLayoutRes,
                      int headerLayoutRes)
    {
        this.clickListener = clickListener;
        mDataset = myDataset;
        this.cardLayoutRes = cardLayoutRes;
        this.headerLayoutRes = headerLayoutRes;

        // Takes the parameter types of the first public constructor. onCreateViewHolder passes
        // (View, ListClickListener, Integer), so that constructor must accept exactly those
        // arguments. If the lookup fails, ctor stays null and every created holder is null.
        Constructor<?> c = viewHolderImplementation.getConstructors()[0];
        Class[] parameterTypes = c.getParameterTypes();

        try
        {
            ctor = viewHolderImplementation.getConstructor(parameterTypes);
        }
        catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        for (Map.Entry<String, ArrayList<?>> entry : mDataset.entrySet()) {
            // Sorts each group by the first character of the name only. Names sharing a first
            // letter compare equal and keep their relative order, because Collections.sort is
            // stable. An empty name makes charAt throw.
            Collections.sort(entry.getValue(), new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    BaseModel e1 = (BaseModel)o1;
                    BaseModel e2 = (BaseModel)o2;

                    char t1 = e1.getName().charAt(0);
                    char t2 = e2.getName().charAt(0);

                    return t1 == t2 ? 0 : t1 > t2 ? 1 : -1;
                }
            });
        }

        // Has one entry per key, matching the number of header rows.
        headerPositions = new int[myDataset.entrySet().size()];
    }

    public boolean isHeader(int position)
    {
        boolean found = false;

        for (int pos : headerPositions) {
            if (pos == position) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Finds the header whose key, or whose model name when the header is a BaseModel, equals type.
     * It then collects the Seed rows that follow it. Calling getFlattenedDataItems first refreshes
     * headerPositions, so the scan sees current positions.
     */
    public ArrayList getItemsForType(String type) {
        ArrayList res = new ArrayList();

        int startingPos = -1;
        ArrayList<String> flattened = getFlattenedDataItems();
        Object item;

        for (int headerPosition : headerPositions) {
            item = flattened.get(headerPosition);

            if (item instanceof BaseModel) {
                if (((BaseModel) item).getName().equals(type)) {
                    startingPos = headerPosition + 1;
                    break;
                }
            }
            else {
                if (item.equals(type)) {
                    startingPos = headerPosition + 1;
                    break;
                }
            }
        }

        // A type with no header has no items.
        for (int i = startingPos; startingPos != -1 && i < flattened.size(); i++) {
            item = flattened.get(i);

            // Keys are not Seeds, so the next header ends the run; any non-Seed item ends it too.
            if (item instanceof Seed) {
                res.add(item);
            }
            else {
                break;
            }
        }

        return res;
    }

    @Override
    public int getItemViewType(int position)
    {
        return isHeader(position) ?
                ITEM_VIEW_TYPE_HEADER : ITEM_VIEW_TYPE_ITEM;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T onCreateViewHolder(ViewGroup parent, int viewType)
    {
        int layoutRes;

        if (viewType == ITEM_VIEW_TYPE_HEADER) {
            layoutRes = headerLayoutRes;
        }
        else {
            layoutRes = cardLayoutRes;
        }

        View v = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        // The order of these arguments must match the constructor that ctor was resolved to.
        // viewType is boxed to Integer to fit MapAdapter.ViewHolder's signature.
        Object[] params = new Object[] {v, clickListener, viewType};
        T holder;

        try
        {
            holder = ctor.newInstance(params);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // On any reflection failure a null holder is returned.
            holder = null;
        }

        return holder;
    }

    @Override
    public abstract void onBindViewHolder(T holder, int position);


    @Override
    public int getItemCount()
    {
        // Counts one header row per key plus every item. For example, two keys holding 3 and 4
        // items give 9 rows.
        int typeCount = mDataset.entrySet().size();
        int seedCount = 0;

        for (Map.Entry<String, ArrayList<?>> entry : mDataset.entrySet()) {
            seedCount += entry.getValue().size();
        }

        return typeCount + seedCount;
    }

    public HashMap<String, ArrayList<?>> getData()
    {
        return mDataset;
    }

    /**
     * Returns display names in row order and records header rows. If the map is iterated as "A"
     * holding x and y, then "B" holding z, the result is A, x, y, B, z and headerPositions becomes
     * [0, 3].
     */
    public ArrayList<String> getFlattenedData()
    {
        int position = 0, headers = 0;
        ArrayList<String> res = new ArrayList<>();

        for (Map.Entry<String, ArrayList<?>> entry : mDataset.entrySet()) {
            res.add(entry.getKey());

            headerPositions[headers] = position;

            headers++;
            position++;

            for (Object namedObject : entry.getValue()) {
                res.add(((BaseModel)namedObject).getName());

                position++;
            }
        }

        return res;
    }

    /**
     * Has the same layout and headerPositions side effect as getFlattenedData, but keeps the model
     * objects instead of their names.
     */
    public ArrayList getFlattenedDataItems()
    {
        int position = 0, headers = 0;
        ArrayList res = new ArrayList<>();

        for (Map.Entry<String, ArrayList<?>> entry : mDataset.entrySet()) {
            res.add(entry.getKey());

            headerPositions[headers] = position;

            headers++;
            position++;

            for (Object namedObject : entry.getValue()) {
                res.add(namedObject);

                position++;
            }
        }

        return res;
    }

    /**
     * A non-header row belongs to the last header before it. This relies on headerPositions being
     * ascending. With headers [0, 3], position 4 resolves to the key at row 3. isHeader reads the
     * positions from the previous flattening, and getFlattenedData refreshes them.
     */
    public String getTypeForPosition(int pos)
    {
        String s;

        if (isHeader(pos)) {
            s = getFlattenedData().get(pos);
        }
        else {
            int lastHeaderPos = 0;

            for (int headerPos : headerPositions) {
                if (pos > headerPos) {
                    lastHeaderPos = headerPos;
                }
            }

            s = getFlattenedData().get(lastHeaderPos);
        }

        return s;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener
    {
        public TextView mTitle;
        public TextView mWhat;
        public ImageView mIcon;
        public CircularProgressButton mAction;
        View v;
        ListClickListener clickListener;

        public ViewHolder(View v, ListClickListener clickListener, Integer viewType)
        {
            super(v);
            this.v = v;

            mTitle = (TextView) v.findViewById(R.id.title);
            mWhat = (TextView) v.findViewById(R.id.what);
            mIcon = (ImageView) v.findViewById(R.id.icon);
            mAction = (CircularProgressButton) v.findViewById(R.id.action);

            // Header layouts that include the action button get it as their click target; every
            // other layout must contain R.id.clickable, or the lookup returns null and
            // setOnClickListener throws.
            if (mAction != null && viewType == ITEM_VIEW_TYPE_HEADER) {
                mAction.setIndeterminateProgressMode(true);
                mAction.setOnClickListener(this);
            }
            else {
                v.findViewById(R.id.clickable).setOnClickListener(this);
            }

            this.clickListener = clickListener;
        }

        @Override
        public void onClick(View view)
        {
            if (mAction != null && view.getId() == mAction.getId()) {
                // A tap on the action button sets its progress before the listener is told.
                mAction.setProgress(50);
            }

            // The listener gets both the clicked view and the row position, so it can tell an
            // action-button tap from a card tap by view id.
            clickListener.onClick(view, getPosition());
        }
    }
}
