/*
 * Runs a sliding login panel hosted inside a PlaylistActivity parent. onCreate hides the panel,
 * wires the links to the forgot-password and new-user screens, and posts the open slide.
 * Submitting from the password field starts an asynchronous login that retries after errors. A
 * successful login, a successful registration result and the back button each set closePressed,
 * play the close slide and, when it ends, call a different navigation method on the parent. Two
 * main-thread handlers are in play: the inherited mHandler for visibility changes, and handler
 * here for callbacks, retries and alerts.
 */
package com.mirabex.uv;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirabex.uv.api.MirabexHttpUtils;
import com.mirabex.uv.api.Login;
import com.mirabex.uv.controller.Kernel;
import com.norvazo.api.SingleAsyncCallback;
import com.norvazo.logging.LogFactory;
import com.norvazo.utils.animation.AnimationEndAdapter;
import com.norvazo.utils.animation.AnimationsChain;
import com.norvazo.widget.extended.ResponsibleForClose;
import com.facebook.android.R;

public class LoginActivity extends AnimatedOpenActivity implements ResponsibleForClose {

    /**
     * Delay in milliseconds before retrying a login that ended in an error.
     */
    protected static final long LOGIN_RETRY_TIMEOUT = 500L;

    /**
     * With the counter reset to 0 on submit, errors 1 to 5 each schedule a retry and the sixth
     * gives up, so one submit makes at most six attempts.
     */
    protected static final int MAX_LOGIN_ERROR_COUNT = 5;

    protected int loginErrorsCount;

    private ProgressDialog progressDialog;

    private Handler handler;

    private View layout;

