/*
 * An ad with its list fields, html fetched on demand, and a list of runs keyed by csp; Jackson
 * ignores unknown keys when reading it. fetch asks the server at most once per object and only for
 * a nonzero anum. insertRun replaces any run with the same csp, so runs built through it hold one
 * per csp.
 */
package com.pelvora.android.utility;

import android.util.Log;

import com.evvodor.android.FetchURL;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

// An ad: the board's own (anum, runs on boards) or one read from Craigslist (sitelink)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Classified {
	protected static final String TAG = "Classified";

	// A run of the ad on a board (csp), Craigslist (15) or deluxe (99)
	public static class Run {
		private int csp;
		private long endtime;
		private String reference = "";

		public int getCsp() {
			return csp;
		}

		public void setCsp(final int csp) {
			this.csp = csp;
		}

		public long getEndtime() {
			return endtime;
		}

		public void setEndtime(final long endtime) {
			this.endtime = endtime;
		}

		public String getReference() {
			return reference;
		}

		public void setReference(final String reference) {
			this.reference = reference;
		}
	}

	private int anum;
	private String liner = "";
	private String path = "";
	private String price = "";
	private String html = "";
	private String thumbsource = "";
	private int thumbpic;
	private long starttime;
	private String sitelink = "";
	/**
	 * Set after the first fetch so later views reuse html; setWasFetched(true) stops any fetch.
	 */
	private boolean wasFetched = false;
	private boolean deluxe;
	private String deluxetype = "";
	private String clPostPath = "";
	private int clDuration;
	private List<Run> runs = new ArrayList<Run>();

	// Asks the server for the ad's html once, then keeps it
	public void fetch() {
		// An anum of 0 skips the request and leaves html as it was.
		if (wasFetched || anum == 0)
			return;
		// Blocks the caller's thread; wasFetched is set whatever comes back, so a failed fetch is
		// not retried.
		html = FetchURL.get("http://classifieds.example/ads/uba.php?cmd=view&anum=" + anum);
		wasFetched = true;
	}

	public void Log() {
		Log.d(TAG, "anum=" + anum + " liner=" + liner + " price=" + price
				+ " path=" + path + " runs=" + runs.size());
	}

	/**
	 * Linear search returning the first run with that csp, or null.
	 */
	public Run getRun(final int csp) {
		for (final Run run : runs) {
			if (run.getCsp() == csp)
				return run;
		}
		return null;
	}

	public boolean isRunning() {
		// True when any run exists, whatever its csp.
		return !runs.isEmpty();
	}

	public boolean isRunning(final int csp) {
		return getRun(csp) != null;
	}

	public void insertRun(final int csp, final String reference) {
		// Removing first keeps one run per csp; the new run goes to the end with endtime 0.
		deleteRun(csp);
		final Run run = new Run();
		run.setCsp(csp);
		run.setReference(reference);
		runs.add(run);
	}

	public void deleteRun(final int csp) {
		// With no such run, getRun gives null and remove(null) finds nothing, so the list is
		// unchanged.
		runs.remove(getRun(csp));
	}

	public List<Run> getRuns() {
		return runs;
	}

	/**
	 * The caller's list is kept as given, so later changes to it show here.
	 */
	public void setRuns(final List<Run> runs) {
		this.runs = runs;
	}

	public int getAnum() {
		return anum;
	}

	public void setAnum(final int anum) {
		this.anum = anum;
	}

	public String getLiner() {
		return liner;
	}

	public void setLiner(final String liner) {
		this.liner = liner;
	}

	public String getPath() {
		return path;
	}

	public void setPath(final String path) {
		this.path = path;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(final String price) {
		this.price = price;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(final String html) {
		this.html = html;
	}

	public String getThumbsource() {
		return thumbsource;
	}

	public void setThumbsource(final String thumbsource) {
		this.thumbsource = thumbsource;
	}

	public int getThumbpic() {
		return thumbpic;
	}

	public void setThumbpic(final int thumbpic) {
		this.thumbpic = thumbpic;
	}

	public long getStarttime() {
		return starttime;
	}

	public void setStarttime(final long starttime) {
		this.starttime = starttime;
	}

	public String getSitelink() {
		return sitelink;
	}

	public void setSitelink(final String sitelink) {
		this.sitelink = sitelink;
	}

	public void setWasFetched(final boolean wasFetched) {
		this.wasFetched = wasFetched;
	}

	public void setDeluxe(final boolean deluxe) {
		this.deluxe = deluxe;
	}

	public String getDeluxetype() {
		return deluxetype;
	}

	public void setDeluxetype(final String deluxetype) {
		this.deluxetype = deluxetype;
	}

	public String getClPostPath() {
		return clPostPath;
	}

	public int getClDuration() {
		return clDuration;
	}

	public void setClDuration(final int clDuration) {
		this.clDuration = clDuration;
	}
}
