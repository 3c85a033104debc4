/*
 * Helpers shared by the Robolectric tests, all working on the running test application and its
 * default shared preferences. reset drops the core and the two database helper singletons so each
 * test opens them again on its own files. key and storeAccount write accounts into numbered
 * preference slots the way the setup screen does. screenText flattens the visible text under a
 * view so tests can search it.
 */
package org.velridex.newrock;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

/** Shared set-up: fresh singletons per test, accounts in the preference slots, screen text. */
public final class TestSupport {
	private TestSupport() {
	}

	/**
	 * The app keeps its core and databases in singletons, which outlive one test's files. The
	 * login screen's strict mode kills the process over a leaked cursor, which the loaders of
	 * screens left open in earlier tests can leak: tests run without it.
	 */
	public static void reset() {
		StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
		LinphoneManager.destroy();
		// Each helper is closed before its field is cleared, so the next getInstance opens a fresh
		// one on the new test's database.
		if (WorkDBHelper.mInstance != null) {
			WorkDBHelper.mInstance.close();
		}
		if (NewWorkDBHelper.mInstance != null) {
			NewWorkDBHelper.mInstance.close();
		}
		WorkDBHelper.mInstance = null;
		NewWorkDBHelper.mInstance = null;
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context());
	}

	/**
	 * Slot 0 uses the bare key and any other slot appends its number: a key string K gives K for
	 * slot 0 and K2 for slot 2.
	 */
	public static String key(int id, int slot) {
		return context().getString(id) + (slot == 0 ? "" : String.valueOf(slot));
	}

	/** Stores an account in a slot, as the setup screen leaves it. */
	public static void storeAccount(int slot, String username, String password, String domain) {
		SharedPreferences p = prefs();
		// The count becomes max(slot + 1, count): storing slot 2 when the count is 1 gives 3, and
		// storing slot 0 when it is 3 keeps 3. Slots can be filled out of order, and gaps are
		// counted.
		p.edit().putString(key(R.string.pref_username_key, slot), username)
				.putString(key(R.string.pref_passwd_key, slot), password)
				.putString(key(R.string.pref_domain_key, slot), domain)
				.putString(key(R.string.pref_pin_error_time, slot), "ok")
				.putInt(context().getString(R.string.pref_extra_accounts),
						Math.max(slot + 1, p.getInt(context().getString(R.string.pref_extra_accounts), 0)))
				.commit();
	}

	/** The texts of the visible text views under a view, one per line. */
	public static String screenText(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		// GONE and INVISIBLE views are both skipped, together with everything under them.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and edit fields are TextViews too, so their text counts; empty texts are skipped
		// so no blank lines appear.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		// Depth-first, each parent before its children, so the lines follow the layout order.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}
}
