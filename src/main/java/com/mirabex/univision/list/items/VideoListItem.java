/*
 * Renders one row of a video list as either a regular video (three text lines, chevron, image) or
 * an ad banner, and opens the matching screen when the row is selected. update switches which
 * layout is visible and calls updateImage. updateImage shows a placeholder, asks ImageUtils to
 * fill the Video's image cache, and applies the bitmap only if the image view's tag still holds
 * the same URL. Selection reads the row's Video and, for videos, the section's VideoHeader for
 * preroll data.
 */
package com.mirabex.univision.list.items;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;

import com.mirabex.univision.R;
import com.mirabex.univision.VideoPodcastActivity;
import com.mirabex.univision.WebContentActivity;
import com.mirabex.univision.model.Video;
import com.mirabex.univision.model.VideoHeader;
import com.mirabex.utils.ViewContainer;
import com.mirabex.uv.list.SectionAdapter;
import com.mirabex.uv.list.SectionListItem;
import com.norvazo.utils.ImageUtils;
import com.norvazo.utils.StringUtils;

public class VideoListItem extends SectionListItem<VideoHeader, Video> {

	private ViewContainer viewContainer;

	public VideoListItem(Context context) {
		super(context);
	}

	@Override
	protected int getItemLayoutId() {
		return R.layout.video_list_item;
	}

	@Override
	protected void initLayout() {
		viewContainer = new ViewContainer(getView());
	}

	@Override
	public void update(final Handler handler,
			final SectionAdapter<?, ?> sectionAdapter,
			final VideoHeader listHeader, final Video data) {
		super.update(handler, sectionAdapter, listHeader, data);

		// Ad rows show only ad_layout and regular rows hide it; each branch sets both layouts
		// because a row may be rebound from one kind to the other.
		if (!data.isAd()) {
			viewContainer.setText(R.id.line1, data.getLine1());
			viewContainer.setText(R.id.line2, data.getLine2());
			viewContainer.setText(R.id.line3, data.getLine3());

			viewContainer.setVisibility(R.id.ad_layout, View.GONE);
			viewContainer.setVisibility(R.id.item_layout, View.VISIBLE);
			viewContainer.setVisibility(R.id.chevron, View.VISIBLE);

			updateImage(handler, listHeader, data, R.id.item_image);
		} else {
			viewContainer.setVisibility(R.id.ad_layout, View.VISIBLE);
			viewContainer.setVisibility(R.id.item_layout, View.GONE);

			updateImage(handler, listHeader, data, R.id.ad_image);
		}
	}

	private void updateImage(final Handler handler, final VideoHeader listHeader,
			final Video data, final int imageViewId) {
		// The tag records which URL this view is waiting for: banner content for ads, the image
		// URL for other rows.
		viewContainer.setTag(imageViewId, data.isAd() ? data.getBannerContent()
				: data.getImageUrl());

		viewContainer.setImageResource(imageViewId,
				R.drawable.univision_placeholder);

		ImageUtils.updateImage(handler, data.getImageCache(),
				data.isAd() ? data.getBannerContent() : data.getImageUrl(),
				new Runnable() {
					@Override
					public void run() {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// The result is skipped if the row has since been rebound to
								// another URL.
								if (StringUtils.equals(data.isAd() ? data
										.getBannerContent() : data
										.getImageUrl(), (String) viewContainer
										.getTag(imageViewId))) {
									Bitmap imageBitmap = data.getImageCache()
											.getBitmap();
									// A null bitmap with a non-null cache state triggers a retry
									// 500 ms later that reruns the whole updateImage, placeholder
									// included; a cache reporting isNull stops the retries and
									// leaves the placeholder.
									if (imageBitmap == null) {
										if (!data.getImageCache().isNull()) {
											handler.postDelayed(
													new Runnable() {
														@Override
														public void run() {
															updateImage(handler,
																	listHeader,
																	data,
																	imageViewId);
														}
													}, 500);
										}
									} else {
										viewContainer.setImageBitmap(
												imageViewId, imageBitmap);
									}
								}
							}
						});
					}
				});
	}

	@Override
	protected void onSelect() {
		// Ads open their click URL in WebContentActivity; videos open VideoPodcastActivity with
		// the next-screen URL plus preroll values taken from the header bound to this row.
		if (getListData().isAd()) {
			Intent intent = new Intent(context, WebContentActivity.class);
			intent.putExtra("content_url", getListData().getClickUrl());
			intent.putExtra("content_url_share", true);
			context.startActivity(intent);
		} else {
			Intent intent = new Intent(context, VideoPodcastActivity.class);
			intent.putExtra("uri", getListData().getNextScreenUrl());
			intent.putExtra("preroll_uri", getSingleData().getPrerollVideoUrl());
			intent.putExtra("preroll_click_url", getSingleData().getPrerollClickUrl());
			context.startActivity(intent);
		}
	}
}
