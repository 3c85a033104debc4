/*
 * A plain holder for one callback record. Every field is a String with no checks, so callers must
 * parse id and date and compare numberFlag as text.
 */
package org.velridex.newrock;

/** One callback record of NewWorkDBHelper's callbackrecords table; numberFlag "true" hides the number. */
public class CallBackRecords {
	private String id;
	private String name;
	private String number;
	private String date;
	private String other;
	/**
	 * Kept as text; only the string "true" hides the number.
	 */
	private String numberFlag;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getOther() {
		return other;
	}

	public void setOther(String other) {
		this.other = other;
	}

	public String getNumberFlag() {
		return numberFlag;
	}

	public void setNumberFlag(String numberFlag) {
		this.numberFlag = numberFlag;
	}
}
