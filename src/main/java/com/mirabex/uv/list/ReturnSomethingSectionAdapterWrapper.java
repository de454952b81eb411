/*
 * Wraps a normal adapter and shows a replacement adapter whenever the normal one has no rows. The
 * first choice is made from getCount at construction time. After that, an observer on the normal
 * adapter checks again 500 ms after each change or invalidation, via the given handler, and
 * switches accordingly. Fetch calls always go to the normal adapter, so loading goes on while the
 * replacement is shown.
 */
package com.mirabex.uv.list;

import android.database.DataSetObserver;
import android.os.Handler;

import com.norvazo.api.ListEntity;
import com.norvazo.api.SingleEntity;

public class ReturnSomethingSectionAdapterWrapper<ST extends SingleEntity, LT extends ListEntity> extends SwitchSectionAdapterWrapper<ST, LT> {
	private SectionAdapter<ST, LT> normalAdapter;
	private SectionAdapter<ST, LT> emptyReplacementAdapter;
	private DataSetObserver dataSetObserver = null;
	private final Handler handler;
	public ReturnSomethingSectionAdapterWrapper(Handler handler, final SectionAdapter<ST, LT> normalAdapter, SectionAdapter<ST, LT> emptyReplacementAdapter) {
		// The choice is made before the fields are set, by reading normalAdapter's count directly.
		super(normalAdapter.getCount() > 0 ? normalAdapter : emptyReplacementAdapter);
		this.handler = handler;
		this.normalAdapter = normalAdapter;
		this.emptyReplacementAdapter = emptyReplacementAdapter;
		// The observer stays registered until finalize removes it.
		this.normalAdapter.registerDataSetObserver(getDataSetOserver());
	}
	/**
	 * In milliseconds, as Handler.postDelayed expects.
	 */
	private final static int SWITCH_ADAPTER_DELAY = 500;
	private DataSetObserver getDataSetOserver() {
		// Created only once, so finalize unregisters the same instance that was registered.
		if (dataSetObserver == null) {
			dataSetObserver = new DataSetObserver() {
				@Override
				public void onChanged() {
					super.onChanged();
					// Each notification posts its own check, so a burst of changes runs several
					// checks. Each check reads the count when it runs, not when the change was
					// notified.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (normalAdapter.getCount() > 0) {
								switchTo(normalAdapter);
							} else {
								switchTo(emptyReplacementAdapter);
							}
						}
					}, SWITCH_ADAPTER_DELAY);
				}
				@Override
				public void onInvalidated() {
					super.onInvalidated();
					// The same check as onChanged, so an invalidated normal adapter also leads to
					// a switch based on its current count.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (normalAdapter.getCount() > 0) {
								switchTo(normalAdapter);
							} else {
								switchTo(emptyReplacementAdapter);
							}
						}
					}, SWITCH_ADAPTER_DELAY);
				}
			};
		}
		return dataSetObserver;
	}
	@Override
	public void fetch() {
		normalAdapter.fetch();
	}
	@Override
	public void fetchNext(boolean replaceData) {
		normalAdapter.fetchNext(replaceData);
	}
	@Override
	public void fetchNext() {
		normalAdapter.fetchNext();
	}
	@Override
	public void fetchPrev() {
		normalAdapter.fetchPrev();
	}
	@Override
	public void fetchPrev(boolean replaceData) {
		normalAdapter.fetchPrev(replaceData);
	}
	@Override
	protected void finalize() throws Throwable {
	// getDataSetOserver returns the cached observer here, matching the one registered in the
	// constructor.
	normalAdapter.unregisterDataSetObserver(getDataSetOserver());
	super.finalize();
	}
}
