/*
 * Renders one station row in a sectioned list and switches the app to that station when tapped.
 * initLayout caches the row's views, update binds a Station to them (name, description, favorite
 * star, lazily loaded logo), and onSelect hands the bound station to itemTapped. Tapping the
 * current station only reopens RadioActivity. Tapping another station fetches its MasterProfile,
 * stores it and the id in the Kernel singleton, loads the navigation resources, then opens
 * RadioActivity. Network callbacks are re-posted through the handler field, so Kernel updates,
 * dialog changes and activity starts run on the handler's thread.
 */
package com.mirabex.univision.list.items;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirabex.univision.R;
import com.mirabex.univision.RadioActivity;
import com.mirabex.univision.model.MasterProfile;
import com.mirabex.univision.model.Station;
import com.mirabex.utils.BitmapLazyLoader;
import com.mirabex.uv.api.MirabexHttpUtils;
import com.mirabex.uv.api.EmptySingleEntity;
import com.mirabex.uv.controller.Kernel;
import com.mirabex.uv.list.SectionAdapter;
import com.mirabex.uv.list.SectionListItem;
import com.norvazo.api.SingleAsyncCallback;
import com.norvazo.logging.LogFactory;

public class StationListItem extends
		SectionListItem<EmptySingleEntity, Station> {

	/**
	 * These views are looked up once in initLayout, so update must not run before initLayout has
	 * filled these fields.
	 */
	private ImageView stationLogo;
	private TextView stationName;
	private TextView stationDescription;
	private ImageView starImage;

	public StationListItem(Context context) {
		super(context);
	}

	@Override
	protected int getItemLayoutId() {
		return R.layout.stations_list_item;
	}

	@Override
	protected void initLayout() {
		stationLogo = (ImageView) getView().findViewById(R.id.image);
		stationName = (TextView) getView().findViewById(R.id.name);
		stationDescription = (TextView) getView().findViewById(
				R.id.description);
		starImage = (ImageView) getView().findViewById(R.id.star);
	}

	/**
	 * Compares the tapped station's id with Kernel's current station id to choose between
	 * reopening the radio and a full station switch.
	 */
	protected void itemTapped(final Station data) {
        final String stationId = data.getId();

		if (Kernel.get().getStationId().equals(stationId)) {
			// Same station: there is no profile fetch, the slider URL comes from the profile
			// Kernel already holds, and startRadio is passed as false instead of true.
			Intent radio = new Intent(context, RadioActivity.class);
			radio.putExtra("contentUrl", Kernel.get().getProfile().getSliderUrl());
			radio.putExtra("startRadio", false);
			context.startActivity(radio);
		} else {
			// The dialog cannot be cancelled, so it stays up until the success, navigation-failure
			// or fetch-error path below dismisses it.
			final ProgressDialog progressDialog = new ProgressDialog(context);

			progressDialog.setCancelable(false);
			progressDialog.setMessage(context.getString(
					R.string.change_station_message,
					data.getDisplayName()));
			progressDialog
					.setTitle(R.string.change_station_title);
			progressDialog.show();
			MirabexHttpUtils.getMasterProfile(stationId, Kernel.get()
					.getLanguage(),
					new SingleAsyncCallback<MasterProfile>(
							MasterProfile.template) {
						@Override
						public void onResult(final MasterProfile singleEntity) {
							// Kernel state is set here, before navigation loading, so if the
							// navigation load fails Kernel keeps the new profile and station id
							// even though RadioActivity is not opened.
							handler.post(new Runnable() {
								@Override
								public void run() {
									// reset vars
                                    Kernel.get().setProfile(singleEntity);
                                    Kernel.get().setStationId(stationId);

									// load data
									Kernel.get()
											.loadNavigationWillAllResources(
													singleEntity
															.getNavigationUrl(),
													new Runnable() {
														@Override
														public void run() {
															// Profile and id are stored again right before
															// RadioActivity starts, with startRadio true and the
															// slider URL of the freshly fetched profile.
															handler.post(new Runnable() {
																@Override
																public void run() {
                                                                    Kernel.get().setProfile(singleEntity);
                                                                    Kernel.get().setStationId(stationId);

                                                                    Intent radio = new Intent(
                                                                            context,
                                                                            RadioActivity.class);
                                                                    radio.putExtra(
                                                                            "contentUrl",
                                                                            singleEntity
                                                                                    .getSliderUrl());
                                                                    radio.putExtra(
                                                                            "startRadio",
                                                                            true);
                                                                    LogFactory
                                                                            .get()
                                                                            .i(StationListItem.class,
                                                                                    "Radio Activity open");
                                                                    context.startActivity(radio);
																}
															});

															// Dismissal is posted 1000 ms later, so the dialog
															// stays up while RadioActivity is being launched.
															handler.postDelayed(new Runnable() {
																@Override
																public void run() {
																	progressDialog
																			.dismiss();
																}
															},1000);

														}
													},
													// on failed
													new Runnable() {
														@Override
														public void run() {
															handler.post(new Runnable() {
																@Override
																public void run() {
																	progressDialog
																			.dismiss();
																}
															});
														}
													});
								}
							});
						}

						@Override
						public void onError(String errorMessage, Throwable e) {
							// A failed profile fetch only closes the dialog, and Kernel's station
							// and profile stay unchanged.
							handler.post(new Runnable() {
								@Override
								public void run() {
									progressDialog.dismiss();
								}
							});
						}
					});
		}
	}

	/**
	 * The same row object may be rebound to other stations, so every piece of view state is set
	 * here on each call.
	 */
	@Override
	public void update(final Handler handler,
			final SectionAdapter<?, ?> sectionAdapter,
			final EmptySingleEntity header, final Station data) {

		LogFactory.get().i(StationListItem.class, "update");

		super.update(handler, sectionAdapter, header, data);

		stationName.setText(data.getText1());
		stationDescription.setText(data.getText2());

		// Both text views carry the bound Station as their tag.
		stationName.setTag(data);
		stationDescription.setTag(data);

		// The star shows the favorite state as it is when the row is bound.
		if (Kernel.get().isFavorite(data.getId())) {
			starImage.setImageResource(R.drawable.and_blue_star);
		} else {
			starImage.setImageResource(R.drawable.and_grey_star);
		}

		// The listener reads Kernel's favorite state at click time rather than at bind time, so
		// each click flips the icon and the stored favorite together.
		starImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Kernel.get().isFavorite(data.getId())) {
					starImage.setImageResource(R.drawable.and_grey_star);
					Kernel.get().deleteFavorite(data.getId());
				} else {
					starImage.setImageResource(R.drawable.and_blue_star);
					Kernel.get().addFavorite(data.getId());
				}
			}
		});

		updateImage(handler, data);
	}

	private void updateImage(final Handler handler, final Station data) {
		// Tagging the logo with the icon URL before the async load lets the callback tell whether
		// this row still shows the same station.
		stationLogo.setTag(data.getIcon());

		Kernel.get()
				.getBitmapLazyLoader()
				.loadDrawableAsync(
						data.getClearedIcon(),
                        data.getClearedIcon(),
						data.getIconMd5(),
						data.getIcon(),
						new BitmapLazyLoader.ILoadDrawableDelegate() {

							@Override
							public void loaded(Drawable drawable) {
								// A row rebound to another station meanwhile keeps that station's logo.
								if (data.getIcon().equals(stationLogo.getTag())) {
									stationLogo.setImageDrawable(drawable);
								}
							}
						},
						handler);
	}

	@Override
	protected void onSelect() {
		itemTapped(getListData());
	}
}
