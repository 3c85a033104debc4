/*
 * CursorLoader whose background load returns a cursor over all rows of the work-order table, taken
 * from the shared WorkDBHelper for the stored context.
 */
package org.velridex.newrock;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

public class WorkDBCursorLoader extends CursorLoader{
	private Context mContext;
	
	 @SuppressWarnings("unused")
	public WorkDBCursorLoader(Context context) {
			super(context);
			mContext = context;		
		}
	 
	 @Override
	 protected Cursor onLoadInBackground() {
		 return WorkDBHelper.getInstance(mContext).query();
	 }
}
