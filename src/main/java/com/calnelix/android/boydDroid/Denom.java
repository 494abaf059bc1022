package com.calnelix.android.boydDroid;

/** Convenience class to store the numeric denominations **/
class Denom implements Comparable<Denom>{
	private final String name;
	private final String val;
	/**
	 * Equality, hash and ordering go by the numeric value of name; val is only what gets
	 * displayed. So "0.25" and ".25" are equal, and name must parse as a float.
	 */
	public Denom(String name, String val) {
		this.name = name;
		this.val = val;
	}
	public String name() {
		return name;
	}
	public String val() {
		return val;
	}
	public boolean equals(Object o) {
		if (!(o instanceof Denom)) {
			return false;
		}
		Denom n = (Denom)o;
		return Float.valueOf(name).equals(Float.valueOf(n.name()));
	}
	public int hashCode() {
		return Float.valueOf(name).hashCode();
	}
	public int compareTo(Denom n) {
		return Float.valueOf(name).compareTo(Float.valueOf(n.name()));
	}
	public String toString() {
		return val();
	}
}
