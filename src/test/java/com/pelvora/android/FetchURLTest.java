/*
 * JUnit checks of FetchURL's static helpers against board and picture addresses: a text fetch, a
 * byte fetch that must start with the PNG signature, a HEAD whose header is read back afterwards,
 * stream-to-string conversion, and the empty results of fetches that fail.
 */
package com.pelvora.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvodor.android.FetchURL;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Test;

public class FetchURLTest extends AppTestBase {
	private static final String PICTURE = "http://classifieds.example/ads/viewpic.php?type=T&pic=1";

	@Test
	public void getGetByteAndHeadReachTheServer() {
		assertTrue(FetchURL.get("http://board.example/classifieds/uba.php?cmd=fetchCSP&csp=2010")
				.contains("\"name\":\"Shelbyville Board\""));
		final byte[] png = FetchURL.getByte(PICTURE);
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(png, 4));
		FetchURL.head(PICTURE);
		assertEquals("image/png", FetchURL.getHeader("Content-type"));
		// Each line read comes back with a newline, the last one included, so "a\nb" turns into
		// "a\nb\n".
		assertEquals("a\nb\n", FetchURL.convertStreamToString(new ByteArrayInputStream("a\nb".getBytes())));
	}

	@Test
	public void failedFetchesGiveNothing() {
		FetchURL.get("http://board.example/classifieds/craigsplus.php"); // a good fetch first
		assertEquals("", FetchURL.get("http://board.example/a page"));
		assertEquals("", FetchURL.get("http://nosuchhost.example/classifieds/uba.php"));
		// The HEAD that succeeds sets Content-type, so the empty value after the failed HEAD shows
		// that a failure clears the header left by the earlier one.
		FetchURL.head(PICTURE);
		FetchURL.head("http://nosuchhost.example/ads/viewpic.php");
		assertEquals("", FetchURL.getHeader("Content-type"));
	}
}
