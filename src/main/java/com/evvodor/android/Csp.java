package com.evvodor.android;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

// A board: its csp number, master, name and the Craigslist site it shows beside its own ads
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class Csp {
	private int csp;
	private int master;
	private String name;
	private String clBaseUrl;

	public int getCsp() {
		return csp;
	}

	public int getMaster() {
		return master;
	}

	public String getName() {
		return name;
	}

	public String getClBaseUrl() {
		return clBaseUrl;
	}
}
