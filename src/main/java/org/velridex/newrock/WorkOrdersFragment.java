/*
 * Lists stored work orders and opens one in detail when tapped. Loader 0 uses WorkDBCursorLoader
 * to read every row; onLoadFinished turns rows into WorkOrderList objects in workListData, last
 * cursor row first, and installs a new adapter that reads that list directly. onResume restarts
 * the loader and empties the list, so each load rebuilds it rather than appending to old rows. Row
 * clicks and adapter positions index the same list.
 */
package org.velridex.newrock;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class WorkOrdersFragment extends Fragment implements View.OnClickListener,AdapterView.OnItemClickListener,View.OnTouchListener,LoaderManager.LoaderCallbacks<Cursor>{
	private ListView orderList;
    private LayoutInflater mInflater;
    public Context context; 
    private List<WorkOrderList> workListData;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;	
		context = getActivity();
		View view = inflater.inflate(R.layout.workorders, container, false);
		orderList = view.findViewById(R.id.worklist);
		orderList.setOnItemClickListener(this);
		orderList.setOnTouchListener(this);
		// Id 0 matches the restartLoader call in onResume, which replaces this loader's data.
		getLoaderManager().initLoader(0, null, this);
	
		workListData = new ArrayList<WorkOrderList>();
		return view;
	}
	
	@Override
	public void onClick(View v) {
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The clear runs now, while reloaded rows arrive in a later onLoadFinished on the main
		// thread, so the list is empty when they are added.
		getLoaderManager().restartLoader(0, null, this);
		workListData.clear();
	}
	
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// position indexes workListData directly, matching getItem in the adapter.
		WorkOrderList workdata = workListData.get(position);	
		LinphoneActivity.instance().displayOrderDetail(workdata);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new WorkDBCursorLoader(context);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		
		int i = 0;
		if(cursor!=null&&cursor.getCount()>0)
            cursor.moveToLast();						
            if (cursor != null) {
				// Walks from the last position down to 0, reversing the cursor order: rows at 0,
				// 1, 2 are added as 2, 1, 0. An empty cursor adds nothing.
				for (i=cursor.getCount()-1;i>=0;i--) {
				cursor.moveToPosition(i);
	            WorkOrderList order = new WorkOrderList(); 
	            // Column indexes follow WorkDBHelper's CREATE order: 1 orderid, 2 sext, through 12
	            // reason.
	            order.setSext(cursor.getString(2));
	            order.setRext(cursor.getString(3));
	            order.setMessage(cursor.getString(4));
	            order.setOrderid(cursor.getString(1));
	            order.setName(cursor.getString(5));
	            order.setTel(cursor.getString(6));
	            order.setAddr(cursor.getString(7));
	            order.setCompany(cursor.getString(8));
	            order.setStatus(cursor.getString(9));
	            order.setHost(cursor.getString(10));
	            order.setTime(cursor.getString(11));
	            order.setReason(cursor.getString(12));         
	            workListData.add(order);  
            }
         }	               		
	    // A fresh adapter per load; its constructor stores nothing, and it reads workListData on
	    // each call.
	    orderList.setAdapter(new OrderListAdapter(getActivity().getApplicationContext()));	   
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Log.e("Night","-------onLoadderReset---------");
		
	}

	class OrderListAdapter extends BaseAdapter {		
		
		OrderListAdapter(Context aContext)
		{		
		}
		
		public int getCount() {
			return  workListData.size();
		}

		public Object getItem(int position) {
			return  workListData.get(position);
		}

		/**
		 * The row position doubles as the item id.
		 */
		public long getItemId(int position) {
			return position;
		}

		public Object getChild(int groupPosition, int childPosition) {
			return  workListData.get(groupPosition);
		}
		
		private String timestampToHumanDate(Calendar cal) {
			if (isToday(cal)) {
				// Today is shown as a word instead of a date
				return getString(R.string.today);
			} else {
				// The pattern comes from a string resource, so each locale may format differently.
				SimpleDateFormat dateFormat = new SimpleDateFormat(getResources().getString(R.string.history_date_format));
				return dateFormat.format(cal.getTime());
			}
		}
				
		private String timestampToHumanTime(Calendar cal) {
			// Minutes are not zero-padded: 9 hours 5 minutes gives "9:5".
			return cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE);
		}
		
		private boolean isSameDay(Calendar cal1, Calendar cal2) {
			// A null on either side counts as a different day.
			if (cal1 == null || cal2 == null) {
				return false;
			}
			
			// Equal only when era, year and day of year all match; the same day of year in
			// different years does not count.
			return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
			cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
			cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
		}
		
		private boolean isToday(Calendar cal)  {
			return isSameDay(cal, Calendar.getInstance());
		}
		
		public class ViewHolder {			
			public TextView fromId;
			public TextView orderinfo;
			public TextView orderdate;
			public TextView infostatus;
			public ImageView detail;
		}
		
		/**
		 * Reuses the ViewHolder tagged on a recycled row, inflating order_cell and finding its
		 * views only when no row is offered.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			final WorkOrderList workData;
	        ViewHolder holder;
			if (convertView == null) {				
				convertView = mInflater.inflate(R.layout.order_cell, parent, false);
				holder = new ViewHolder();				
				holder.fromId = convertView.findViewById(R.id.fromId); 
				holder.orderinfo = convertView.findViewById(R.id.orderinfo);
				holder.orderdate = convertView.findViewById(R.id.orderdate);
				holder.infostatus = convertView.findViewById(R.id.infostatus);
				holder.detail = convertView.findViewById(R.id.detail);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			workData = (WorkOrderList) getItem(position);					
			
			// sext shows as the sender, followed by the message and time text.
			holder.fromId.setText(workData.getSext());
			
			holder.orderinfo.setText(workData.getMessage());
			holder.orderdate.setText(workData.getTime());
			// "0" shows as waiting in red, "1" or "7" as accepted, and "6" as cancelled, both in the
			// row's usual colour. Other codes leave the text and colour the reused row already had.
			if("0".equals(workData.getStatus())){
				holder.infostatus.setText(getString(R.string.waiting_accept));
				holder.infostatus.setTextColor(Color.RED);
			}
			else if("1".equals(workData.getStatus())||"7".equals(workData.getStatus())){			
				holder.infostatus.setText(getString(R.string.accepted));				
				holder.infostatus.setTextColor(holder.orderinfo.getTextColors());
			}
			else if("6".equals(workData.getStatus())){
				holder.infostatus.setText(getString(R.string.cancelled));
				holder.infostatus.setTextColor(holder.orderinfo.getTextColors());
			}
			return convertView;
		}	
	}
}
