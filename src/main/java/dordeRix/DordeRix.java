/*
 * Static helpers for an Android VoIP work-order client: they identify the device, keep a
 * per-device CSV action log that is handed to UpDataService for upload, and turn JSON push
 * payloads into NewWorkOrderList and MessageList objects. The log's file name comes from getImei
 * on every access, so writeFile and firstRecordNotToday reach one file only while that identifier
 * stays the same. Before appending, writeFile sends the file first when it is at least 10 KB or
 * when its first record is not dated today. Records are expected to begin with formatDate output,
 * whose date prefix firstRecordNotToday compares with formatToday.
 */
package dordeRix;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.velridex.newrock.LinphoneManager;
import org.velridex.newrock.MessageList;
import org.velridex.newrock.NewWorkOrderList;
import org.velridex.newrock.R;

public class DordeRix {


	/**获取手机唯一标示符
	 */
	public static String getImei(Context cxt) {  
	    // The result becomes the CSV file name in writeFile and firstRecordNotToday, so both rely
	    // on it returning the same value across calls.
	    TelephonyManager telephonyManager = (TelephonyManager) cxt.getSystemService(Context.TELEPHONY_SERVICE); 
	    String imei = telephonyManager.getDeviceId(); 
	    if(imei == null){//如果是平板之类没有电话功能的机器取wifi的mac地址
	    	WifiManager wifiManager = (WifiManager) cxt.getSystemService(Context.WIFI_SERVICE); 
	        WifiInfo wifiInfo = wifiManager.getConnectionInfo();  
	        imei  = wifiInfo.getMacAddress();
	    }
	    return imei; 
	}  
	
	//获取版本信息
	public static String getVersion(Context context) {  
	    // Stays "" when the package lookup fails, so callers get an empty string rather than null.
	    String version = "";  
	    try {  
	        // Looks up a fixed package name rather than the context's own package, so the result
	        // is that package's versionName.
	        PackageInfo pi = context.getPackageManager().getPackageInfo("org.velridex.newrock", 0);  
	        version = pi.versionName;  
	    } catch (PackageManager.NameNotFoundException e) {  
	        e.printStackTrace();
	    }  
	    return version;  
	} 
	/**
	 * 将内容追加到以设备标识命名的csv文件，文件过大或首条记录不是今天时先上传
	 */
	public static void writeFile(Context context,StringBuilder sb) {	
        File file = new File(context.getFilesDir(), getImei(context) + ".csv");
        if(file.exists() && file.isFile()){
        	// Size is in bytes; dividing by 1024.00 gives KB as a double, so 10240 bytes gives
        	// 10.0 and triggers an upload, while 10239 gives about 9.999 and falls through to the
        	// date check.
        	long msize = file.length();
        	if (msize/1024.00 >= 10) {
				//上传函数
				UpDataService.sendFile(context);
				Log.i("喂喂****","上传数据服务....");
			}else if (firstRecordNotToday(context)) {
				Log.i("喂喂***", "最小文件上传...");
				UpDataService.sendFile(context);
			}
        }
        // Checked again after any upload, so the "Date,Account,Action" header is written only when
        // no file is present at this point, in GB2312 like the records that follow.
        if (!file.exists()) {
            try {  
                
                StringBuilder etc =new StringBuilder();
                etc.append("Date,").append("Account,").append("Action").append("\n");
                FileOutputStream fout = new FileOutputStream(file);  
                byte[] bytes = etc.toString().getBytes("GB2312"); 
                fout.write(bytes);  
                fout.flush();  
                fout.close();  
            } catch (Exception e) {  
            }  
        }
        try {  
            // MODE_APPEND opens the same file under getFilesDir and adds sb after the existing
            // content, creating the file if it is absent.
            FileOutputStream fout = context.openFileOutput(getImei(context) + ".csv", Context.MODE_APPEND);
            byte[] bytes = sb.toString().getBytes("GB2312");
            fout.write(bytes);  
            fout.flush(); 
            fout.close();      
        }catch(FileNotFoundException e){  
            e.printStackTrace(); 
            Toast.makeText(context
					.getApplicationContext(), R.string.notfind, Toast.LENGTH_SHORT).show(); 
        }catch (IOException e) {  
        	e.printStackTrace(); 
        	Toast.makeText(context
					.getApplicationContext(), R.string.failed, Toast.LENGTH_SHORT).show(); 
        }
    }

