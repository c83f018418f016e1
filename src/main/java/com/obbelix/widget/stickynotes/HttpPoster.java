/*
 * Builds a form-encoded body from names and values paired by index, sends it in one POST and reads
 * the whole reply as UTF-8 text.
 */
package com.obbelix.widget.stickynotes;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts form fields (names[i]=values[i], URL-encoded) to a URL and returns the response body; an
 * empty string when the request fails.
 */
public class HttpPoster {

	public String post(String url, String[] names, String[] values) {
		HttpURLConnection connection = null;
		try {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < names.length; i++) {
				if (i > 0) body.append('&');
				// A null value is sent as an empty field; names {a,b} with values {x,null} give
				// a=x&b=.
				body.append(URLEncoder.encode(names[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(values[i] == null ? "" : values[i], "UTF-8"));
			}
			byte[] bytes = body.toString().getBytes("UTF-8");
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// Connecting and reading each wait at most 15 seconds, and a timeout throws, which
			// yields the empty string.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(bytes);
			out.close();
			// getInputStream throws on an HTTP error status, which also ends in the empty string.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) response.write(buffer, 0, n);
			in.close();
			return response.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			// disconnect runs on every path, after success or failure.
			if (connection != null) connection.disconnect();
		}
	}
}
