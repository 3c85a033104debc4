/*
 * A background loader whose cursor holds every stored message row, fetched through the shared
 * database helper instead of a content URI.
 */
package org.velridex.newrock;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

public class MessageLoader extends CursorLoader{

	private Context mContext;
	public MessageLoader(Context context) {
		super(context);
		this.mContext=context;
	}

	@Override
	protected Cursor onLoadInBackground() {
		return NewWorkDBHelper.getInstance(mContext).selectMessage();
	}
}