    /**
     * Set once a close slide has started; closeActivity checks it so the panel is not closed
     * twice.
     */
    private boolean closePressed;

    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.myespn_login);
	// Hidden until the open slide starts, so the panel is not shown in place before it slides in.
	getLayout().setVisibility(View.GONE);
	handler = new Handler();
	findViewById(R.id.login_root).setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		// just for steal click messages. Click on the gray area should
		// do nothing
	    }
	});
	final LoginActivity activity = LoginActivity.this;
	ImageView forgotPassword = (ImageView) findViewById(R.id.forgot_password_button);
	forgotPassword.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		Intent i = new Intent();
		i.setClass(activity, ForgotPasswordActivity.class);
		LoginActivity.this.startActivity(i);
	    }
	});
	TextView forgotPasswordTextView = (TextView) findViewById(R.id.forgot_password);
	forgotPasswordTextView.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		Intent i = new Intent();
		i.setClass(activity, ForgotPasswordActivity.class);
		LoginActivity.this.startActivity(i);
	    }
	});

	ImageView createAccountView = (ImageView) findViewById(R.id.new_user_button);
	createAccountView.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		Intent i = new Intent();
		i.setClass(activity, NewUserActivity.class);
		// Request code that onActivityResult matches to react to a finished registration.
		startActivityForResult(i, 111111);
	    }
	});

	TextView createAccountTextView = (TextView) findViewById(R.id.new_user);
	createAccountTextView.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		Intent i = new Intent();
		i.setClass(activity, NewUserActivity.class);
		startActivityForResult(i, 111111);
	    }
	});

	Button backButton = (Button) findViewById(R.id.login_backButton);
	backButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		closeActivity();
	    }
	});
	final EditText login = (EditText) findViewById(R.id.login_edited_text);
	final EditText password = (EditText) findViewById(R.id.password_edited_text);
	password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	    @Override
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Submits on the IME action or the Enter key's down event; the key's up event is only consumed.
		if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
		    return true;
		}
		String current_password = password.getText().toString();
		String current_login = login.getText().toString();
		showProgressDialog();
		// Resetting here gives each submit its full set of retries, whatever earlier submits used.
		loginErrorsCount = 0;
		tryLogin(current_password, current_login);
		// Handled, so the editor sends no Enter key events of its own after the IME action.
		return true;
	    }
	});

	closePressed = false;
	// Posted rather than run now, so the open slide starts after onCreate has returned.
	handler.post(new Runnable() {
	    public void run() {
		LoginActivity.this.getLoginOpenAnimationChain().startAnimation();
	    }
	});
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	switch (requestCode) {
	case 111111:
	    if (resultCode == RESULT_OK) {
		closePressed = true;
		// A successful registration in NewUserActivity has already stored the credentials, so this
		// panel closes without a login of its own and opens the teams editor on the parent.
		AnimationsChain loginCloseAnimationChain = getLoginCloseAnimationChain(new Runnable() {
		    public void run() {
			((PlaylistActivity) getParent()).returnAndOpenMyTeamsEdit();
		    }
		});
		loginCloseAnimationChain.startAnimation();
	    }
	    break;
	}
    }

    protected void showProgressDialog() {
	showProgressDialog(R.string.login_please_wait);
    }

    /**
     * Reuses the cached dialog while one exists, replacing its message.
     */
    protected void showProgressDialog(int messageId) {
	ProgressDialog loginDialog = getProgressDialog();
	loginDialog.setMessage(getString(messageId));
	loginDialog.show();
    }

    protected ProgressDialog getProgressDialog() {
	if (progressDialog == null) {
	    progressDialog = new ProgressDialog(this);
	    progressDialog.setCancelable(true);
	}
	return progressDialog;
    }

    protected void hideProgressDialog() {
	if (progressDialog != null) {
	    progressDialog.dismiss();
	    progressDialog = null;
	}
    }

    private View getLayout() {
	if (layout == null) {
	    layout = findViewById(R.id.login_root);
	}
	return layout;
    }

    private AnimationsChain getLoginOpenAnimationChain() {
	// The base listener already posts VISIBLE at start; this sets it again directly once the slide
	// ends.
	return getSlidingOpenAnimationChain(getLayout(), new AnimationEndAdapter() {
	    @Override
	    public void onAnimationEnd(Animation animation) {
		getLayout().setVisibility(View.VISIBLE);
	    }
	});
    }

    private AnimationsChain getLoginCloseAnimationChain(final Runnable runnable) {
	return getSlidingCloseAnimationChain(getLayout(), new AnimationEndAdapter() {
	    @Override
	    public void onAnimationStart(Animation animation) {
		super.onAnimationStart(animation);
	    }

	    @Override
	    public void onAnimationEnd(Animation animation) {
		// Runs before the base listener's posted GONE takes effect; the runnables cast getParent()
		// to PlaylistActivity, so this activity must be hosted under such a parent.
		runnable.run();
	    }
	});
    }

    private void tryLogin(final String current_password, final String current_login) {
	MirabexHttpUtils.myTeamsLogin(current_login, current_password, new SingleAsyncCallback<Login>(Login.template) {
	    @Override
	    public void onResult(final Login singleEntity) {
		// Result handling is posted to handler so that dialogs, Kernel updates and the close slide
		// run on the thread that created the handler.
		handler.post(new Runnable() {
		    public void run() {
			hideProgressDialog();
			if (singleEntity.isLogged()) {
			    // Credentials are stored only after the server reports a logged-in state.
			    Kernel.get().setMyTeamsLogin(current_login);
			    Kernel.get().setMyTeamsPassword(current_password);
			    closePressed = true;
			    AnimationsChain loginCloseAnimationChain = getLoginCloseAnimationChain(new Runnable() {
				public void run() {
				    ((PlaylistActivity) getParent()).returnToMyTeamsList();
				}
			    });
			    loginCloseAnimationChain.startAnimation();
			} else {
			    showWrongUserPasswordMessage();
			}
		    }
		});
	    }

	    @Override
	    public void onError(String message, Throwable e) {
		loginErrorsCount++;
		// Each retry is a fresh tryLogin call with the login and password captured at submit time,
		// its own callback and the shared counter.
		if (loginErrorsCount > MAX_LOGIN_ERROR_COUNT) {
		    hideProgressDialog();
		    LogFactory.get().e(PlaylistActivity.class, "Can't login (errorsCount = " + loginErrorsCount + ").", e);
		    showWrongUserPasswordMessage();
		} else {
		    handler.postDelayed(new Runnable() {
			@Override
			public void run() {
			    tryLogin(current_password, current_login);
			}
		    }, LOGIN_RETRY_TIMEOUT);
		    LogFactory.get().e(PlaylistActivity.class, "Can't login. Re-trying", e);
		}
	    }
	});
    }

    private void showWrongUserPasswordMessage() {
	// Posted so the alert is built on the handler's thread whichever callback calls this.
	handler.post(new Runnable() {
	    @Override
	    public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
		builder.setMessage("Wrong login or password").setCancelable(true).setPositiveButton("Close", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
			dialog.cancel();
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	    }
	});
    }

    @Override
    public void closeActivity() {
	// Stops a second close animation, whether from repeated back presses or after a registration
	// result or a login already started one.
	if (!closePressed) {
	    closePressed = true;
	    AnimationsChain loginCloseAnimationChain = getLoginCloseAnimationChain(new Runnable() {
		// When the slide ends, the parent is sent back to its favorites tab with a true flag.
		public void run() {
		    ((PlaylistActivity) getParent()).returnToMyFavoritesTab(true);
		}
	    });
	    loginCloseAnimationChain.startAnimation();
	}
    }
}
