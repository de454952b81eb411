/*
 * Base for one list row: it holds its context, a Handler, and the single and list data it shows,
 * and it inflates its layout lazily from getItemLayoutId, calling initLayout once on first access.
 * Adapters store it in the view tag and call update to bind data.
 */
package com.mirabex.uv.list;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.norvazo.utils.LayoutUtils;

public abstract class SectionListItem<ST, LT> {

	protected Context context;

	protected Handler handler;

	private View rootLayout;

	private ST singleData;

	private LT listData;

	public SectionListItem(Context context) {
		this.context = context;
		handler = new Handler();
	}

	protected abstract int getItemLayoutId();

	protected abstract void initLayout();

	protected abstract void onSelect();

	/**
	 * The view is inflated only once and later calls return the same instance, so initLayout runs
	 * only on the first call.
	 */
	public final View getView() {
		if (rootLayout == null) {
			rootLayout = LayoutUtils.loadLayout(context, getItemLayoutId());
			initLayout();
		}
		return rootLayout;
	}

	public ST getSingleData() {
		return singleData;
	}

	public void setSingleData(ST singleData) {
		this.singleData = singleData;
	}

	public LT getListData() {
		return listData;
	}

	protected void setListData(LT listData) {
		this.listData = listData;
	}

	/**
	 * The handler and adapter arguments are unused here; the data is stored, and getView makes
	 * sure the layout exists.
	 */
	public void update(Handler handler, SectionAdapter<?, ?> adapter, ST singleData, LT listData) {
		setListData(listData);
		setSingleData(singleData);
		getView();
	}

}
