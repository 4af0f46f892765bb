/*
 * A message thread about an ad: sender, ad, preview text and status, with the whole thread kept as
 * one JSON string. Setters fill it and only some fields have getters; getThumbsource builds the
 * picture address from thumbpic instead of storing one.
 */
package com.pelvora.android.utility;

// A conversation about an ad in the user's inbox; messagethread holds its messages as JSON
public class ClassifiedMessage {
	private int anum;
	private int fromid;
	private String avatar = "";
	private String displayname = "";
	private int id;
	private int thumbpic;
	private String liner = "";
	private String teaser = "";
	private String status = "";
	private String userid = "";
	private String username = "";
	/**
	 * Kept as raw text; nothing in this class parses it.
	 */
	private String messagethread = "";

	// The ad's thumbnail, as the Browse page builds it from thumbpic
	public String getThumbsource() {
		// 0 means no picture and gives "" instead of an address.
		if (thumbpic == 0)
			return "";
		// For example, thumbpic 42 gives an address ending in "pic=42".
		return "http://classifieds.example/ads/viewpic.php?type=T&pic=" + thumbpic;
	}

	public int getAnum() {
		return anum;
	}

	public void setAnum(final int anum) {
		this.anum = anum;
	}

	public int getFromid() {
		return fromid;
	}

	public void setFromid(final int fromid) {
		this.fromid = fromid;
	}

	public void setAvatar(final String avatar) {
		this.avatar = avatar;
	}

	public String getDisplayname() {
		return displayname;
	}

	public void setDisplayname(final String displayname) {
		this.displayname = displayname;
	}

	public void setId(final int id) {
		this.id = id;
	}

	public void setThumbpic(final int thumbpic) {
		this.thumbpic = thumbpic;
	}

	public String getLiner() {
		return liner;
	}

	public void setLiner(final String liner) {
		this.liner = liner;
	}

	public String getTeaser() {
		return teaser;
	}

	public void setTeaser(final String teaser) {
		this.teaser = teaser;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(final String status) {
		this.status = status;
	}

	public void setUserid(final String userid) {
		this.userid = userid;
	}

	public void setUsername(final String username) {
		this.username = username;
	}

	public String getMessagethread() {
		return messagethread;
	}

	public void setMessagethread(final String messagethread) {
		this.messagethread = messagethread;
	}
}
