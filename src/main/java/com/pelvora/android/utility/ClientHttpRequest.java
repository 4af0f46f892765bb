/*
 * Opens a POST connection with a multipart boundary in the constructor, can add the web views'
 * cookies, then post writes each name/value pair as a part followed by the closing boundary.
 * postCookies must come before post, because headers can't change once the body is opened. Each
 * object serves one request.
 */
package com.pelvora.android.utility;

import android.webkit.CookieManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Posts name/value pairs as multipart/form-data; a File value is sent as a file part
public class ClientHttpRequest {
	private final HttpURLConnection connection;
	/**
	 * The time makes the boundary differ between objects; it stays fixed for this one.
	 */
	private final String boundary = "----ClientHttpRequest" + System.currentTimeMillis();

	public ClientHttpRequest(final URL url) throws IOException {
		connection = (HttpURLConnection) url.openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type",
				"multipart/form-data; boundary=" + boundary);
	}

	// Sends the cookies the web views hold for this site
	public void postCookies() {
		final String cookies = CookieManager.getInstance().getCookie(
				connection.getURL().toString());
		// With no cookies for the address, no Cookie header is sent.
		if (cookies != null)
			connection.setRequestProperty("Cookie", cookies);
	}

	// Posts the pairs name, value, name, value... and returns the server's answer
	public InputStream post(final Object... parameters) throws IOException {
		final OutputStream os = connection.getOutputStream();
		// Steps over name/value pairs; a final name without a value is dropped, e.g. five
		// arguments send two parts.
		for (int i = 0; i + 1 < parameters.length; i += 2) {
			final String name = parameters[i].toString();
			final Object value = parameters[i + 1];
			if (value instanceof File) {
				final File file = (File) value;
				// A file that doesn't exist is left out with no part and no error.
				if (!file.exists())
					continue;
				write(os, "--" + boundary + "\r\nContent-Disposition: form-data; name=\""
						+ name + "\"; filename=\"" + file.getName()
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
				// Copies the file in 4 KB chunks, so a large file is never held in memory whole.
				final InputStream in = new FileInputStream(file);
				final byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf)) != -1)
					os.write(buf, 0, len);
				in.close();
				write(os, "\r\n");
			} else {
				// A non-file value is joined as text, so null is sent as "null".
				write(os, "--" + boundary + "\r\nContent-Disposition: form-data; name=\""
						+ name + "\"\r\n\r\n" + value + "\r\n");
			}
		}
		// The boundary with a trailing "--" ends the body.
		write(os, "--" + boundary + "--\r\n");
		os.close();
		// The caller must close the returned stream; an HTTP status of 400 or above makes this
		// throw IOException.
		return connection.getInputStream();
	}

	private static void write(final OutputStream os, final String s) throws IOException {
		// UTF-8, so names and values outside ASCII are sent as their encoded bytes.
		os.write(s.getBytes("UTF-8"));
	}
}
