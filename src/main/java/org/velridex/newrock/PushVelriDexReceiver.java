/*
 * Handles push broadcasts by reading an action code from the intent extras. For payload messages
 * it picks a branch by the method name that DordeRix extracts. New orders are stored and announced
 * with a notification, cancellations update the stored order in two databases, and contact
 * messages either refresh registrations or are saved and shown in a floating window. The client id
 * action is only logged.
 */
package org.velridex.newrock;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import dordeRix.DordeRix;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class PushVelriDexReceiver extends BroadcastReceiver {

	NewWorkDBHelper helper;
	AlarmManager manager;
	/**
	 * Reassigned by each payload, so these fields hold only the most recent order or message.
	 */
	NewWorkOrderList list = new NewWorkOrderList();
	MessageList messageData = new MessageList();
	SharedPreferences mPrefs;

	@Override
	public void onReceive(Context context, Intent intent) {
		
		mPrefs=PreferenceManager.getDefaultSharedPreferences(context);
		helper = NewWorkDBHelper.getInstance(context);
		Bundle bundle = intent.getExtras();
		String taskid, messageid, cid;
		byte[] payload;
		// Action 10001 carries a data payload and 10002 a client id; other codes are ignored.
		switch (bundle.getInt("action")) {
		// 收到推送的透传数据
		case 10001:

			taskid = bundle.getString("taskid");
			messageid = bundle.getString("messageid");
			Log.i("taskid:", taskid);
			Log.i("messageid:", messageid);
			payload = bundle.getByteArray("payload");

			if (payload != null) {
				// Decoded with the platform default charset.
				String data = new String(payload);
				Log.i("velridex payload:", data);
				String method = DordeRix.getMethod(data);
				if (method != null) {
					if (method.equals("sendorder")) {
						list = DordeRix.completeData(data);
						// The notification receives the id of the order just inserted.
						helper.insert(list);
						LinphoneActivity.sendNotification(context, list.getId());
					} else if (method.equals("contact")) {
						Log.i("velridex mdthod:contact!", data);
						messageData = DordeRix.getMessage(data);
						if (messageData.getOther().equals("Ext")) {
							LinphoneManager.getLc().refreshRegisters();
							Log.i("velridex refreshRegisters", "velridex receiver push data refreshRegisters");
						}
						else if(messageData.getOther().equals("Mobile"))
						{
							String name = DordeRix.readContactName(context, messageData.getVisitor());
							helper.insertMessage(messageData);
							
							// commit writes the reminder flag synchronously, before the window is
							// shown.
							mPrefs.edit().putBoolean("messageRemind", true).commit();
							String messageNumber = messageData.getVisitor();
							// An empty or A0 mode shows the contact name when it has more than one
							// character, and otherwise the raw number. Any other mode masks the
							// number to its first three characters, so "13812345678" shows as
							// "138********".
							if (messageData.getMode().isEmpty()|| messageData.getMode().equals("A0")) {
								if (name.length() > 1) {
									showMessageWindow(context, name);
								} else {
									showMessageWindow(context, messageData.getVisitor());
								}
							} else {
								try {
									messageNumber = messageNumber.substring(0, 3);
								} catch (NumberFormatException e) {
									e.printStackTrace();
								}
								showMessageWindow(context, messageNumber + "********");

							}
						}	
					}else if(method.equals("cancelorder"))
					{
						try {
							// The data field holds JSON text rather than an object, so it is
							// parsed a second time.
							JSONObject order = new JSONObject(new JSONObject(data).getString("data"));
							String id = order.getString("id");
							String reason = order.getString("reason");
							Log.i("ιι--->", "id:" + id + "reason:"
									+ reason);
							// Sets the reason and status "6" here, then passes the same id, "6"
							// and reason to WorkDBHelper under the orderid, status and reason
							// column names.
							helper.setReason(id, reason);
							WorkDBHelper.getInstance(context).update(WorkDBHelper.TABLE_NAME,
									new String[] { "orderid", "status", "reason" }, new String[] { id, "6", reason });
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}

			break;
		// 获取到clientid
		case 10002:

			cid = bundle.getString("clientid");
			Log.i("VelriDex CID:", cid + "");
			break;
		default:
			break;
		}
	}

	/**
	 * Pulls every order field from the nested JSON and only logs them. A missing key throws, and
	 * the exception is logged.
	 */
	private void insertData(String data) {
		try {
			JSONObject payload = new JSONObject(data);
			String sendDate = payload.getString("timestamp");
			JSONObject order = new JSONObject(payload.getString("data"));
			String id = order.getString("id");
			String sext = order.getString("sext");
			String content = order.getString("content");
			String name = order.getString("name");
			String tel = order.getString("tel");
			String addr = order.getString("addr");
			String company = order.getString("company");
			String alarmtime = order.getString("alarmtime");
			boolean cardFlag = order.getBoolean("cardflag");

			Log.i("ιι--->", "id:" + id + "sext:" + sext + "content:" + content
					+ "name:" + name + "tel:" + tel + "addr:" + addr
					+ "company:" + company + "alarmtime:" + alarmtime
					+ "sendtime:" + sendDate);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void updateData(String data) {
		try {
			JSONObject order = new JSONObject(new JSONObject(data).getString("data"));
			String id = order.getString("id");
			String reason = order.getString("reason");
			Log.i("ιι--->", "id:" + id + "reason:" + reason);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm" in the default time zone into epoch milliseconds. Text that cannot
	 * be parsed gives 0.
	 */
	private static long parseTime(String time) {
		long times = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date date;
		try {
			date = sdf.parse(time);
			times = date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return times;
	}

	/**
	 * Shows the number in a dialog using the same layout as the floating window, without the
	 * caller ID suffix.
	 */
	private void showMessage(Context context, final String number) {
		AlertDialog.Builder alert= new AlertDialog.Builder(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.show_message_activity, null);
		TextView showNumber = view.findViewById(R.id.show_message_number);
		showNumber.setText(number);
		alert.setView(view);
		alert.show();
		
	}
	private void showMessageWindow(Context mContext, String number) {
		//1、WindowManager对象
		final Context context = mContext.getApplicationContext();
		final WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		//2、窗口的属性
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		// 设置窗口类型为系统提示窗口
		params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		// 设置图片格式，效果为背景透明
		params.format = PixelFormat.TRANSLUCENT;
		params.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;

		// 设置悬浮窗口开始尺寸
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// 悬浮窗显示在顶部居中
		params.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;

		// 得到容器，通过这个inflater来获得悬浮窗控件
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 获取浮动窗口视图所在布局
		final View view = inflater.inflate(R.layout.show_message_activity,
		null);
		//显示号码
		TextView numberText=view.findViewById(R.id.show_message_number);
		// The shown text is the name or number followed by the CallerID string.
		numberText.setText(number+"  "+context.getString(R.string.CallerID));
		// 添加悬浮窗
		windowManager.addView(view, params);
		View messageView= view.findViewById(R.id.show_message_view);
		// A tap on the inner view removes the whole floating window. Otherwise the window stays
		// until the back key is pressed.
		messageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				windowManager.removeView(view);
			}
		});
		
		// Returns true only for the back key, so other keys keep their normal handling.
		view.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled=false;
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					windowManager.removeView(view);
					handled=true;
					break;

				default:
					handled=false;
					break;
				}
				return handled;
			}
		});
	}
}
