/*
 * Splits a URL into its server part, folder path, last path segment and decoded query parameters,
 * all at construction; the getters only return what the constructor stored.
 */
package com.mirabex.utils;

import com.norvazo.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class UrlParser {

	private static final String UTF_8 = "UTF-8";
	private String serverName;
	private String folderName;
	private String serviceName;
	private List<Pair<String, String>> params;

	public String getServerName() {
		return serverName;
	}

	public String getFolderName() {
		return folderName;
	}

	public String getServiceName() {
		return serviceName;
	}

	public List<Pair<String, String>> getParams() {
		return params;
	}

	public UrlParser(final String inputUrl) throws MalformedURLException, UnsupportedEncodingException {
		final URL url = new URL(inputUrl);

		serverName = url.getProtocol() + "://" + url.getHost() + (url.getPort() == -1 ? "" : (":" + Long.toString(url.getPort())));
		final String path = url.getPath();

		// For path "/api/v1/list" the last slash is at 7, giving folder "/api/v1" and service
		// "list"; an empty path gives -1, which Math.max turns into 0, so both parts are empty.
		int slashIndex = path.lastIndexOf('/');
		folderName = path.substring(0, Math.max(slashIndex, 0));
		serviceName = path.substring(slashIndex + 1);

		String[] paramValueStrings = url.getQuery() == null ? new String[0] : url.getQuery().split("&");
		params = new ArrayList<Pair<String, String>>();
		for (String paramValueString : paramValueStrings) {
			if(StringUtils.isNotEmpty(paramValueString)) {
				// padding keeps an empty name or value as its own element after split; only the
				// first '=' splits, and a name without one gets an empty value
				String[] paramValue = (" " + paramValueString + " ").split("=", 2);
				// Each side is trimmed before decoding; URLDecoder then turns '+' into a space and
				// percent escapes into UTF-8 characters, and throws IllegalArgumentException on a
				// bad escape. Query "a=1&b" yields (a, 1) and (b, empty).
				params.add(new Pair<String, String>(URLDecoder.decode(paramValue[0].trim(), UTF_8), URLDecoder.decode(paramValue.length > 1 ? paramValue[1].trim() : "", UTF_8)));
			}
		}
	}

}
