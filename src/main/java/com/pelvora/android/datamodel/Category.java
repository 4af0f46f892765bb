/*
 * A board category with its place in the tree (path, level), its posting settings and three public
 * flags of list view state. getCmd parses the cmd string on each call, e.g. cmd "ACPath=001&x=2"
 * gives "001" for ACPath and "2" for x.
 */
package com.pelvora.android.datamodel;

// A category of a board; cmd holds its settings as key=value pairs joined by &
public class Category {
	private String name;
	private String path;
	private String cmd;
	private int master;
	private int csp;
	private double cost;
	private int canpost;
	private int level;

	/**
	 * View state rather than server data: whether the row shows, whether its children show, and
	 * whether it has any.
	 */
	public boolean isVisible = true;
	public boolean isExpanded = false;
	public boolean hasChildren = false;

	// The value of a key of the cmd string, null when absent
	public String getCmd(final String key) {
		if (cmd == null)
			return null;
		// A pair without "=" or starting with "=" is skipped; the first match wins for a repeated
		// key, and a value may be empty or hold further "=" signs.
		for (final String pair : cmd.split("&")) {
			final int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(key))
				return pair.substring(eq + 1);
		}
		return null;
	}

	public String getACPath() {
		return getCmd("ACPath");
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(final String path) {
		this.path = path;
	}

	public void setCmd(final String cmd) {
		this.cmd = cmd;
	}

	public int getMaster() {
		return master;
	}

	public void setMaster(final int master) {
		this.master = master;
	}

	public void setCsp(final int csp) {
		this.csp = csp;
	}

	public double getCost() {
		return cost;
	}

	public void setCost(final double cost) {
		this.cost = cost;
	}

	public int getCanpost() {
		return canpost;
	}

	public void setCanpost(final int canpost) {
		this.canpost = canpost;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(final int level) {
		this.level = level;
	}
}
