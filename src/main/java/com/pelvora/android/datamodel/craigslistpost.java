/*
 * Collects an ad's fields through setters and writes all of them, private ones included, as JSON
 * with Jackson. Each string field starts empty, so unset fields come out as "" and the two ints as
 * 0, never null.
 */
package com.pelvora.android.datamodel;

import android.util.Log;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.map.ObjectMapper;

// An ad as handed to the Craigslist page script (assets/craigslist.js) as craigsAd
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class craigslistpost {
	private String cmd = "";
	private String liner = "";
	private String price = "";
	private String email = "";
	private String platform = "";
	private String subarea = "";
	private String moreinfo = "";
	private String cltype = "";
	private int clcat;
	private int area;

	// This object as JSON
	public StringWriter Json() {
		final StringWriter sw = new StringWriter();
		try {
			// Field visibility ANY lets Jackson read the private fields directly, so fields
			// without getters are written too.
			new ObjectMapper().writeValue(sw, this);
		} catch (final IOException e) {
			Log.e("craigslistpost", e.toString());
		}
		return sw;
	}

	public void setCmd(final String cmd) {
		this.cmd = cmd;
	}

	public void setLiner(final String liner) {
		this.liner = liner;
	}

	public void setPrice(final String price) {
		this.price = price;
	}

	public void setEmail(final String email) {
		this.email = email;
	}

	public void setPlatform(final String platform) {
		this.platform = platform;
	}

	public void setSubarea(final String subarea) {
		this.subarea = subarea;
	}

	public void setMoreinfo(final String moreinfo) {
		this.moreinfo = moreinfo;
	}

	public void setCltype(final String cltype) {
		this.cltype = cltype;
	}

	public int getClcat() {
		return clcat;
	}

	public void setClcat(final int clcat) {
		this.clcat = clcat;
	}

	public void setArea(final int area) {
		this.area = area;
	}
}
