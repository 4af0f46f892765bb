/*
 * Read-only holder for a JSON report, filled by Jackson straight into its fields, so it needs no
 * setters. String fields default to empty, so a report missing a key reads as "" rather than null.
 */
package com.pelvora.android.datamodel;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

// What the Craigslist page script reports through window.droid.clResult
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class craigslistresponse {
	private String page = "";
	private boolean showpage;
	private String status = "";
	private String adnum = "";
	private String message = "";
	private String html = "";
	private int duration;

	public String getPage() {
		return page;
	}

	public boolean isShowpage() {
		return showpage;
	}

	public String getStatus() {
		return status;
	}

	public String getAdnum() {
		return adnum;
	}

	public String getMessage() {
		return message;
	}

	public String getHtml() {
		return html;
	}

	public int getDuration() {
		return duration;
	}
}
