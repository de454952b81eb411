/*
 * Turns a login JSON response into a Login that tells whether the user is signed in. A response
 * counts as logged in when it carries a swid longer than four characters. That swid is read at the
 * top level or, failing that, under account. When logged in, the cookies listed under extras are
 * rebuilt as Cookie objects and handed to Kernel before the result is returned; otherwise no
 * cookies are touched.
 */
package com.mirabex.uv.api;

import com.mirabex.uv.controller.Kernel;
import com.norvazo.api.SingleEntity;

import java.util.Date;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login implements SingleEntity {

	public static final Login template = new Login();

	private boolean isLogged = false;

	public Login() {

	}

	public Login(boolean isLogged) throws JSONException {

		this.isLogged = isLogged;

	}

	public boolean isLogged() {

		return isLogged;
	}

	private static final String SWID = "swid";
	private static final String COOKIES = "cookies";
	private static final String NAME = "name";
	private static final String VALUE = "value";
	private static final String VERSION = "version";
	private static final String COMMENT = "comment";
	private static final String DOMAIN = "domain";
	private static final String PATH = "path";
	private static final String SECURE = "secure";
	private static final String EXTRAS = "extras";

	public SingleEntity parseEntity(String data) throws Exception {

		JSONObject object = new JSONObject(data);
		String swid = object.optString(SWID, "");

		// The account fallback runs only when the top-level swid is missing or has four characters
		// or fewer, and account is present and not null. For example, a swid of abc together with
		// an account swid longer than four characters still logs in.
		if (swid.length() <= 4 && object.has("account") && !object.isNull("account")) {
			swid = object.getJSONObject("account").optString(SWID, "");
		}

		if (swid.length() > 4) {
			final Login login = new Login(true);
			// Once logged in, extras.cookies is required, and so is every field read below for
			// each cookie; any missing one makes parsing throw rather than return Login(false).
			JSONObject extras = object.getJSONObject(EXTRAS);
			JSONArray jsonCookies = extras.getJSONArray(COOKIES);
			Cookie[] cookies = new Cookie[jsonCookies.length()];
			for (int i = 0; i < jsonCookies.length(); i++) {
				JSONObject jsonCookie = (JSONObject) jsonCookies.get(i);
				final String comment = jsonCookie.getString(COMMENT);
				final String domain = jsonCookie.getString(DOMAIN);
				final String name = jsonCookie.getString(NAME);
				final String path = jsonCookie.getString(PATH);
				final Boolean secure = jsonCookie.getBoolean(SECURE);
				final String value = jsonCookie.getString(VALUE);
				final int version = jsonCookie.getInt(VERSION);

				// Each cookie is session-only: it is not persistent, never reports itself expired,
				// and has no expiry date or port list.
				cookies[i] = new Cookie() {

					public boolean isSecure() {

						return secure;
					}

					public boolean isPersistent() {

						 return false;
					}

					public boolean isExpired(Date date) {

						return false;
					}

					public int getVersion() {

						return version;
					}

					public String getValue() {

						return value;
					}

					public int[] getPorts() {

						return null;
					}

					public String getPath() {

						return path;
					}

					public String getName() {

						return name;
					}

					public Date getExpiryDate() {

						return null;
					}

					public String getDomain() {

						return domain;
					}

					public String getCommentURL() {

						return comment;
					}

					public String getComment() {

						return comment;
					}


				};

			}
			// The cookies are stored in Kernel before returning, so they are set even if the
			// caller ignores the returned Login.
			Kernel.get().setCookies(cookies);
			return login;
		}

		return new Login(false);
	}
}
