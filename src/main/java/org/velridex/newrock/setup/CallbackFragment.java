/*
 * Shows stored callback records in a swipeable list and lets the user call or delete them.
 * onCreateView configures the SwipeListView and starts loader 0. In onLoadFinished, the
 * CallbackRecordsLoader cursor is copied row by row into callBackRecordsList and a fresh adapter
 * is bound over it. The adapter shows each record's contact name, looked up through the contacts
 * provider, and masks the number when its flag is "true". A front-view tap places a call through
 * the activity returned by instance(). The delete button removes the record, restarts the loader
 * under id 1 and empties the list so the new cursor's rows refill it.
 */
package org.velridex.newrock.setup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.velridex.newrock.CallBackRecords;
import org.velridex.newrock.CallbackRecordsLoader;
import org.velridex.newrock.FragmentsAvailable;
import org.velridex.newrock.LinphoneActivity;
import org.velridex.newrock.R;

public class CallbackFragment extends Fragment implements View.OnClickListener,
		LoaderManager.LoaderCallbacks<Cursor> {
	private SwipeListView callbackList;
	private ImageView back;
	/**
	 * Records in display order, shared by the adapter and the swipe listener. List positions index
	 * straight into it, so adapter position and listener position name the same record.
	 */
	private List<CallBackRecords> callBackRecordsList;
	/**
	 * Screen width in pixels, used by reload() to size the left swipe offset.
	 */
	private int deviceWidth;

	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.callbackrecords, container, false);
		back = view.findViewById(R.id.callbackrecords);
		back.setOnClickListener(this);
		callbackList = view.findViewById(R.id.calbackrecordsList);
		callbackList.setSwipeListViewListener(new CallBackRecordsListener());
		deviceWidth = getDeviceWidth();
		// Must follow the deviceWidth assignment, because reload() derives the left offset from
		// it.
		reload();
		//初始化加载器
		getLoaderManager().initLoader(0, null, this);
		//存放需要显示的数据
		callBackRecordsList = new ArrayList<CallBackRecords>();
		this.registerForContextMenu(callbackList);
		return view;
	}

	@Override
	public void onClick(View v) {
		// Any click on the back control switches to the HISTORY fragment; no view id is checked.
		LinphoneActivity.instance().changeCurrentFragment(FragmentsAvailable.HISTORY,null);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CallbackRecordsLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		//获取数据库容器，放置所有回拨记录
		if(data != null && data.getCount() > 0){
			// Rows are read from the cursor's last row to its first, so the list holds them in
			// reverse: with three rows, cursor positions 2, 1, 0 become list entries 0, 1, 2.
			data.moveToLast();
		for(int i = data.getCount() - 1 ; i >= 0 ; i --){
			data.moveToPosition(i);
			// Columns are looked up by name on every row. The integer id is kept as a string
			// through concatenation, so 42 becomes "42".
			Integer id = data.getInt(data.getColumnIndex("id"));
			String name = data.getString(data.getColumnIndex("name"));
			String number = data.getString(data.getColumnIndex("number"));
			String date = data.getString(data.getColumnIndex("date"));
			String other = data.getString(data.getColumnIndex("other"));
			String flag = data.getString(data.getColumnIndex("numberFlag"));
			CallBackRecords records = new CallBackRecords();
			records.setId(id+"");
			records.setDate(date);
			records.setName(name);
			records.setNumber(number);
			records.setOther(other);
			records.setNumberFlag(flag);
			callBackRecordsList.add(records);
			}	
		}
		//获取控件，绑定数据并显示
		callbackList.setAdapter(new CallBackRecordsAdapter());
	}

	private void reload() {
		//设置滑动模式
		callbackList.setSwipeMode(3);
		//设置左右滑动的动作
		callbackList.setSwipeActionLeft(0);
		callbackList.setSwipeActionRight(3);
		//设置偏移量，即显示出多少的背景图
		callbackList.setOffsetLeft(deviceWidth * 3 / 4);
		//设置动画持续时间
		callbackList.setAnimationTime(0);
		callbackList.setSwipeOpenOnLongPress(false);
	}

	@Override                     
	public void onLoaderReset(Loader<Cursor> arg0) {
	}
	private int getDeviceWidth(){
		return getResources().getDisplayMetrics().widthPixels;
	}
	
	/**
	 * Adapter over callBackRecordsList; item ids are simply positions.
	 */
	class CallBackRecordsAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return callBackRecordsList.size();
		}

		@Override
		public Object getItem(int position) {
			return callBackRecordsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder viewHolder;
			final CallBackRecords records;
			// Views are inflated once and cached in a ViewHolder tag. The number colour and
			// underline are set only at inflation, since recycled rows keep them.
			if(convertView == null){
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.callbackrecords_item, null);
				viewHolder = new ViewHolder();
				viewHolder.dateText = convertView.findViewById(R.id.date_callback);
				viewHolder.nameText = convertView.findViewById(R.id.name_callback);
				viewHolder.numberText = convertView.findViewById(R.id.number_callback);
				viewHolder.numberText.setTextColor(getResources().getColor(R.color.call_number));
				viewHolder.numberText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
				viewHolder.deleteBtn = convertView.findViewById(R.id.callbackrecords_delete);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			records = (CallBackRecords) getItem(position);
			viewHolder.dateText.setText(records.getDate());
			// The contact name is queried from the contacts provider on every bind of a row.
			viewHolder.nameText.setText(getContactName(getActivity(), records.getNumber()));
			// The number is masked only when the flag is exactly "true"; a null or any other flag
			// shows the full number. For example, "13812345678" is shown as "138********".
			if(records.getNumberFlag() != null){
				if(records.getNumberFlag().equals("true")){
					String number = records.getNumber();
					try {
						// Numbers shorter than three characters are masked whole. A null number
						// throws, and the exception is only logged.
						String str = number.substring(0, Math.min(3, number.length()));
						viewHolder.numberText.setText(str + "********");
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else  {viewHolder.numberText.setText(records.getNumber());}
			} else {
				viewHolder.numberText.setText(records.getNumber());
			}
			//给删除滑动按钮添加事件，并绑定
			viewHolder.deleteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deletes the stored record, then restarts the loader so a fresh cursor
					// arrives. The list is cleared so those rows replace the old ones instead of
					// being appended. The notify empties the view meanwhile, and any swiped-open
					// row is closed.
					LinphoneActivity.instance().deleteCallbackRecords(records.getId());
					getLoaderManager().restartLoader(1, null, CallbackFragment.this);
					callBackRecordsList.clear();
					notifyDataSetChanged();
					callbackList.closeOpenedItems();
				}
			});
			return convertView;
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	private String getDate(){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return formatter.format(new Date(System.currentTimeMillis()));
	}
	
	public class ViewHolder {
		TextView dateText;
		TextView numberText;
		TextView nameText;
		Button deleteBtn;
	}
	/**
	 * Returns "" without querying for numbers shorter than four characters. Otherwise it returns
	 * the display_name of the first match from the phone filter URI, or "" when there is no match
	 * or the query throws. The cursor is closed in finally.
	 */
	private String getContactName(Context context,String phoneNumber){
		String name = "";
		if (phoneNumber.length()<4) {
			return name;
		}
		// The number is appended to the filter path as it is.
		Uri contentUri = Uri.parse("content://com.android.contacts/data/phones/filter/"+ phoneNumber);
		String[] PHONES_PROJECTION = new String[] {"display_name"};
		Cursor mCursor = context.getContentResolver().query(contentUri, PHONES_PROJECTION, null, null,null);
		try {
			if(mCursor.moveToFirst()){
				name = mCursor.getString(0);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(mCursor!=null)
				mCursor.close();
		}
		return name;
	}
	
	class CallBackRecordsListener extends BaseSwipeListViewListener{
		@Override
		public void onClickFrontView(int position) {
			CallBackRecords records = callBackRecordsList.get(position);
			if(records.getNumberFlag() != null){
				if(records.getNumberFlag().equals("true")){
					LinphoneActivity.instance().wayToCall(records.getNumber(),"true");
				} else{
					LinphoneActivity.instance().wayToCall(records.getNumber(),"false");
				}
			} else {
				LinphoneActivity.instance().wayToCall(records.getNumber(),"false");
			}
			
			super.onClickFrontView(position);
		}

		@Override
		public void onDismiss(int[] reverseSortedPositions) {
			super.onDismiss(reverseSortedPositions);
		}

		@Override
		public void onClickBackView(int position) {
			// A tap on the back view binds a new adapter over the same list and notifies it, which
			// redraws every row.
			CallBackRecordsAdapter adapter = new CallBackRecordsAdapter();
			callbackList.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			super.onClickBackView(position);
		}
		
	}
}
