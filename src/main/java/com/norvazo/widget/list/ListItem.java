/*
 * A list row owning one lazily inflated view and the data item shown in it. getView inflates
 * getItemLayoutId through LayoutUtils once and then calls initLayout; update stores the data and
 * ensures the view exists, and subclasses override update and clear to bind fields. invalidate
 * re-inflates the layout and rebinds the stored data unless isInvalidatable is overridden to
 * return false.
 */
package com.norvazo.widget.list;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvazo.utils.LayoutUtils;
import com.norvazo.utils.StringUtils;

public abstract class ListItem<T> {
    private T data;
    private View rootLayout;
    protected Context context;
    protected ListItemUpdateListener<T> listItemUpdateListener;
    protected int index;
    protected Handler handler;

    public ListItem(Context context, ListItemUpdateListener<T> listItemUpdateListener) {
        this.context = context;
        this.handler = new Handler();
        this.listItemUpdateListener = listItemUpdateListener;
    }

    public T getData() {
        return data;
    }

    public final View getView() {
        // Inflation happens only on the first call; later calls return the same view.
        if (rootLayout == null) {
            rootLayout = LayoutUtils.loadLayout(context, getItemLayoutId());
            initLayout();
        }
        return rootLayout;
    }

    protected void setData(T data) {
        this.data = data;
    }

    protected abstract int getItemLayoutId();

    protected abstract void initLayout();

    protected void updateText(TextView view, String text) {
        // A null text leaves the view unchanged, and equal text skips setText.
        if (text != null && !StringUtils.equals(text, view.getText().toString())) {
            view.setText(text);
        }
    }

    protected void updateProgressbar(ProgressBar progressBar, int progress) {
        progressBar.setProgress(progress);
    }

    protected boolean isInvalidatable() {
        return true;
    }

    public void invalidate() {
        if (isInvalidatable()) {
            // Re-inflating replaces rootLayout, so a view returned by an earlier getView no longer
            // belongs to this item.
            rootLayout = LayoutUtils.loadLayout(context, getItemLayoutId());
            initLayout();
            if (getData() != null) {
                update(handler, getData());
            }
        }
    }

    public void update(Handler handler, T data) {
        setData(data);
        getView();
    }

    public void clear() {
        getView();
    }

    protected abstract int getSelectedResourseId();

    protected abstract int getNotSelectedResourseId();

    protected int getOrientation() {
        return context.getResources().getConfiguration().orientation;
    }
}
