/*
 * Shows a sliding panel where the user types a message and sends it to the current station.
 * onCreate wires the close and send buttons through lazy view getters, then posts the open
 * animation. When that animation ends, it focuses the text field and raises the keyboard. Sending
 * and closing share the closePressed flag, so only the first of them starts the close animation.
 * That animation hides the keyboard as it begins and pops this activity from its parent when it
 * ends. Sending also posts the text, with the station id and current time, through
 * MirabexHttpUtils and shows the reply message or an error notice.
 */
package com.mirabex.uv;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirabex.uv.api.MirabexHttpUtils;
import com.mirabex.uv.api.TextStation;
import com.mirabex.uv.controller.Kernel;
import com.norvazo.api.SingleAsyncCallback;
import com.norvazo.logging.LogFactory;
import com.norvazo.utils.NotificationUtils;
import com.norvazo.utils.animation.AnimationEndAdapter;
import com.norvazo.utils.animation.AnimationsChain;
import com.norvazo.widget.extended.BaseExtendedActivity;
import com.norvazo.widget.extended.ResponsibleForClose;
import com.facebook.android.R;

public class TextStationActivity extends AnimatedOpenActivity implements ResponsibleForClose {

	private static final int MAX_CHARACTERS = 255;
	private String contentData;
	private ImageView imgTextClose;
	private LinearLayout textStationLayout;
	private EditText smsText;
	private TextView charsLeft;
	private Button sendText;
	private boolean closePressed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.textstation);
		contentData = getIntent().getStringExtra("contentUrl");
		((TextView) findViewById(R.id.title)).setText(getString(R.string.sms_title_template, Kernel.get().getProfile().getDisplayStationName()));
		// These two calls run for their side effect: the first call to each getter finds the
		// button and attaches its click listener, and without them neither button would respond.
		getTxtClose();
		getSendTextStation();
		closePressed = false;
		// Posting defers the open animation until after onCreate has returned, rather than
		// starting it in the middle of setup.
		mHandler.post(new Runnable() {

			public void run() {

				getTextOpenAnimationChain().startAnimation();
			}
		});
	}

	/**
	 * Each lazy getter looks up its view only on the first call, so any listener it attaches is
	 * added just once.
	 */
	private View getTextStationLayout() {

		if (textStationLayout == null) {
			textStationLayout = (LinearLayout) findViewById(R.id.text_station);
		}
		return textStationLayout;
	}

	private AnimationsChain getTextOpenAnimationChain() {

		return getSlidingOpenAnimationChain(getTextStationLayout(), new AnimationEndAdapter() {

			@Override
			public void onAnimationEnd(Animation animation) {

				getSmsText().requestFocus();
				toggleKbd(true);
			}
		});
	}

	private AnimationsChain getTextCloseAnimationChain() {

		return getSlidingCloseAnimationChain(getTextStationLayout(), new AnimationEndAdapter() {

			@Override
			public void onAnimationStart(Animation animation) {

				super.onAnimationStart(animation);
				toggleKbd(false);
			}

			// The parent has to be a BaseExtendedActivity, since the cast below fails for any
			// other host.
			@Override
			public void onAnimationEnd(Animation animation) {

				((BaseExtendedActivity) getParent()).popActivity();
			}
		});
	}

	private ImageView getTxtClose() {

		if (imgTextClose == null) {
			imgTextClose = (ImageView) findViewById(R.id.closeText);
			imgTextClose.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					closeActivity();
				}
			});
		}
		return imgTextClose;
	}

	private void toggleKbd(boolean show) {

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (show) {
			imm.showSoftInput(getSmsText(), 0);
		} else {
			imm.hideSoftInputFromWindow(getSmsText().getWindowToken(), 0);
		}
	}

	/**
	 * Closes the panel and sends the entered text to the station
	 */
	private void onTextSend() {

		// Only the first send or close runs; the panel is already closing after it.
		if (closePressed) {
			return;
		}
		closePressed = true;
		// The close animation starts before the request is made, so the panel slides away without
		// waiting for the network reply.
		getTextCloseAnimationChain().startAnimation();

		// The text is read here, before the field is cleared below; clearing it first would send
		// an empty string.
		MirabexHttpUtils.setText(Kernel.get().getStationId(), Kernel.get().formatCurrentTime(),
				getSmsText().getText().toString(), new SingleAsyncCallback<TextStation>(TextStation.template) {

					@Override
					public void onError(String message, Throwable apiError) {

						// On failure the error is logged and a fixed notice is shown; the field
						// has already been cleared and is not refilled.
						LogFactory.get().e(getClass(), message, apiError);
						NotificationUtils.showMessage(getApplicationContext(), mHandler,
								"Couldn`t send message");
					}

					@Override
					public void onResult(TextStation singleEntity) {

						// On success the notice carries the message text returned in the
						// TextStation reply.
						NotificationUtils.showMessage(getApplicationContext(), mHandler,
								singleEntity.getMessage());
					}
				});

		// Clearing the field fires afterTextChanged, which resets the counter to 255 characters
		// left.
		getSmsText().setText(null);
	}

	private Button getSendTextStation() {

		if (sendText == null) {
			sendText = (Button) findViewById(R.id.sms_send);
			sendText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					onTextSend();
				}
			});
		}
		return sendText;
	}

	private EditText getSmsText() {

		if (smsText == null) {
			smsText = (EditText) findViewById(R.id.sms_text);
			smsText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, final int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

					// This holds the typed length, not the remainder; with 10 characters typed,
					// the counter shows 255 - 10 = 245.
					final int left = s.length();
					mHandler.post(new Runnable() {

						public void run() {

							getCharsLeft().setText(
									String.format(getString(R.string.sms_characters), (MAX_CHARACTERS - left)));
						}
					});
				}
			});
		}
		return smsText;
	}

	private TextView getCharsLeft() {

		if (charsLeft == null) {
			charsLeft = (TextView) findViewById(R.id.chars_left);
		}

		return charsLeft;
	}

	/**
	 * Repeated presses, or a press after a send, start the close animation only once. The flag is
	 * set back to false only in onCreate.
	 */
	public void closeActivity() {

		if (!closePressed) {
			closePressed = true;
			getTextCloseAnimationChain().startAnimation();
		}
	}

}
