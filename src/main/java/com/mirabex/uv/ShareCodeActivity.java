/*
 * Share sheet for one track name that slides its content panel in on open and out on close.
 * onCreate reads the name, wires the mail, cancel, feed dialog and separate share activity
 * buttons, and posts the open animation. Each share button launches its target and then asks the
 * parent activity to pop this screen. Closing goes through closeActivity, which runs the close
 * animation once and pops the screen when it ends. The parent must be a BaseExtendedActivity,
 * since every pop casts it.
 */
package com.mirabex.uv;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;

import com.mirabex.facebook.SampleDialogListener;
import com.mirabex.twitter.TwitterActivity;
import com.mirabex.uv.controller.Kernel;
import com.norvazo.utils.animation.AnimationEndAdapter;
import com.norvazo.utils.animation.AnimationsChain;
import com.norvazo.widget.extended.BaseExtendedActivity;
import com.norvazo.widget.extended.ResponsibleForClose;
import com.facebook.android.R;

public class ShareCodeActivity extends AnimatedOpenActivity implements ResponsibleForClose {

	private View layout;
	/**
	 * Guards closeActivity so repeated presses start the close animation only once.
	 */
	private boolean closePressed;
	private String trackName;
	public static final String TRACK_NAME_PARAMETER = "track_name_parameter";
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_code_main);
		// Content starts invisible and is shown when the open animation ends.
		findViewById(R.id.content).setVisibility(View.INVISIBLE);

		trackName = getIntent().getStringExtra(TRACK_NAME_PARAMETER);
		
		Button mail = (Button) findViewById(R.id.Mail);
		mail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/html");
				// The template is filled with the track name and sent as HTML-styled text through
				// a chooser.
				i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getString(R.string.email_message_template, trackName)));
				startActivity(Intent.createChooser(i, getString(R.string.email_chooser_title)));
				((BaseExtendedActivity)getParent()).popActivity();
			}
		});

		Button back = (Button) findViewById(R.id.Cancel);
		
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeActivity();
			}
		});

		Button facebook = (Button) findViewById(R.id.Facebook);
		facebook.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle params = new Bundle();

				String message = getString(R.string.facebook_message_template, trackName);
				params.putString("link", "www.univisionradio.com");
				params.putString("name", "Univision Radio");
				params.putString("caption", " ");
				params.putString("description", message);
				// Opens the feed dialog with the filled template as description; the screen is
				// popped straight after, without waiting for the dialog.
				Kernel.get().getFacebook().dialog(ShareCodeActivity.this, "feed", params, new SampleDialogListener());
				((BaseExtendedActivity)getParent()).popActivity();
			}
		});
		
		Button twitter = (Button) findViewById(R.id.Twitter);
		
		twitter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(ShareCodeActivity.this, TwitterActivity.class);
				// Passes the track name on under the same key.
				i.putExtra(TRACK_NAME_PARAMETER, trackName);
				startActivity(i);
				((BaseExtendedActivity)getParent()).popActivity();
			}
		});
		
		// consume clicks on the content area
		findViewById(R.id.content).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
		
		closePressed = false;

		// Posted so the animation starts only after onCreate has returned.
		mHandler.post(new Runnable() {
			public void run() {
				getShareOpenAnimationChain().startAnimation();
			}
		});
	}

	private View getLayout() {
		if (layout == null) {
			// Cached on first use; the cast needs the content view to be a LinearLayout.
			layout = (LinearLayout)findViewById(R.id.content);
		}
		return layout;
	}
	
	private AnimationsChain getShareOpenAnimationChain() {
		return getSlidingOpenAnimationChain(getLayout(), new AnimationEndAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.content).setVisibility(View.VISIBLE);
			}
		});
	}
	
	private AnimationsChain getShareCloseAnimationChain() {
		return getSlidingCloseAnimationChain(getLayout(), new AnimationEndAdapter() {
			@Override
			public void onAnimationStart(Animation animation) {
				super.onAnimationStart(animation);
			}

			// The screen is popped only once the close animation finishes.
			@Override
			public void onAnimationEnd(Animation animation) {
				((BaseExtendedActivity)getParent()).popActivity();
			}
		});
	}
	
	/**
	 * Called by the Cancel button; every call after the first is ignored.
	 */
	public void closeActivity() {
		if (!closePressed) {
			closePressed = true;
			getShareCloseAnimationChain().startAnimation();
		}
	}
}
