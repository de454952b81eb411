/*
 * A list adapter filling rows from a DataAccessor: fetch clears everything and requests the first
 * page, and fetchNext appends the next page when hasNext is true. Results arrive on FetchCallback,
 * which posts to the Handler created in the constructor, so data, headerData and
 * notifyDataSetChanged are changed on that handler's thread. Row views come from a ListItemCreator
 * and are kept in a map keyed by view hash code, so a recycled convertView finds its ListItem
 * again. needFetch is set when a request fails, and RequestListener hears of each start,
 * completion and error.
 */
package com.norvazo.widget.list;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.norvazo.api.ListAsyncCallback;
import com.norvazo.api.ListEntity;
import com.norvazo.api.SingleEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataAdapter<ST extends SingleEntity, LT extends ListEntity> extends FetchableDataAdapter implements InvalidatableAdapter {
    private boolean needFetch;
    private Context context;
    private DataAccessor<ST, LT> dataAccessor;
    private ListItemCreator<LT> listItemCreator;
    private Handler handler;
    private ST headerData;
    private ST singleTemplate;
    private LT listTemplate;
    private List<LT> data;
    private Map<Integer, ListItem<LT>> items;
    private RequestListener requestListener;
    private int orientation = -1;
    /**
     * Raised by each fetch, so a page requested before it is dropped when it arrives.
     */
    private int fetchCount;

    public DataAdapter(Context context, DataAccessor<ST, LT> dataAccessor, ListItemCreator<LT> listItemCreator, ST singleTemplate, LT listTemplate) {
        this.context = context;
        this.dataAccessor = dataAccessor;
        this.listItemCreator = listItemCreator;
        // After this the creator's getUpdateListener returns this adapter's listener, which
        // refreshes the row showing a changed item.
        this.listItemCreator.setUpdateListener(new AdapterListItemUpdateListener());
        // The no-argument Handler binds to the constructing thread's Looper and throws on a thread
        // without one.
        this.handler = new Handler();
        this.singleTemplate = singleTemplate;
        this.listTemplate = listTemplate;
        data = new ArrayList<LT>();
        items = new HashMap<Integer, ListItem<LT>>();
    }

    public synchronized boolean isNeedFetch() {
        return needFetch;
    }

    public synchronized void setNeedFetch(boolean needFetch) {
        this.needFetch = needFetch;
    }

    public int getCount() {
        return data == null ? 0 : data.size();
    }

    public ST getHeaderData() {
        return headerData;
    }

    public LT getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem<LT> item;
        if (convertView == null) {
            item = listItemCreator.create();
            // Items are found again only through View.hashCode, so lookups depend on each view
            // keeping the same hash.
            items.put(item.getView().hashCode(), item);
        } else {
            item = items.get(convertView.hashCode());
            // After invalidate has emptied the map, a recycled view is not found, so a new item
            // and view are created and convertView is not reused.
            if (item == null) {
                item = listItemCreator.create();
                items.put(item.getView().hashCode(), item);
            }
        }
        item.update(handler, data.get(position));
        return item.getView();
    }

    @Override
    public synchronized void fetch() {
        setNeedFetch(false);
        // Raising the counter makes every callback created before this call stale. Example: the
        // first fetch makes a callback holding 1; a second fetch raises the count to 2; the first
        // page then arrives, 1 differs from 2, and it is dropped.
        fetchCount++;
        if (requestListener != null) requestListener.onRequestStart();
        // Rows are emptied and redrawn before the request, so the list shows no old data while
        // loading.
        data.clear();
        for (ListItem<LT> item : items.values()) {
            item.clear();
        }
        notifyDataSetChanged();
        dataAccessor.get(new FetchCallback(singleTemplate, listTemplate, true));
    }

    public synchronized void fetchNext() {
        // With no next page, nothing is requested and onRequestStart is not called.
        if (dataAccessor.hasNext()) {
            setNeedFetch(false);
            if (requestListener != null) requestListener.onRequestStart();
            dataAccessor.getNext(new DataAdapter.FetchCallback(singleTemplate, listTemplate, false));
        }
    }

    @Override
    public void invalidate() {
        // The first call only records the orientation; a later call with a changed orientation,
        // say 1 to 2, drops every cached item so getView builds new ones.
        if (orientation == -1) {
            orientation = getOrientation();
        } else if (orientation != getOrientation()) {
            orientation = getOrientation();
            items.clear();
            notifyDataSetChanged();
        }
    }

    private int getOrientation() {
        return context.getResources().getConfiguration().orientation;
    }

    @Override
    public void setRequestListener(RequestListener requestListener) {
        this.requestListener = requestListener;
    }

    class AdapterListItemUpdateListener implements ListItemUpdateListener<LT> {
        public void onItemUpdate(LT data) {
            for (ListItem<LT> item : items.values()) {
                // Matches by identity and refreshes only the first row holding that object.
                if (item.getData() == data) {
                    item.update(handler, data);
                    break;
                }
            }
        }
    }

    protected class FetchCallback extends ListAsyncCallback<ST, LT> {
        private boolean clean;
        /**
         * Set when the callback is built; fetch raises fetchCount first, and fetchNext does not,
         * so a next-page callback created after the latest fetch shares its number and is kept.
         */
        private final int fetch = fetchCount;

        public FetchCallback(ST singleTemplate, LT listTemplate, boolean clean) {
            super(singleTemplate, listTemplate);
            this.clean = clean;
        }

        @Override
        public void onError(final String message, final Throwable throwable) {
            Log.e("DataAdapter", message, throwable);
            // needFetch is set on the callback's own thread, and an error is reported without
            // checking whether the request is stale; only the listener call is posted.
            setNeedFetch(true);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (requestListener != null) {
                        requestListener.onError(message, throwable);
                    }
                }
            });
        }

        @Override
        public void onResult(final ST single, final List<LT> list) {
            handler.post(new Runnable() {
                public void run() {
                    // Drops a page belonging to a request made before the latest fetch.
                    if (fetch != fetchCount) return;
                    // clean is true only for fetch, so a first page replaces the rows and a next
                    // page appends to them.
                    if (clean) data.clear();
                    // Each page, including a next page, overwrites the header data.
                    headerData = single;
                    data.addAll(list);
                    if (requestListener != null) {
                        requestListener.onRequestComplete();
                    }
                    notifyDataSetChanged();
                }
            });
        }

    }


}
