/*
 * Collects new-account details, checks them locally and registers them asynchronously with
 * retries. The submit listener reads the six fields and parses the three birthday fields to ints
 * for validation. If the checks pass, it resets the error counter, shows a progress dialog and
 * calls tryRegister with the raw strings. A successful registration stores the email and password
 * in Kernel and finishes with RESULT_OK, which LoginActivity, when it launched this form, reads as
 * its cue to close. Errors retry after a delay up to a cap, and alerts for failed checks or a
 * failed registration tell the user.
 */
package com.mirabex.uv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.mirabex.uv.api.MirabexHttpUtils;
import com.mirabex.uv.api.Login;
import com.mirabex.uv.controller.Kernel;
import com.norvazo.api.SingleAsyncCallback;
import com.norvazo.logging.LogFactory;
import com.norvazo.utils.StringUtils;
import com.facebook.android.R;

import java.util.Calendar;

/**
 * New user form
 * 
 * 
 */
public class NewUserActivity extends Activity {

    /**
     * Delay in milliseconds between a failed register call and its retry.
     */
    protected static final long REGISTER_RETRY_TIMEOUT = 500L;

    /**
     * Errors 1 to 5 after a submit schedule retries and the sixth stops, so one submit makes at
     * most six attempts.
     */
    protected static final int MAX_REGISTER_ERROR_COUNT = 5;

    public Activity activity;

    protected int registerErrorsCount;

