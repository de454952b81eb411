/*
 * Stands in for the teams list when there is nothing to show, with a fixed layout of one blank
 * header row and one child row holding a placeholder string. It ignores data updates, fetch
 * requests and clicks, reports two rows and never reports itself empty. Each of its two views is
 * inflated once and the same instance is returned on every later call, whatever convertView is
 * passed. It uses the no-argument superclass constructor, so only the context it keeps itself is
 * used for strings and layouts.
 */
package com.mirabex.uv.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirabex.uv.api.EmptyListEntity;
import com.mirabex.uv.api.MyTeamsFull;
import com.norvazo.utils.LayoutUtils;
import com.facebook.android.R;

import java.util.List;

public class MyTeamsEmptyAdapter extends SectionAdapterImpl<MyTeamsFull, EmptyListEntity> {
	/**
	 * Used to look up the placeholder string and to inflate the two layouts.
	 */
	private Context context;
	/**
	 * Lazily inflated views that are reused for the life of the adapter.
	 */
	private View groupView = null; 
	private View childView = null;
	public MyTeamsEmptyAdapter(Context context) {
		super();
		this.context = context;
	}
	@Override
	public void update(MyTeamsFull singleData, List<EmptyListEntity> listData) {
	}
	@Override
	public void clearData() {
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return context.getString(R.string.empty_myteams_item_text);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;
	}
	@Override
	public int getCount() {
		// Two rows: the header at position 0 and the placeholder child at position 1.
		return 2;
	}
	@Override
	public Object getItem(int position) {
		// Position 0 yields the empty group string, and any other position yields the placeholder
		// text.
		return position == 0 ? getGroup(0) : getChild(0, 0);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public int getGroupCount() {
		return 1;
	}
	@Override
	public boolean isGroupHeaderPresent(int groupPosition) {
		return true;
	}
	@Override
	public void fetchNext(boolean replaceData) {
	}
	@Override
	public void fetchNext() {
	}
	@Override
	public void fetchPrev() {
	}
	@Override
	public void fetchPrev(boolean replaceData) {
	}
	@Override
	public Object getGroup(int groupPosition) {
		return "";
	}
	@Override
	public void fetch() {
	}
	@Override
	public boolean isNeedFetch() {
		return false;
	}
	@Override
	public void performClick(View view) {
	}
	@Override
	protected void updateChild(SectionListItem item, int groupPosition,	int childPosition) {
		
	}
	@Override
	protected void updateGroup(SectionListItem item, int groupPosition) {
		
	}
	@Override
	public boolean isEmpty() {
		// Returning false keeps an AdapterView from swapping in its empty view, so the placeholder
		// rows stay visible.
		return false;
	}
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}
	@Override
	public MyTeamsFull getHeader() {
		return null;
	}
	@Override
	public View getEmptyView() {
		return null;
	}
	@Override
	public boolean isEnabled(int position) {
		return true;
	}
	@Override
	public View getGroupView(int groupPosition, View convertView,
			ViewGroup parent) {
		// Only the first call inflates the header and blanks its text. Later calls return that
		// same view and ignore convertView.
		if (this.groupView == null) {
			this.groupView = LayoutUtils.loadLayout(context, R.layout.my_teams_header);
			((TextView) this.groupView.findViewById(R.id.text)).setText("");
		}
		return this.groupView;
	}
	@Override
	public View getChildView(int groupPosition, int childPosition,
			View convertView, ViewGroup parent) {
		// Inflated once and then shared by every child position.
		if (this.childView == null) {
			this.childView = LayoutUtils.loadLayout(context, R.layout.my_teams_empty_list_item);
		}
		return this.childView;
	}
}
