/*
 * Section header row for the favorites list: its header slot holds a MyFavorite, its item slot is
 * unused, and update shows the favorite's section name in a single text view.
 */
package com.mirabex.uv.list.items;

import android.content.Context;
import android.os.Handler;
import android.widget.TextView;

import com.mirabex.uv.api.EmptyListEntity;
import com.mirabex.uv.api.MyFavorite;
import com.mirabex.uv.list.SectionAdapter;
import com.mirabex.uv.list.SectionListItem;
import com.facebook.android.R;

public class MyFavoriteHeaderItem extends SectionListItem<MyFavorite, EmptyListEntity> {
	
	private TextView name;
	
	public MyFavoriteHeaderItem(Context context) {
		super(context);
	}

	@Override
	protected int getItemLayoutId() {
		return R.layout.my_favorite_header;
	}

	@Override
	protected void initLayout() {
		name = (TextView) this.getView().findViewById(R.id.text);
	}

	@Override
	public void update(Handler handler, SectionAdapter<?, ?> adapter, MyFavorite favorite, EmptyListEntity item) {
		super.update(handler, adapter, favorite, item);
		this.name.setText(favorite.getSectionName());
	}

	/**
	 * Selecting a header does nothing.
	 */
	@Override
	protected void onSelect() {

	}

}
