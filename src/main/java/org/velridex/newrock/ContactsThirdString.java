/*
 * Pairs an action's label with a type string. showInfo reads the SD-card path from the running
 * main screen.
 */
package org.velridex.newrock;

import android.widget.Toast;

/** One row of the contacts screen's extra actions, such as the export. */
public class ContactsThirdString {
	private final String name;
	private final String type;

	public ContactsThirdString(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	/** Tells where the export goes. */
	public void showInfo() {
		LinphoneActivity activity = LinphoneActivity.instance();
		// The path is the same one writeContact writes to.
		Toast.makeText(activity, name + ": " + activity.getSDPath() + "/Android.csv", Toast.LENGTH_LONG).show();
	}
}
