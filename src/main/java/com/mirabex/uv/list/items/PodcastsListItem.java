/*
 * Binds one podcast row that takes one of three shapes, chosen in update from the data. The shape
 * is either a pair of favourites/all tabs, a normal podcast row with a cover, or a strip of one or
 * two sponsor covers. The listeners attached in initLayout hold no row state; update stores the
 * current entity or adapter as view tags, and the listeners read them back. Covers load
 * asynchronously through ImageUtils, and the cover URL kept as the image view's tag lets a late
 * callback tell whether the view still wants that image. Selecting the row or a sponsor cover
 * opens the playlist screen.
 */
package com.mirabex.uv.list.items;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;

import com.mirabex.utils.ViewContainer;
import com.mirabex.uv.PlaylistActivity;
import com.mirabex.uv.api.CachingListHeader;
import com.mirabex.uv.api.Podcast;
import com.mirabex.uv.api.TabsPodcast;
import com.mirabex.uv.list.EditableAdapter;
import com.mirabex.uv.list.SectionAdapter;
import com.mirabex.uv.list.SectionListItem;
import com.norvazo.api.ListEntity;
import com.norvazo.logging.LogFactory;
import com.norvazo.utils.ImageUtils;
import com.norvazo.utils.StringUtils;
import com.facebook.android.R;

import java.util.List;

public class PodcastsListItem extends SectionListItem<CachingListHeader, Podcast> {

	private ViewContainer viewContainer;

	public PodcastsListItem(Context context) {
		super(context);
	}

	@Override
	protected int getItemLayoutId() {
	    return R.layout.podcast_list_item;
	}

