/*
 * Binds one recently played row, either a five-line entry with cover art or an ad banner, and
 * opens a screen on tap. update tints the text lines with the header colour, shows one of the two
 * layouts and then loads the row's picture through updateImage. updateImage tags the image view
 * with the requested URL, shows a placeholder and swaps in the cached bitmap once ImageUtils
 * reports it ready. onSelect sends ads to WebContentActivity and songs to SongInfoMasterActivity.
 */
package com.mirabex.univision.list.items;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;

import com.mirabex.univision.R;
import com.mirabex.univision.SongInfoMasterActivity;
import com.mirabex.univision.WebContentActivity;
import com.mirabex.univision.model.RecentlyPlayed;
import com.mirabex.univision.model.RecentlyPlayedHeader;
import com.mirabex.utils.ViewContainer;
import com.mirabex.uv.PlaylistActivity;
import com.mirabex.uv.api.Podcast;
import com.mirabex.uv.list.SectionAdapter;
import com.mirabex.uv.list.SectionListItem;
import com.norvazo.logging.LogFactory;
import com.norvazo.utils.ImageUtils;
import com.norvazo.utils.StringUtils;

public class RecentlyPlayedListItem extends SectionListItem<RecentlyPlayedHeader, RecentlyPlayed> {

	private ViewContainer viewContainer;

	public RecentlyPlayedListItem(Context context) {
		super(context);
	}

	@Override
	protected int getItemLayoutId() {
		return R.layout.recently_played_list_item;
	}

	@Override
	protected void initLayout() {
		viewContainer = new ViewContainer(getView());
	}

	@Override
	public void update(Handler handler, SectionAdapter<?, ?> mananger, RecentlyPlayedHeader metaHeader, RecentlyPlayed data) {
		super.update(handler, mananger, metaHeader, data);

		// Both layouts get a visibility on every bind, so a row that earlier held the other kind
		// of data does not keep its old state.
		if (!data.isAd()) {
			// normal item
			int textColor = metaHeader.getTextColor();

			// line1
			viewContainer.setText(R.id.line1, data.getLine1());
			// One colour from the section header is applied to each of the five lines.
			viewContainer.setTextColor(R.id.line1, textColor);

			// line2
			viewContainer.setText(R.id.line2, data.getLine2());
			viewContainer.setTextColor(R.id.line2, textColor);
			
			// line3
			viewContainer.setText(R.id.line3, data.getLine3());
			viewContainer.setTextColor(R.id.line3, textColor);

			// line4
			viewContainer.setText(R.id.line4, data.getLine4());
			viewContainer.setTextColor(R.id.line4, textColor);
			
			// line5
			viewContainer.setText(R.id.line5, data.getLine5());
			viewContainer.setTextColor(R.id.line5, textColor);
			
			// set visibility of all container if it is item or advertisement
			viewContainer.setVisibility(R.id.ad_layout, View.GONE);
			viewContainer.setVisibility(R.id.item_layout, View.VISIBLE);
			viewContainer.setVisibility(R.id.chevron, View.VISIBLE);

			updateImage(handler, metaHeader, data, R.id.item_image);
		} else {
			// ad
			
			// set visibility of all container if it is item or advertisement
			viewContainer.setVisibility(R.id.ad_layout, View.VISIBLE);
			viewContainer.setVisibility(R.id.item_layout, View.GONE);

			updateImage(handler, metaHeader, data, R.id.ad_image);
		}
		
	}

	/**
	 * The URL chosen here (the banner for ads, the cover art otherwise) is stored as the tag and
	 * chosen the same way again in the callback. A result is applied only while the two match.
	 */
	private void updateImage(final Handler handler, final RecentlyPlayedHeader metaHeader, final RecentlyPlayed data, final int imageViewId) {
		// clear image
		viewContainer.setTag(imageViewId, data.isAd() ? data.getBannerContent() : data.getCoverArt());
		viewContainer.setImageResource(imageViewId, R.drawable.univision_placeholder);

		ImageUtils.updateImage(handler, data.getImageCache(), data.isAd() ? data.getBannerContent() : data.getCoverArt(), new Runnable() {

			@Override
			public void run() {
				// The loaded bitmap is applied inside handler.post, so the view changes happen on
				// the handler's thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (viewContainer.getTag(imageViewId) instanceof String) {
							// for item or ad
							if (StringUtils.equals(data.isAd() ? data.getBannerContent() : data.getCoverArt(), (String) viewContainer
									.getTag(imageViewId))) {
								Bitmap bitmap = data.getImageCache().getBitmap();

								if (bitmap == null) {
									// When the cache marks the image as null, the placeholder is
									// kept. Any other missing bitmap triggers another full
									// updateImage for the same data after 800 ms, which sets the
									// placeholder and requests the image again.
									if (data.getImageCache().isNull()) {
										// bitmap is empty and filtered
									} else {
										// bitmap is not empty, but not
										// shown
										LogFactory.get().e(RecentlyPlayedListItem.class, "bitmap is empty");

										handler.postDelayed(new Runnable() {

											@Override
											public void run() {
												updateImage(handler, metaHeader, data, imageViewId);
											}
										}, 800l /* millis */);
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
		// Ad rows and item rows share this handler, and isAd on the bound data decides which
		// screen opens.
		if (getListData().isAd()) {
			// Ad

			// open WebContentActivity
			Intent activityIntent = new Intent(context, WebContentActivity.class);
			activityIntent.putExtra("content_url", getListData().getClickUrl());
			activityIntent.putExtra("content_url_share", true);
			context.startActivity(activityIntent);
		} else {
			// Item
			
			// open SongInfoMasterActivity
			Intent activityIntent = new Intent(context, SongInfoMasterActivity.class);
			// Only the next screen URL and the first line travel with the intent to the song
			// screen.
			activityIntent.putExtra("contentUrl", getListData().getNextScreenUrl());
			activityIntent.putExtra("contentName", getListData().getLine1());
			context.startActivity(activityIntent);
		}
	}
	
	private void openSublist(Podcast data) {

		// check if there is the next screen
		if (StringUtils.isNotEmpty(data.getNextScreen())) {
			Intent intent = new Intent();
			intent.setClass(getView().getContext(), PlaylistActivity.class);
			String service = data.getNextScreen();
			intent.putExtra("contentId", 1014);
			intent.putExtra("contentUrl", service);
			intent.putExtra("contentName", data.getName());
			intent.putExtra("contentItemId", data.getPodcastId());
			intent.putExtra("contentMediaType", data.getMediaType());
			intent.putExtra("contentImageUrl", data.getCoverLarge());
			intent.putExtra("contentDescription", data.getDescription());
			getView().getContext().startActivity(intent);
		}
	}
}
