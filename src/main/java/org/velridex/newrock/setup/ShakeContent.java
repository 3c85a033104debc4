/*
 * Runs the trial-account sign-up flow. Pressing the code button with an 11-character number sends
 * a background GET that carries a 10-digit time prefix and a SHA-1 token. It also computes the
 * expected 4-digit code locally from the same timestamp using MD5. SmsReceiver copies the digits
 * of SMS messages from one fixed sender into the code field. On Verify, the typed code is compared
 * with md5Code. A match picks a random entry from shakeAccountList, saves it as a SIP account
 * through LinphoneManager, records the event and opens LinphoneActivity. The get_verification
 * click sets date and md5Code, and later Verify presses read them.
 */
package org.velridex.newrock.setup;

import Decoder.BASE64Encoder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dordeRix.DordeRix;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.linphone.core.LinphoneCoreException;
import org.velridex.newrock.LinphoneActivity;
import org.velridex.newrock.LinphoneManager;
import org.velridex.newrock.R;

public class ShakeContent extends FragmentActivity implements
		View.OnClickListener {
	private LinearLayout back;
	private SharedPreferences mPref;
	private EditText PhoneNumberEdit;
	private EditText writeVerificationEdit;
	private TextView obtainText;
	private ImageView phoneNumberImage;
	private Button getVerification;
	private Button VerifyBtn;
	private TextView timerText;
	private timeCount time;
	/**
	 * Static and overwritten on every code request, so both hashes and the request URL always come
	 * from the latest press.
	 */
	private static long date;
	/**
	 * Appended after the 10-digit time prefix before SHA-1 hashing in getSha1Code.
	 */
	private static String NEWROCK_VELRIDEX = "<sha1-salt>";
	/**
	 * Appended after the 10-digit time prefix before MD5 hashing in getMd5Code.
	 */
	private static String NEWROCK_W2016 = "<md5-salt>";
	/**
	 * Host and port passed as the domain of the trial account that registerShakeAccount creates.
	 */
	private static final String SHAKE_DOMAIN = "203.0.113.124:9988";
	/**
	 * Expected verification code: null until a code is requested, set to "" after the third Verify
	 * press.
	 */
	private String md5Code;
	/**
	 * Written by the sendGet worker thread just before the URL is built.
	 */
	private String sha1Code;
	private SmsReceiver receiver;
	private String ACTION_SMS_RECIVER = "android.provider.Telephony.SMS_RECEIVED";
	/**
	 * Verify presses since the last reset; it is reset only on the third press, not on success.
	 */
	private int count = 0;
	/*摇一摇示例账号密码*/
	public String[][] shakeAccountList = {{"8800","<password>"},
			{"8801","<password>"},{"8802","<password>"},{"8803","<password>"},{"8804","<password>"},
			{"8805","<password>"},{"8806","<password>"},{"8807","<password>"},{"8808","<password>"},
			{"8809","<password>"},{"8810","<password>"},{"8811","<password>"},{"8812","<password>"},
			{"8813","<password>"},{"8814","<password>"},{"8815","<password>"},{"8816","<password>"},
			{"8817","<password>"},{"8818","<password>"},{"8819","<password>"},{"8820","<password>"},
			{"8821","<password>"},{"8822","<password>"},{"8823","<password>"},{"8824","<password>"},
			{"8825","<password>"},{"8826","<password>"},{"8827","<password>"},{"8828","<password>"},
			{"8829","<password>"},{"8830","<password>"},{"8831","<password>"},{"8832","<password>"},
			{"8833","<password>"},{"8834","<password>"},{"8835","<password>"},{"8836","<password>"},
			{"8837","<password>"},{"8838","<password>"},{"8839","<password>"},{"8840","<password>"},
			{"8841","<password>"},{"8842","<password>"},{"8843","<password>"},{"8844","<password>"},
			{"8845","<password>"},{"8846","<password>"},{"8847","<password>"},{"8848","<password>"},
			{"8849","<password>"},{"8850","<password>"},{"8851","<password>"},{"8852","<password>"},
			{"8853","<password>"},{"8854","<password>"},{"8855","<password>"},{"8856","<password>"},
			{"8857","<password>"},{"8858","<password>"},{"8859","<password>"},{"8860","<password>"},
			{"8861","<password>"},{"8862","<password>"},{"8863","<password>"},{"8864","<password>"},
			{"8865","<password>"},{"8866","<password>"},{"8867","<password>"},{"8868","<password>"},
			{"8869","<password>"},{"8870","<password>"},{"8871","<password>"},{"8872","<password>"},
			{"8873","<password>"},{"8874","<password>"},{"8875","<password>"},{"8876","<password>"},
			{"8877","<password>"},{"8878","<password>"},{"8879","<password>"},{"8880","<password>"},
			{"8881","<password>"},{"8882","<password>"},{"8883","<password>"},{"8884","<password>"},
			{"8885","<password>"},{"8886","<password>"},{"8887","<password>"},{"8888","<password>"},
			{"8889","<password>"},{"8890","<password>"},{"8891","<password>"},{"8892","<password>"},
			{"8893","<password>"},{"8894","<password>"},{"8895","<password>"},{"8896","<password>"},
			{"8897","<password>"},{"8898","<password>"},{"8899","<password>"}};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shake02);
		//注册短信过滤器
		receiver = new SmsReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_SMS_RECIVER);
		// A priority of 1000 asks for an early place in the ordered SMS broadcast.
		filter.setPriority(1000);
		// Registered here and unregistered in onDestroy, so codes are auto-filled only while this
		// activity exists.
		registerReceiver(receiver,filter);
		
		back = findViewById(R.id.shakeBack);
		back.setOnClickListener(this);
		
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		getVerification = findViewById(R.id.get_verification);
		VerifyBtn = findViewById(R.id.Verify_btn);
		VerifyBtn.setOnClickListener(this);
		getVerification.setOnClickListener(this);
		PhoneNumberEdit = findViewById(R.id.phonenumber_Edit);
		// Prefills the number stored by the last Verify press.
		PhoneNumberEdit.setText(mPref.getString(getString(R.string.shakephonenumber), ""));
		writeVerificationEdit = findViewById(R.id.write_verification);
		obtainText = findViewById(R.id.obtain_text);
		phoneNumberImage = findViewById(R.id.phonenumber_image);
		timerText = findViewById(R.id.time_text);
		// A 60-second countdown that ticks once per second and keeps the code button hidden while
		// it runs.
		time = new timeCount(60000,1000);
	}

	/**
	 * 重写点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shakeBack:
			startActivity(new Intent(this,ShakeLogin.class));
			break;
		case R.id.get_verification:
			// The code is computed before the length check, so even a rejected number replaces the
			// expected code.
			date = System.currentTimeMillis();
			md5Code = getMd5Code(date);
			String phoneNumber = PhoneNumberEdit.getText().toString().trim();
			
			// Only exactly 11 characters after trimming pass; the characters themselves are not
			// checked to be digits.
			if(phoneNumber.length() > 0&& phoneNumber.length() == 11){
					sendGet(phoneNumber,date);
					time.start();
			} else {
				Toast.makeText(this, getString(R.string.numbererror), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.Verify_btn:
			String temp = PhoneNumberEdit.getText().toString().trim();
			// The number is saved on every press, whether or not the code matches.
			mPref.edit().putString(getString(R.string.shakephonenumber), temp).commit();
			++count;
			// Count is incremented first, so presses one and two compare the code. Press three
			// shows the failure text, resets count and clears md5Code, so the previously sent code
			// stops matching.
			if(count >= 3){
				obtainText.setText(getString(R.string.Verificationfailed));;
				count = 0;
				md5Code = "";
			} else {
				String verification = writeVerificationEdit.getText().toString().trim();
				verification(verification,md5Code);
			}
			break;
		}
	}
	
	/**
	 * 加密算法
	 */
	private static String getSha1Code(long date){
		// The first 10 digits of the 13-digit millisecond time are the whole seconds, e.g.
		// 1700000000123 gives "1700000000". The salt is appended, the result is SHA-1 hashed, and
		// the digest is Base64-encoded. An empty string is returned if SHA-1 is unavailable.
		String showString = new StringBuilder(String.valueOf(date)).toString().substring(0, 10);
		String encodeString = new StringBuilder(String.valueOf(showString)).append(NEWROCK_VELRIDEX).toString();
        String encodecode ="";
        MessageDigest md;
        try {
			md = MessageDigest.getInstance("SHA-1");
			md.update(encodeString.getBytes());
	        byte[] code = md.digest();
	        BASE64Encoder encode = new BASE64Encoder();
	        encodecode = encode.encode(code);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return encodecode;
	}
	
	private static String getMd5Code(long date) {
		String showString = new StringBuilder(String.valueOf(date)).toString().substring(0, 10);
		String encodeString = new StringBuilder(String.valueOf(showString)).append(NEWROCK_W2016).toString();
        String encodecode = "";
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(encodeString.getBytes());
	        byte[] code = md.digest();
	        BASE64Encoder encode = new BASE64Encoder();
	        String base64code = encode.encode(code);
	        encodecode = "";
	        // Keeps only the digit characters of the Base64 text of the 16-byte MD5 digest, in
	        // order. For example, "k3Pz9aQ1x7..." yields "3917...".
	        for(int i=0;i<base64code.length();i++)  {
	        	if(base64code.charAt(i)>='0' && base64code.charAt(i)<= '9'){
	        		encodecode += base64code.charAt(i);
	        	}
	        }
	        // Clamps the result to exactly 4 characters: longer results keep the first four,
	        // shorter ones are right-padded with '0'. For example, "52" gives "5200", and no
	        // digits gives "0000".
	        if(encodecode.length() > 4){
	        	encodecode = encodecode.substring(0,4);
	        }
	        if(encodecode.length() < 4){
		         if(encodecode.length() == 3){
		         	return new StringBuilder(String.valueOf(encodecode)).append("0").toString();
		         } else if (encodecode.length() == 2){
		         	return new StringBuilder(String.valueOf(encodecode)).append("00").toString();
		        } else if(encodecode.length() == 1){
		         	return new StringBuilder(String.valueOf(encodecode)).append("000").toString();
		         } else {
		         	return new StringBuilder(String.valueOf(encodecode)).append("0000").toString();
		         }
		     }
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// Null is returned when MD5 is unavailable, and the string comparison in verification
			// then fails.
			encodecode = null;
		}
	    return encodecode;
	}

	
	/**
	 * Runs on a new thread because Android forbids network calls on the main thread. The response
	 * is ignored, and failures are only printed.
	 */
	private void sendGet(final String PhoneNumber, final long date) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Uses the same date as getMd5Code, so the trand value sent matches the seconds
				// prefix behind md5Code.
				String showString = new StringBuilder(String.valueOf(date)).toString().substring(0, 10);
				sha1Code = getSha1Code(date);
				String language;
				// Any Chinese locale sends lan=ch; every other language sends lan=en.
				if (Locale.getDefault().getLanguage().equals("zh"))
					language = "ch";
				else
					language = "en";
				String url = getString(R.string.verify_server) + "/query?tele=" + PhoneNumber + "&trand=" + showString + "&acode=" + sha1Code + "&lan=" + language;
				// If the network is not reachable, no request is sent and no message is shown.
				if(LinphoneManager.getInstance().isNetworkReachable){
					try {
						HttpGet httpGet = new HttpGet(url);
				        HttpClient httpClient = new DefaultHttpClient();
				        httpClient.execute(httpGet);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			    
			}
		}).start();
		
	}

	private void verification(String verification,String md5Code){
		// Exact string match. On success the account is registered and the current time is stored
		// under shaketime; on failure the hidden failure text is shown.
		if(verification.equals(md5Code)){
			registerShakeAccount();
			mPref.edit().putLong(getString(R.string.shaketime), System.currentTimeMillis()).commit();
		}else{
			obtainText.setVisibility(View.VISIBLE);
		}
	}
	
	private int getShakeRandom(){
		// Math.random() is in [0,1), so with the 100 entries 8800 to 8899 the index runs from 0 to
		// 99.
		int shakeRandom = (int)(Math.random() * shakeAccountList.length);
    	Log.i("\u03b9\u03b9\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u02ba\ufffd",shakeRandom+"");
    	return shakeRandom;
	}
	
	private void registerShakeAccount(){
		int shakeRandom = getShakeRandom();
		Log.i("\u03b9\u03b9\ufffd\ufffd\ufffd\ufffd\ufffd\u02ba\u0163\ufffd",shakeAccountList[shakeRandom][0] + ":" + SHAKE_DOMAIN);
		// Uses the account name, its password and SHAKE_DOMAIN from the same row.
		usedLogIn(shakeAccountList[shakeRandom][0],shakeAccountList[shakeRandom][1],SHAKE_DOMAIN);
		//collect shake_test register success
		StringBuilder sb=new StringBuilder();
		// Builds a record line of the form "formatted date,account,SHAKE" plus a newline and hands
		// it to DordeRix.writeFile.
		sb.append(new StringBuilder(String.valueOf(DordeRix.formatDate(System.currentTimeMillis()))).append(",").toString());
		sb.append(new StringBuilder(String.valueOf(shakeAccountList[shakeRandom][0])).append(",").toString());
		sb.append("SHAKE\n");
		DordeRix.writeFile(this.getApplicationContext(), sb);
		startActivity(new Intent(ShakeContent.this,LinphoneActivity.class));
		LinphoneActivity.instance().successShake();
	}
	
	private void usedLogIn(String account,String password,String domain) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is hidden only when a view has focus, since the window token comes from
        // that view.
        if (imm != null && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        	
            LinphoneActivity.instance().saveCreatedAccount(getString(R.string.trialaccount),
                    null, account, password, null, domain, null, null);
            LinphoneManager.getInstance().initializePayloads();
	         try {
				LinphoneManager.getInstance().initFromConf();
			} catch (Throwable e) {
				Toast.makeText(ShakeContent.this, getString(R.string.error), Toast.LENGTH_LONG).show();
			}
	         LinphoneManager.getLc().refreshRegisters();
	         // This local count shadows the field that counts Verify presses.
	         int count = mPref.getInt(getString(R.string.pref_extra_accounts), 0);;
	         String accountNum;
	         // The newest account is taken as index count - 1, with the first account keyed by an
	         // empty string. For example, count 3 gives "2" and count 1 gives "".
	         if((count - 1) == 0){
	        	 accountNum = "";
	         }else{
	        	 accountNum = String.valueOf(count -1);
	         }
	 		try {
				LinphoneManager.getInstance().addAuthProxy(accountNum, false);
				LinphoneManager.getInstance().updateNetworkReachability();
			} catch (LinphoneCoreException e) {
				e.printStackTrace();
			}
    }
	
	/**
	 * An inner class, so it can write straight into writeVerificationEdit of the enclosing
	 * activity.
	 */
	class SmsReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Object[] pdus = (Object[]) intent.getExtras().get("pdus");
			// Each PDU is decoded separately. For a multi-part message, every part from the sender
			// overwrites the field in turn.
			for(Object object : pdus){
				byte[] pdu = (byte[])object;
				SmsMessage sms = SmsMessage.createFromPdu(pdu);
				String phoneNumber = sms.getOriginatingAddress();
				// Messages from any other sender are ignored.
				if(phoneNumber.equals("+8600000000000")){
					String body = sms.getMessageBody();
					showBody(body);
				}
			}

		}
		// keeps only the digits of the message body
		private void showBody(String body) {
			// For example, "Your code is 4821." becomes "4821". The field is only filled; checking
			// still waits for the Verify press.
			String regex = "\\D";
			String verification = body.replaceAll(regex, "");
			writeVerificationEdit.setText(verification);
		}

	}
	
	class timeCount extends CountDownTimer {
		public timeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onFinish() {
			getVerification.setVisibility(View.VISIBLE);
			// Re-enables the button once 60 seconds have passed so a new code can be requested.
			getVerification.setEnabled(true);
		}
		@Override
		public void onTick(long millisUntilFinished){
			// The first tick arrives as the timer starts, so the button disappears at once.
			// Integer division truncates, e.g. 59400 ms shows 59.
			getVerification.setVisibility(View.GONE);
			timerText.setVisibility(View.VISIBLE);
			timerText.setText(millisUntilFinished / 1000 + getString(R.string.second));
		}
	}
	
	@Override
	protected void onDestroy() {
		// The null check together with nulling the field keeps the receiver from being
		// unregistered twice, which Android rejects.
		if(receiver != null){
			unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}

}
