/*
 * Static helpers that fetch a URL with Apache's HTTP client and return the body as text or bytes,
 * or the response headers. Failures are printed, not thrown: text calls give "", byte and header
 * calls give null. head stores its result in a static field that getHeader then searches, so
 * getHeader answers for the most recent head call by any caller and must follow it.
 */
package com.evvodor.android;

import android.util.Log;

import com.pelvora.android.utility.ClientHttpRequest;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

public class FetchURL {
	static String result = "";
	/**
	 * Headers of the last head call; null before any call or after a failed one, in which case
	 * getHeader gives "".
	 */
	static Header[] headers = null;

	/**
	 * Reads the stream line by line and appends "\n" after each, so a body without a final newline
	 * gains one. Bytes are decoded with the platform default charset. If a read fails midway, the
	 * lines read so far are returned. A null stream gives "", and the stream is closed in every
	 * other case.
	 */
	public static String convertStreamToString(final InputStream is) {
		if (is == null) {
			return "";
		}


		final BufferedReader reader = new BufferedReader(
				new InputStreamReader(is));
		final StringBuilder sb = new StringBuilder();
		String line = null;

		try {

			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (final IOException e) {
			e.printStackTrace();
		} finally {

			try {
				is.close();
			} catch (final IOException e) {
				e.printStackTrace();
			}

		}
		return sb.toString();
	}

	/**
	 * For a ByteArrayInputStream, available() is the whole remaining count, so one read fills an
	 * exact-size array. Any other stream is copied in 1024-byte chunks until read returns -1. The
	 * stream is left open for the caller to close.
	 */
	public static byte[] getBytesFromInputStream(final InputStream is)
			throws IOException {
		int len;
		int size = 1024;
		byte[] buf;

		if (is instanceof ByteArrayInputStream) {
			size = is.available();
			buf = new byte[size];
			len = is.read(buf, 0, size);
		} else {
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			buf = new byte[size];
			while ((len = is.read(buf, 0, size)) != -1)
				bos.write(buf, 0, len);
			buf = bos.toByteArray();
		}
		return buf;
	}

	public static Header[] head(final String url) {

		final HttpClient httpclient = new DefaultHttpClient();
		final HttpHead httphead = new HttpHead(url);
		headers = null; // a failed head gives no headers, not the last answer's
		try {
			final HttpResponse response = httpclient.execute(httphead);
			headers = response.getAllHeaders();

		} catch (final ClientProtocolException e) {
			e.printStackTrace();

		} catch (final IOException e) {
			e.printStackTrace();

		}

		return headers;

	}

	/**
	 * Scans every stored header with a case-sensitive name match. If a name repeats, the last one
	 * wins. No stored headers or no match gives "".
	 */
	public static String getHeader(final String headerName) {
		String value = "";
		if (headers != null) {

			for (int x = 0; x < headers.length; x++) {
				if (headers[x].getName().equals(headerName)) {
					value = headers[x].getValue();
				}

			}
		} else {
			return "";
		}
		return value;

	}

	public static String get(final String url) {

		final HttpClient httpclient = new DefaultHttpClient();
		String result = ""; // this fetch's own: a failed one gives "", not the last page
		URI u = null;

		// A malformed URL is logged and gives "" before any request is sent.
		try {
			u = new URI(url);
		} catch (final URISyntaxException e1) {
			Log.e("FETCH", "caught a bad url error: " + e1.toString());
			e1.printStackTrace();
			return "";
		}

		final HttpGet httpget = new HttpGet(u);

		try {
			final HttpResponse response = httpclient.execute(httpget);
			final HttpEntity entity = response.getEntity();

			// A response without an entity leaves result at "".
			if (entity != null) {
				final InputStream instream = entity.getContent();
				result = convertStreamToString(instream);
				// now you have the string representation of the HTML request
				instream.close();
			}

		} catch (final ClientProtocolException e) {
			e.printStackTrace();

		} catch (final IOException e) {
			e.printStackTrace();

		}
		return result;
	}

	// Posts the pairs name, value... as a form; a failed post gives "", as get does
	public static String post(final String url, final Object... parameters) {
		try {
			return convertStreamToString(new ClientHttpRequest(new URL(url)).post(parameters));
		} catch (final IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Unlike get, this gives null, not an empty value, when there is no entity or the request
	 * fails; callers must check for null.
	 */
	public static byte[] getByte(final String url) {
		byte[] buf = null;

		final HttpClient httpclient = new DefaultHttpClient();

		final HttpGet httpget = new HttpGet(url);
		try {
			final HttpResponse response = httpclient.execute(httpget);
			final HttpEntity entity = response.getEntity();
			if (entity != null) {
				final InputStream instream = entity.getContent();
				System.out.println("instream size = " + instream.available());
				buf = getBytesFromInputStream(instream);
				instream.close();
				System.out.println(url + "BUF size = " + buf.length);
			}

		} catch (final ClientProtocolException e) {
			e.printStackTrace();

		} catch (final IOException e) {
			e.printStackTrace();

		}
		return buf;
	}

}