	 //格式化日期
	 public static String formatDate(long time){ 
		 // The first ten characters have the same layout as formatToday, which lets firstRecordNotToday
		 // compare a record's day with today.
		 SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd HH:mm:ss"); 
		 Date date = new Date(time); 
		 return dateFormat.format(date);   
	 } 
	//返回当前帐号，没有则返回提示文字
	 public static String userState(){
		 // A null default proxy config yields the placeholder text instead of an identity.
		 if (LinphoneManager.getLc().getDefaultProxyConfig() != null){
			 return LinphoneManager.getLc().getDefaultProxyConfig().getIdentity();
		 }else {
			return "用户帐号为空";
		 }
	 }
	 //当天日期
	 public static String formatToday(){ 
		 SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd"); 
		 Date date = new Date(); 
		 return dateFormat.format(date);   
	 } 
	//首条记录的日期不是今天时返回true
	private static boolean firstRecordNotToday(Context context){
		
	        try {  
	        	String Res="";  
	        	 File file = new File(context.getFilesDir(), getImei(context) + ".csv");
	             FileInputStream fin = new FileInputStream(file);  
	             InputStreamReader read = new InputStreamReader(fin);
	             BufferedReader bufreader = new BufferedReader(read);
	             String line="";
	             int rows=0;
	            // Every line after the first, the header, is joined with newlines into Res, so its
	            // first ten characters are the date part of the oldest record, laid out as
	            // "yyyy_MM_dd" by formatDate.
	            while((line = bufreader.readLine()) != null)  {
	            	rows++;
	            	if (rows!=1) {
	            		Res += line + "\n";
					}
	            }
				read.close();
				// A file with only the header row has no record to date, so nothing is uploaded.
				if (Res.length() < 10)
					return false;
				String date = Res.substring(0, 10);
				// Any day other than today, earlier or later, returns true.
				if (date.equals(formatToday()))
					return false;
				else
					return true;
	        }catch(FileNotFoundException e){
	              	Toast.makeText(context, "文件读取失败...", Toast.LENGTH_SHORT).show();
	              	e.printStackTrace();
	        }catch (IOException e) {	
	        	e.printStackTrace();
	        }
			// Reached only after a read failure, so an unreadable file counts as not today and
			// makes writeFile upload.
			return true;
	}

	/** The "method" of a push payload, or null when the payload is not such JSON. */
	public static String getMethod(String data) {
		try {
			// A payload that is not JSON, or has no "method" key, raises JSONException and yields
			// null.
			return new JSONObject(data).getString("method");
		} catch (JSONException e) {
			return null;
		}
	}

	/** A "sendorder" payload's order: the data object's fields, sent at the payload's timestamp. */
	public static NewWorkOrderList completeData(String data) {
		NewWorkOrderList order = new NewWorkOrderList();
		try {
			JSONObject payload = new JSONObject(data);
			// The "data" value is parsed again as its own JSON object.
			JSONObject orderData = new JSONObject(payload.getString("data"));
			order.setSendDate(payload.getString("timestamp"));
			// Setters run in order; the first missing required key throws, leaving later fields
			// unset, and the partly filled order is still returned. Only "domain" is optional,
			// defaulting to "", and cardflag is stored as "true" or "false".
			order.setId(orderData.getString("id"));
			order.setSext(orderData.getString("sext"));
			order.setContent(orderData.getString("content"));
			order.setName(orderData.getString("name"));
			order.setTel(orderData.getString("tel"));
			order.setAddr(orderData.getString("addr"));
			order.setCompany(orderData.getString("company"));
			order.setAlarmTime(orderData.getString("alarmtime"));
			order.setCardFlag(String.valueOf(orderData.getBoolean("cardflag")));
			order.setDomain(orderData.optString("domain", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return order;
	}

	/** A "contact" payload's message: visitor, mode, content, path and other, at the payload's timestamp. */
	public static MessageList getMessage(String data) {
		MessageList message = new MessageList();
		try {
			// Every field uses optString with a "" default, so only an unparsable payload or an
			// absent or unparsable "data" ends early, returning a message with no fields set.
			JSONObject payload = new JSONObject(data);
			JSONObject messageData = new JSONObject(payload.getString("data"));
			message.setTimestamp(payload.optString("timestamp", ""));
			message.setVisitor(messageData.optString("visitor", ""));
			message.setMode(messageData.optString("mode", ""));
			message.setContent(messageData.optString("content", ""));
			message.setPath(messageData.optString("path", ""));
			message.setOther(messageData.optString("other", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return message;
	}

	/** The name of the phone contact with this number, or "". */
	public static String readContactName(Context context, String number) {
		String name = "";
		// Uri.encode keeps characters such as "+" or "#" in the number from breaking the lookup
		// path; only the first match's DISPLAY_NAME is read.
		android.database.Cursor c = context.getContentResolver().query(
				android.net.Uri.withAppendedPath(android.provider.ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
						android.net.Uri.encode(number)),
				new String[] { android.provider.ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				name = c.getString(0);
			}
			// The cursor is closed whether or not a row matched; a null cursor leaves the name "".
			c.close();
		}
		return name;
	}

	/** Uploads a feedback text to the upload server, as feedback-<date>.txt; false when it fails. */
	public static boolean uploadFeedback(Context context, StringBuilder sb) {
		try {
			// The name carries milliseconds since the epoch, not a formatted date, and the text is
			// UTF-8 unlike the GB2312 CSV log; an IOException from encoding or upload becomes
			// false.
			return UpDataService.upload(context, "feedback-" + System.currentTimeMillis() + ".txt",
					sb.toString().getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
