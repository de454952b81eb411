/*
 * Shows one favorite (station, podcast or show) with its name, extra info and an asynchronously
 * loaded cover, plus an edit-mode check box that marks the favorite in an EditableAdapter. update
 * finds that adapter directly or by unwrapping WrapperListAdapter layers, then shows either the
 * check box or the chevron. The check box listener reads the adapter and favorite from tags that
 * each update rewrites, so a recycled row marks its current favorite. Selecting a station changes
 * the station through Kernel and broadcasts a close request; selecting a podcast or show opens
 * PlaylistActivity.
 */
package com.mirabex.uv.list.items;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.mirabex.utils.ViewContainer;
import com.mirabex.uv.PlaylistActivity;
import com.mirabex.uv.api.EmptyListEntity;
import com.mirabex.uv.api.MyFavorite;
import com.mirabex.uv.controller.Kernel;
import com.mirabex.uv.list.EditableAdapter;
import com.mirabex.uv.list.SectionAdapter;
import com.mirabex.uv.list.SectionListItem;
import com.norvazo.logging.LogFactory;
import com.norvazo.utils.ImageUtils;
import com.norvazo.utils.StringUtils;
import com.facebook.android.R;

public class MyFavoriteListItem extends SectionListItem<MyFavorite, EmptyListEntity> {
	
	private ViewContainer viewContainer;
	
	private TextView name;
	private TextView description;
	private ImageView image;
	
	public MyFavoriteListItem(Context context) {
		super(context);
	}

	@Override
	protected int getItemLayoutId() {
		return R.layout.my_favorites_list_item;
	}

	@Override
	protected void initLayout() {
		viewContainer = new ViewContainer(this.getView());
		name = (TextView) this.getView().findViewById(R.id.name);
		description = (TextView) this.getView().findViewById(R.id.description);
		image = (ImageView) this.getView().findViewById(R.id.image);
		
		viewContainer.firstTimeSetOnCheckedChangeListener(R.id.check_box, new CompoundButton.OnCheckedChangeListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Both tags are written in update; R.id.playlist_items serves only as the tag key
				// for the adapter, and R.id.check_box doubles as the key for the favorite.
				EditableAdapter<MyFavorite> adapter = (EditableAdapter<MyFavorite>) buttonView.getTag(R.id.playlist_items);
				MyFavorite fav = (MyFavorite) buttonView.getTag(R.id.check_box);
				adapter.setMarked(fav, isChecked);	
			}
		});
	}

	@SuppressWarnings("unchecked")
	@Override
	public void update(Handler handler, SectionAdapter<?, ?> adapter, final MyFavorite data, EmptyListEntity item) {
		super.update(handler, adapter, data, item);
		
		name.setText(data.getName());
		description.setText(data.getAdditionalInfo());
		
		this.updateImage(handler, data);
		
		EditableAdapter<MyFavorite> editableAdapter = null;
		if (adapter instanceof EditableAdapter) {
			editableAdapter = (EditableAdapter<MyFavorite>) adapter;
		} else {
			// Each getWrappedAdapter layer is unwrapped until an EditableAdapter appears; the loop
			// stops at the first layer that is not a WrapperListAdapter, leaving editableAdapter
			// null.
			SectionAdapter<?, ?> adpt = adapter;
			while (adpt instanceof WrapperListAdapter) {
				adpt = (SectionAdapter<?, ?>) ((WrapperListAdapter)adpt).getWrappedAdapter(); 
				if (adpt instanceof EditableAdapter) {
					editableAdapter = (EditableAdapter<MyFavorite>) adpt;
					break;
				}
			}
		}
		
		// Without an EditableAdapter, the visibility of the check box and chevron stays as the
		// layout or an earlier binding left it.
		if (editableAdapter != null) {
			if (editableAdapter.isEditMode()) {
				viewContainer.setVisibility(R.id.check_box, View.VISIBLE);
				viewContainer.setVisibility(R.id.chevron, View.GONE);
				
				// Tags are refreshed before the checked state is restored, so any listener
				// callback from that change already sees this row's adapter and favorite.
				viewContainer.setTag(R.id.check_box, R.id.playlist_items, editableAdapter);
				viewContainer.setTag(R.id.check_box, R.id.check_box, data);
				
				viewContainer.setChecked(R.id.check_box, editableAdapter.isMarked(data));
			} else {
				viewContainer.setVisibility(R.id.check_box, View.GONE);
				viewContainer.setVisibility(R.id.chevron, View.VISIBLE);
			}
		}
	}
	
	private void updateImage(final Handler handler, final MyFavorite data) {
		// The tag is set before the placeholder and load start, so the callbacks can tell whether
		// this row still shows the same cover URL.
		image.setTag(data.getCover());
		image.setImageResource(R.drawable.no_cover);
		ImageUtils.updateImage(handler, data.getImageCache(), data.getCover(), new Runnable() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (data.getCover().equals(image.getTag())) {
							Bitmap bitmap = data.getImageCache().getBitmap();
							if (bitmap == null) {
								// A null cache means no cover exists; the placeholder stays and no
								// retry is scheduled.
								if (data.getImageCache().isNull()) {
									return;
								}
								
								LogFactory.get().e(StationsListItem.class, "bitmap is empty");
								// retry until the cached bitmap becomes available
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										// After the half-second delay, the load restarts only if
										// the row still shows this favorite's cover.
										if (data.getCover().equals(image.getTag())) {
											updateImage(handler, data);
										}
									}
								}, 500);
								
								return;
							}
							
							image.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	@Override
	protected void onSelect() {
		// Types other than STATION, PODCAST and SHOW fall to default and do nothing on selection.
		switch (this.getSingleData().getType()) {
		case MyFavorite.STATION:
			Kernel.get().changeStation(this.getSingleData().getId());
			Intent intent = new Intent("com.mirabex.univision.close_station_list");
			this.context.sendBroadcast(intent);
			break;
		case MyFavorite.PODCAST:
		case MyFavorite.SHOW:
			// Podcasts and shows without a nextScreen feed URL are ignored; otherwise the feed,
			// name, id, cover and description go to PlaylistActivity, with contentMediaType set to
			// show only for SHOW and left empty for PODCAST.
			if (StringUtils.isNotEmpty(this.getSingleData().getNextScreen())) {
				Intent i = new Intent();
				i.setClass(this.getView().getContext(), PlaylistActivity.class);
				String urlFeed = this.getSingleData().getNextScreen();
				i.putExtra("contentId", 1014);
				i.putExtra("contentUrl", urlFeed);				
				i.putExtra("contentName", this.getSingleData().getName());
				i.putExtra("contentItemId", this.getSingleData().getId());
				if (this.getSingleData().getType() == MyFavorite.SHOW) {
					i.putExtra("contentMediaType", "show");
				} else {
					i.putExtra("contentMediaType", "");
				}
				i.putExtra("contentImageUrl", this.getSingleData().getCover());
				i.putExtra("contentDescription", this.getSingleData().getDescription());
				this.getView().getContext().startActivity(i);
			}
			break;

		default:
			break;
		}
	}

}
