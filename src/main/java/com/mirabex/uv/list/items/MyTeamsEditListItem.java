/*
 * Row for editing the user's teams: it shows the team name next to a check box that mirrors, and
 * writes back to, the marked set of an EditableAdapter. update stores the adapter and the team as
 * tags on the check box. The single listener added in initLayout reads those tags to call
 * setMarked, so a recycled row marks whichever team it was last bound to.
 */
package com.mirabex.uv.list.items;

import android.content.Context;
import android.os.Handler;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mirabex.utils.ViewContainer;
import com.mirabex.uv.api.EmptySingleEntity;
import com.mirabex.uv.api.MyTeams;
import com.mirabex.uv.list.EditableAdapter;
import com.mirabex.uv.list.SectionAdapter;
import com.mirabex.uv.list.SectionListItem;
import com.facebook.android.R;

public class MyTeamsEditListItem extends SectionListItem<EmptySingleEntity, MyTeams> {
	private ViewContainer viewContainer;
	private TextView teamName;
	
	public MyTeamsEditListItem(Context context) {
		super(context);
	}

	@Override
	protected int getItemLayoutId() {
		return R.layout.my_teams_edit_list_item;
	}

	@Override
	protected void initLayout() {
		teamName = (TextView) this.getView().findViewById(R.id.teamName);
		viewContainer = new ViewContainer(this.getView());
		
		viewContainer.firstTimeSetOnCheckedChangeListener(R.id.check_box, new CompoundButton.OnCheckedChangeListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				EditableAdapter<MyTeams> adapter = (EditableAdapter<MyTeams>) buttonView.getTag(R.id.playlist_items);
				
				MyTeams team = (MyTeams) buttonView.getTag(R.id.check_box);
				adapter.setMarked(team, isChecked);	
			}
		});
	}

	@SuppressWarnings("unchecked")
	@Override
	public void update(Handler handler, SectionAdapter<?, ?> adapter, EmptySingleEntity header, MyTeams data) {
		super.update(handler, adapter, header, data);
		teamName.setText(data.getName());
		
		// Only a direct EditableAdapter is recognised here, with no unwrapping; for any other
		// adapter the check box keeps its earlier tags and checked state.
		if (adapter instanceof EditableAdapter) {
			EditableAdapter<MyTeams> editableAdapter = (EditableAdapter<MyTeams>) adapter;
			
			viewContainer.setTag(R.id.check_box, R.id.playlist_items, editableAdapter);
			viewContainer.setTag(R.id.check_box, R.id.check_box, data);
			viewContainer.setChecked(R.id.check_box, editableAdapter.isMarked(data));
		}
	}

	/**
	 * Selection does nothing; marking happens only through the check box.
	 */
	@Override
	protected void onSelect() {
		
	}

}
