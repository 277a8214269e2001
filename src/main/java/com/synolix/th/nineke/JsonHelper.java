/*
 * Sends URL-encoded form posts over HttpURLConnection and returns the whole answer body as one
 * string, or null when any IOException occurs. postPayment is a wrapper with fixed field names
 * over post, which reads its varargs as name, value pairs in order.
 */
package com.synolix.th.nineke;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/** Posts forms to the game portal and hands back its answers. */
public class JsonHelper {

	/** Reports a consumed purchase and the store's signature of it; returns the portal's answer. */
	public static String postPayment(String platform, String orderData, String signature) {
		return post(Constant.kURLGameloePayment, "platform", platform, "order_data", orderData,
				"signature", signature);
	}

	/** Posts the fields (name, value, ...) as a form; returns the answer, or null when it could not be had. */
	static String post(String url, String... fields) {
		try {
			StringBuilder form = new StringBuilder();
			// Fields must come as name/value pairs with non-null values, because each value is
			// read as fields[i + 1] and URL-encoded. Only IOException is caught here. Names go in
			// as given and only values are encoded: ("email", "a b@c") gives "email=a+b%40c".
			for (int i = 0; i < fields.length; i += 2) {
				form.append(i == 0 ? "" : "&").append(fields[i]).append('=')
						.append(URLEncoder.encode(fields[i + 1], "UTF-8"));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.toString().getBytes("UTF-8"));
			}
			// The "\A" delimiter makes the Scanner return the rest of the stream as a single
			// token. An empty body gives "" rather than null, so null from this method always
			// means an IOException, which HttpURLConnection also raises from getInputStream on an
			// error status.
			try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
				return in.hasNext() ? in.next() : "";
			}
		} catch (IOException e) {
			Log.e(Constant.TAG, "Post to " + url + " failed", e);
			return null;
		}
	}
}