    private ProgressDialog progressDialog;

    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.new_user);
	Button backButton = (Button) findViewById(R.id.new_user_backButton);
	handler = new Handler();
	final NewUserActivity activity = this;
	backButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		activity.finish();
	    }
	});
	Button submit = (Button) findViewById(R.id.submit_button);
	submit.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		EditText firstNameField = (EditText) findViewById(R.id.new_user_first_name_edit);
		final String firstName = firstNameField.getText().toString();
		EditText lastNameField = (EditText) findViewById(R.id.new_user_last_name_edit);
		final String lastName = lastNameField.getText().toString();
		EditText emailField = (EditText) findViewById(R.id.new_user_email_edit);
		final String email = emailField.getText().toString();
		EditText passwordField = (EditText) findViewById(R.id.new_user_password_edit);
		final String password = passwordField.getText().toString();

		EditText monthField = (EditText) findViewById(R.id.new_user_birthday_month);
		// An empty or non-numeric entry leaves 0 here and logs the parse exception; for the year,
		// 0 then fails the age check in validate.
		int month = 0;
		try {
		    month = Integer.parseInt(monthField.getText().toString());
		} catch (Exception e) {
		    LogFactory.get().e(NewUserActivity.class, "", e);
		}
		// The text as typed, not the parsed number, is what tryRegister sends.
		final String monthString = monthField.getText().toString();
		EditText dayField = (EditText) findViewById(R.id.new_user_birthday_day);
		int day = 0;
		try {
		    day = Integer.parseInt(dayField.getText().toString());
		} catch (Exception e) {
		    LogFactory.get().e(NewUserActivity.class, "", e);
		}
		final String dayString = dayField.getText().toString();
		EditText yearField = (EditText) findViewById(R.id.new_user_birthday_year);
		int year = 0;

		try {
		    year = Integer.parseInt(yearField.getText().toString());
		} catch (Exception e) {
		    LogFactory.get().e(NewUserActivity.class, "", e);
		}
		final String yearString = yearField.getText().toString();
		if (validate(firstName, lastName, email, password, month, day, year)) {
		    registerErrorsCount = 0;
		    showProgressDialog();
		    tryRegister(firstName, lastName, email, password, monthString, dayString, yearString);
		}
	    }
	});
    }

    public boolean validate(String firstName, String lastName, String email, String password, int month, int day, int year) {
	boolean valid = true;
	// The empty-field check comes first, and the age check runs only when all four text fields are
	// filled, so at most one alert is shown.
	if (StringUtils.isEmpty(firstName) || StringUtils.isEmpty(lastName) || StringUtils.isEmpty(email) || StringUtils.isEmpty(password)) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(R.string.myteams_fill_all_fields_message).setCancelable(true).setPositiveButton("Close", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
		    dialog.cancel();
		}
	    });
	    AlertDialog alert = builder.create();
	    alert.show();
	    valid = false;
	} else {
	    int currentYear = Calendar.getInstance().get(Calendar.YEAR);
	    // Age is judged by year alone. With current year Y, birth year Y-17 is rejected and Y-18
	    // accepted whatever the month and day. A year that did not parse stays 0 and is rejected.
	    if (year <= 0 || currentYear - year < 18) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.myteams_under_18_message).setCancelable(true).setPositiveButton("Close", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
			dialog.cancel();
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
		valid = false;
	    }
	}
	return valid;
    }

    private void tryRegister(final String firstName, final String lastName, final String email, final String password, final String monthString, final String dayString,
	    final String yearString) {
	// The email fills both of the first two arguments and the password both password arguments;
	// the birthday strings go in day, month, year order.
	MirabexHttpUtils.myTeamsRegister(email, email, firstName, lastName, password, password, dayString, monthString, yearString, new SingleAsyncCallback<Login>(
		Login.template) {
	    @Override
	    public void onResult(Login singleEntity) {
		// Called directly here, unlike the alert in showCantRegister, which is posted to handler.
		hideProgressDialog();
		if (singleEntity.isLogged()) {
		    Kernel.get().setMyTeamsLogin(email);
		    Kernel.get().setMyTeamsPassword(password);
		    // RESULT_OK is set before finish so the caller's onActivityResult receives it; when
		    // the server does not report a logged-in state, no result is set and the form stays
		    // open.
		    setResult(Activity.RESULT_OK);
		    finish();
		} else {
		    showCantRegister();
		}
	    }

	    @Override
	    public void onError(String message, Throwable e) {
		// The form was left: no further tries and no message.
		if (isFinishing()) {
		    return;
		}
		registerErrorsCount++;
		if (registerErrorsCount > MAX_REGISTER_ERROR_COUNT) {
		    hideProgressDialog();
		    LogFactory.get().e(PlaylistActivity.class, "Can't register (errorsCount = " + registerErrorsCount + ").", e);
		    showCantRegister();
		} else {
		    // The retry checks isFinishing again, since the user may leave the form during the 500
		    // ms delay.
		    handler.postDelayed(new Runnable() {
			@Override
			public void run() {
			    if (!isFinishing()) {
				tryRegister(firstName, lastName, email, password, monthString, dayString, yearString);
			    }
			}
		    }, REGISTER_RETRY_TIMEOUT);
		    LogFactory.get().e(PlaylistActivity.class, "Can't register. Re-trying", e);
		}
		// Logged on every error, in addition to the branch's own entry, but not after the early
		// return above.
		LogFactory.get().e(NewUserActivity.class, "", e);
	    }
	});
    }

    protected void showProgressDialog() {
	showProgressDialog(R.string.login_please_wait);
    }

    protected void showProgressDialog(int messageId) {
	ProgressDialog loginDialog = getProgressDialog();
	loginDialog.setMessage(getString(messageId));
	loginDialog.show();
    }

    /**
     * Created on first use and cancelable; hideProgressDialog drops it, so the next show makes a
     * new one.
     */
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

    private void showCantRegister() {
	// Posted to handler so the alert is built from the message queue whichever path calls it.
	handler.post(new Runnable() {
	    @Override
	    public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(NewUserActivity.this);
		builder.setMessage(R.string.myteams_error_creating_account_message).setCancelable(true)
			.setPositiveButton("Close", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			    }
			});
		AlertDialog alert = builder.create();
		alert.show();
	    }
	});
    }

}