	@Override
	protected void initLayout() {
		viewContainer = new ViewContainer(getView());
		// 1 time init
		viewContainer.firstTimeSetOnClickListener(R.id.favorites_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is the TabsPodcast stored by update. Tapping the tab that is already
				// active does nothing, so a refetch happens only when the filter actually changes.
				TabsPodcast tabs = (TabsPodcast) v.getTag();
				if (!tabs.getFavoritesFilter()) {
					tabs.setFavoritesFilter(true);
					tabs.fetch();
				}
			}
		});
		// 1 time init
		viewContainer.firstTimeSetOnClickListener(R.id.just_list_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TabsPodcast tabs = (TabsPodcast) v.getTag();
				if (tabs.getFavoritesFilter()) {
					tabs.setFavoritesFilter(false);
					tabs.fetch();
				}				
			}
		});
		viewContainer.firstTimeSetOnCheckedChangeListener(R.id.check_box, new CompoundButton.OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
	        	// The adapter and podcast come from keyed tags written in update's edit-mode
	        	// branch. This way a recycled row marks the podcast it currently shows, not the
	        	// one bound when the listener was attached.
	        	EditableAdapter<Podcast> editableAdapter = (EditableAdapter<Podcast>) compoundButton.getTag(R.id.playlist_items);
	        	Podcast podcast = (Podcast) compoundButton.getTag(R.id.check_box);
	        	editableAdapter.setMarked(podcast, isChecked);
	        }
		});		
	}

	@Override
	public void update(Handler handler, SectionAdapter<?, ?> sectionAdapter, CachingListHeader listHeader, Podcast listData) {
		super.update(handler, sectionAdapter, listHeader, listData);
		int textOverlayColor = Color.WHITE;
		// Tab entries are checked before the sponsor flag. For them only the tabs block is
		// visible, both buttons get the entity as their tag, and the two buttons are set to
		// opposite checked states.
		if (listData instanceof TabsPodcast) {
			TabsPodcast tabs = (TabsPodcast)listData; 
			viewContainer.setTag(R.id.favorites_button, listData);
			viewContainer.setTag(R.id.just_list_button, listData);
			if (tabs.getFavoritesFilter()) {
				viewContainer.setChecked(R.id.favorites_button, true);
				viewContainer.setChecked(R.id.just_list_button, false);				
			} else {
				viewContainer.setChecked(R.id.favorites_button, false);
				viewContainer.setChecked(R.id.just_list_button, true);
			}
			viewContainer.setVisibility(R.id.sponsors, View.GONE);
			viewContainer.setVisibility(R.id.podcast_layout, View.GONE);
			viewContainer.setVisibility(R.id.tabs, View.VISIBLE);
		} else if (!listData.isSponsor()) {
			viewContainer.setText(R.id.name, listData.getName());
			viewContainer.setTextColor(R.id.name, textOverlayColor);
			viewContainer.setText(R.id.description, listData.getUpdated());
			viewContainer.setTextColor(R.id.description, textOverlayColor);
			viewContainer.setVisibility(R.id.sponsors, View.GONE);
			viewContainer.setVisibility(R.id.podcast_layout, View.VISIBLE);
			viewContainer.setVisibility(R.id.tabs, View.GONE);
			// The checkbox and chevron are toggled only for adapters that support editing. With
			// any other adapter their visibility is left untouched.
			if (sectionAdapter instanceof EditableAdapter) {
				EditableAdapter<Podcast> editableAdapter = (EditableAdapter<Podcast>) sectionAdapter;
				if(editableAdapter.isEditMode()) {
					viewContainer.setVisibility(R.id.check_box, View.VISIBLE);
					viewContainer.setVisibility(R.id.chevron, View.INVISIBLE);
					viewContainer.setTag(R.id.check_box, R.id.playlist_items, editableAdapter);
					viewContainer.setTag(R.id.check_box, R.id.check_box, listData);
					viewContainer.setChecked(R.id.check_box, editableAdapter.isMarked(listData));
				} else {
					viewContainer.setVisibility(R.id.check_box, View.GONE);
					viewContainer.setVisibility(R.id.chevron, View.VISIBLE);					
				}
			}
			updateImage(handler, listData, R.id.image);			
		} else {
			List<ListEntity> sponsor_podcasts = listData.getSponsors();
			viewContainer.setVisibility(R.id.tabs, View.GONE);
			viewContainer.setVisibility(R.id.podcast_layout, View.GONE);
			viewContainer.setVisibility(R.id.sponsors, View.VISIBLE);
			// One listener serves both sponsor covers and reads the podcast from the podcast_key
			// tag, so each view opens whichever sponsor it was last bound to.
			View.OnClickListener sponsorOnClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View clickedView) {
					if (clickedView.getTag(R.id.podcast_key) instanceof Podcast) {
						openSublist((Podcast)clickedView.getTag(R.id.podcast_key));
					}
				}
			};
			viewContainer.firstTimeSetOnClickListener(R.id.image_sponsor_1, sponsorOnClickListener); 
			viewContainer.firstTimeSetOnClickListener(R.id.image_sponsor_2, sponsorOnClickListener);
			viewContainer.setTag(R.id.image_sponsor_1, R.id.podcast_key, sponsor_podcasts.get(0));
			updateImage(handler, (Podcast) sponsor_podcasts.get(0), R.id.image_sponsor_1);
			// For example, with a count of 1 only image_sponsor_1 gets a tag and image, while
			// image_sponsor_2 is set to GONE. With a count of 2 the second cover is tagged, loaded
			// and shown.
			if (listData.getSponsorsCount() > 1) {
				updateImage(handler, (Podcast) sponsor_podcasts.get(1), R.id.image_sponsor_2);
				viewContainer.setTag(R.id.image_sponsor_2, R.id.podcast_key, sponsor_podcasts.get(1));
				viewContainer.setVisibility(R.id.image_sponsor_2, View.VISIBLE);
			} else {
				viewContainer.setVisibility(R.id.image_sponsor_2, View.GONE);
			}			
		}
	}

	/**
	 * Shows the placeholder, records the requested cover URL as the view's tag, then asks
	 * ImageUtils to load into the podcast's image cache. The completion work is posted to the
	 * handler, so the view is touched on the handler's thread.
	 */
	private void updateImage(final Handler handler, final Podcast data, final int imageViewId){
		viewContainer.setTag(imageViewId, data.getCoverLarge());
		viewContainer.setImageResource(imageViewId, R.drawable.no_cover);
		ImageUtils.updateImage(handler, data.getImageCache(), data.getCoverLarge(),
				new Runnable() {
					@Override
					public void run() {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Drops results for views rebound to another cover URL since the
								// request. For example, a row scrolled away and reused for a
								// different podcast before its first image arrived keeps the newer
								// podcast's cover.
								if (viewContainer.getTag(imageViewId) instanceof String){
									if (StringUtils.equals(data.getCoverLarge(), (String) viewContainer.getTag(imageViewId))) {
										Bitmap bitmap = data.getImageCache().getBitmap(); 
										// A null bitmap while the cache does not report null is
										// treated as not ready. The whole load is retried after
										// 800 ms, but only if the view still wants this URL. When
										// the cache reports null, the placeholder stays.
										if (bitmap == null) {
											if (!data.getImageCache().isNull()) {
												LogFactory.get().e(PodcastsListItem.class, "bitmap is empty");
												handler.postDelayed(new Runnable() {
													@Override
													public void run() {
														if (StringUtils.equals(data.getCoverLarge(), (String) viewContainer.getTag(imageViewId))) {
															updateImage(handler, data, imageViewId);
														}
													}
												}, 800);
											}
										} else {
											viewContainer.setImageBitmap(imageViewId, bitmap);
										}
									}										
								}
							}
						});
					}
		});

	}

	@Override
	protected void onSelect() {
		openSublist(getListData());
	}

	/**
	 * Shared by row selection and sponsor taps. It starts the playlist screen only when the
	 * podcast has a next-screen URL and otherwise ignores the tap.
	 */
	private void openSublist(Podcast podcast) {
		if(StringUtils.isNotEmpty(podcast.getNextScreen())) {
			Intent intent = new Intent();
			intent.setClass(getView().getContext(), PlaylistActivity.class);
			
			 //Pass a few parameters to the playlist activity
			intent.putExtra("contentId", 1014);		
			intent.putExtra("contentUrl", podcast.getNextScreen());
			intent.putExtra("contentName", podcast.getName());
			intent.putExtra("contentItemId", podcast.getPodcastId());
			intent.putExtra("contentMediaType", podcast.getMediaType());
			intent.putExtra("contentImageUrl", podcast.getCoverLarge());				
			intent.putExtra("contentDescription", podcast.getDescription());
			getView().getContext().startActivity(intent);
		}		
	}
}
