/*
 * Section header row for the teams list: the header slot holds a MyTeamsFull, the item slot is
 * unused, and update puts the team's section name into one text view.
 */
package com.mirabex.uv.list.items;

import android.content.Context;
import android.os.Handler;
import android.widget.TextView;

import com.mirabex.uv.api.EmptyListEntity;
import com.mirabex.uv.api.MyTeamsFull;
import com.mirabex.uv.list.SectionAdapter;
import com.mirabex.uv.list.SectionListItem;
import com.facebook.android.R;

public class MyTeamsHeaderItem extends SectionListItem<MyTeamsFull, EmptyListEntity> {
	
	private TextView name;
	
	public MyTeamsHeaderItem(Context context) {
		super(context);
	}

	@Override
	protected int getItemLayoutId() {
		return R.layout.my_teams_header;
	}

	@Override
	protected void initLayout() {
		name = (TextView) this.getView().findViewById(R.id.text);
	}

	@Override
	public void update(Handler handler, SectionAdapter<?, ?> adapter, MyTeamsFull team, EmptyListEntity item) {
		super.update(handler, adapter, team, item);
		this.name.setText(team.getSection_name());
	}

	/**
	 * Selecting a header does nothing.
	 */
	@Override
	protected void onSelect() {

	}

}
