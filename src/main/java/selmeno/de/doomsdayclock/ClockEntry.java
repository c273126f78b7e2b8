/*
 * Holds one clock setting (id, year, hour, minute, second, description) with no setters; its
 * natural order puts the newest year first.
 */
package selmeno.de.doomsdayclock;

public class ClockEntry implements Comparable<ClockEntry> {

	private int mID;
	private int mYear;
	private int mHour;
	private int mMinute;
	private int mSecond;
	private String mDescription;

	ClockEntry(int id, int year, int hour, int minute, int second, String description) {
		mID = id;
		mYear = year;
		mHour = hour;
		mMinute = minute;
		mSecond = second;
		mDescription = description;
	}

	public int getID() {
		return mID;
	}

	public int getYear() {
		return mYear;
	}

	public int getHour() { return mHour; }

	public int getMinute() {
		return mMinute;
	}

	public int getSecond() {
		return mSecond;
	}

	public String getDescription() {
		return mDescription;
	}

	// Newest year first
	@Override
	public int compareTo(ClockEntry another) {
		// Swapping the arguments gives descending order: 2018 against 1991 sorts 2018 first, and
		// equal years compare as 0.
		return Integer.compare(another.mYear, this.mYear);
	}
}
