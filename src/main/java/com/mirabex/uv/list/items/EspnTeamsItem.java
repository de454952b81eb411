/*
 * Shows one team as a button. When tapped, it ends the hosting activity with RESULT_OK and the
 * team's composer parameter under contentItemId. As with the sport row, update keeps the bound
 * team in the button's tag, so the one click listener from initLayout acts on whatever team the
 * recycled row now shows.
 */
package com.mirabex.uv.list.items;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.mirabex.uv.api.EmptySingleEntity;
import com.mirabex.uv.api.EspnMyTeams;
import com.mirabex.uv.list.SectionAdapter;
import com.mirabex.uv.list.SectionListItem;
import com.facebook.android.R;

/**
 * List item showing a single team; tapping it returns the team to the calling activity.
 */
public class EspnTeamsItem extends SectionListItem<EmptySingleEntity, EspnMyTeams> {
	private Button text;

	public EspnTeamsItem(Context context) {
		super(context);
	}

	@Override
	protected int getItemLayoutId() {
		return R.layout.espn_team_list_item;
	}

	@Override
	protected void initLayout() {
		this.text = ((Button) this.getView().findViewById(R.id.text));
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getTag() instanceof EspnMyTeams) {
					EspnMyTeams data = (EspnMyTeams) v.getTag();
					itemTapped(data);
				}
			}
		});
	}

	/**
	 * The context is cast to Activity, so this row only works inside one; finish closes it right
	 * after setResult, so the caller gets the chosen team.
	 */
	protected void itemTapped(EspnMyTeams data) {
		Intent i = new Intent();
		i.putExtra("contentItemId",	data.getComposerParam());
		((Activity) context).setResult(Activity.RESULT_OK, i);
		((Activity) context).finish();
	}

	@Override
	public void update(Handler handler, SectionAdapter<?, ?> adapter,
			EmptySingleEntity header, EspnMyTeams data) {
		super.update(handler, adapter, header, data);
		text.setText(data.getName());
		text.setTag(data);
	}

	@Override
	protected void onSelect() {
		itemTapped(getListData());
	}

}
