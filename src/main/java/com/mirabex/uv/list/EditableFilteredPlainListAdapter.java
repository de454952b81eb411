/*
 * A one-group plain list adapter with edit mode that can show only the listData items the
 * subclass's pass accepts. The accepted items are copied into a separate list when the filter is
 * turned on and after each update while it is on. Children and items are then served from that
 * list instead of the superclass.
 */
package com.mirabex.uv.list;

import android.content.Context;

import com.norvazo.api.ListEntity;
import com.norvazo.api.SingleEntity;
import com.norvazo.widget.list.DataAccessor;

import java.util.ArrayList;
import java.util.List;

public abstract class EditableFilteredPlainListAdapter<ST extends SingleEntity, LT extends ListEntity, T> extends EditablePlainListAdapter<ST, LT, T> {
	private List<LT> filtered;
	private boolean filter;

	public EditableFilteredPlainListAdapter(Context context,
			SectionListItemCreator sectionListItemCreator,
			SectionListItemCreator listItemCreator,
			DataAccessor realAccessor,
			ST singleEntityTemplate, LT listEntityTemplate) {
		super(context, sectionListItemCreator, listItemCreator, realAccessor,
				singleEntityTemplate, listEntityTemplate);
		filtered = new ArrayList<LT>();
		filter = false;
	}

	public boolean getFilter() {
		return filter;
	}

	public void setFilter(boolean filter) {
		if (filter != this.filter) {
			this.filter = filter;
			// The snapshot is computed only when turning the filter on; turning it off falls back
			// to the superclass's data.
			if (this.filter) {
				calculateFilteredCollection();
			}
			notifyDataSetChanged();
		}
	}

	private void calculateFilteredCollection() {
		filtered.clear();
		// Keeps listData's order in the snapshot.
		for (int i = 0; i < listData.size(); i++) {
			LT item = listData.get(i);
			if (pass(item)) {
				filtered.add(item);
			}
		}
	}

	abstract boolean pass(LT item);

	@Override
	public int getGroupCount() {
		// Always a single group, filtered or not.
		return 1;
	}



	@Override
	public void clearData() {
		super.clearData();
		filtered.clear();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// While filtering, groupPosition is ignored and childPosition indexes the snapshot.
		return filter ? filtered.get(childPosition) :
			super.getChild(groupPosition, childPosition);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return filter ? filtered.size() :
			super.getChildrenCount(groupPosition);
	};

	@Override
	public void update(ST header, List<LT> aList) {
		super.update(header, aList);
		// Recomputed only after super.update has run, and only while the filter is on.
		if (filter) {
			calculateFilteredCollection();
		}
	}

	@Override
	public Object getItem(int position) {
		return filter ? filtered.get(position) : super.getItem(position);
	}
}
