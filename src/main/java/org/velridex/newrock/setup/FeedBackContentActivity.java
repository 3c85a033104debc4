/*
 * Collects a feedback report and hands it to DordeRix.uploadFeedback. onCreate restores an unsent
 * draft and a stored phone number from the default shared preferences. It also starts builder with
 * a DATE line and an open "TYPE=" entry. Each of the five check boxes toggles its "n/" token in
 * that entry through type(). Submitting needs non-empty text of at most 100 characters.
 * sendFeedback then appends the contact, content and telephone lines on a background thread and
 * uploads builder, and the saved draft is cleared. Tapping the root layout saves the draft and
 * opens FeedBackActivity.
 */
package org.velridex.newrock.setup;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import dordeRix.DordeRix;

import org.velridex.newrock.R;

public class FeedBackContentActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private LinearLayout backLinear;
	private EditText contentEdit;
	private ImageView submitImage;
	private RadioGroup contentGroup;
	private String content;
	private SharedPreferences mPrefs;
	private CheckBox check1, check2, check3, check4, check5;
	/**
	 * Holds the whole report text; changed by the check box handlers on the UI thread and finished
	 * by sendFeedback's thread.
	 */
	private StringBuilder builder;
	private EditText contactEdit;
	private String phoneNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedbackcontent);
		backLinear = findViewById(R.id.feedbackcontentroot);
		backLinear.setOnClickListener(this);
		contactEdit = findViewById(R.id.phonenumber);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Unsent text saved on an earlier visit, or "" if none was saved.
		content = mPrefs.getString(getString(R.string.feedbackContent), "");
		phoneNumber = mPrefs.getString(getString(R.string.shakephonenumber), "");
		contentEdit = findViewById(R.id.feedbackContent1);
		contentEdit.setText(content);
		
		submitImage = findViewById(R.id.submitImage);
		submitImage.setOnClickListener(this);
		contentGroup = findViewById(R.id.contentGroup);
		
		builder = new StringBuilder();
		//添加意见反馈时间和类型
		builder.append("DATE=" + DordeRix.formatDate(System.currentTimeMillis())).append("\r\n");
		// Left open so that type() tokens follow it. Checking 1, then 3, then unchecking 1 leaves
		// "TYPE=3/".
		builder.append("TYPE=");
		check1 = findViewById(R.id.feedbackcontentone);
		check2 = findViewById(R.id.feedbackcontenttwo);
		check3 = findViewById(R.id.feedbackcontentthree);
		check4 = findViewById(R.id.feedbackcontentfour);
		check5 = findViewById(R.id.feedbackcontentfive);
		
		//点击类型时，勾选则追加对应的类型编号，取消则去掉
		check1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			type(check1, "1/");
			}
		});
		
		check2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				type(check2, "2/");
			}
		});
		
		check3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				type(check3, "3/");
			}
		});
		check4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				type(check4, "4/");
			}
		});
		check5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				type(check5, "5/");
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.feedbackcontentroot:
			startActivity(new Intent(this,FeedBackActivity.class)); 
			// Saves the current text as a draft so the next visit restores it.
			mPrefs.edit().putString(getString(R.string.feedbackContent), contentEdit.getText().toString()).commit();
			break;
		case R.id.submitImage:
			if(hasContent()){
				// Counts characters of the untrimmed text, so 101 characters, spaces included, are
				// rejected with a toast and nothing is sent.
				if(contentEdit.getText().toString().length() > 100){
					Toast.makeText(getApplicationContext(), getString(R.string.Feedbackcontentcannotbemorethan100words), Toast.LENGTH_SHORT).show();
					return;
				}
				sendFeedback();
				// The draft is cleared once the upload has been started, so a later visit starts
				// empty.
				mPrefs.edit().putString(getString(R.string.feedbackContent), "").commit();
				finish();
				Toast.makeText(getApplicationContext(), getString(R.string.Submissionsucceeded), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.Feedbackcontentcannotbeempty), Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (check1.isChecked()) {
			builder.append(1).append("/");
		} else if (check2.isChecked()) {
			builder.append(2).append("/");
		} else if (check3.isChecked()) {
			builder.append(3).append("/");
		} else if (check4.isChecked()) {
			builder.append(4).append("/");
		} else if (check5.isChecked()) {
			builder.append(5).append("/");
		}
	}
	
	// The TYPE list holds each checked box's number once
	private void type(CheckBox box, String number) {
		// The token is searched in the whole builder. With "TYPE=1/3/", unchecking box 3 removes
		// "3/" and leaves "TYPE=1/". Checking it again appends it, so the tokens follow click
		// order.
		int at = builder.indexOf(number);
		if (box.isChecked() && at < 0) {
			builder.append(number);
		} else if (!box.isChecked() && at >= 0) {
			builder.delete(at, at + number.length());
		}
	}

	private void sendFeedback(){
		//创建子线程出去写入数据的操作
		new Thread(new Runnable(){
			@Override
			public void run() {		
				//拼接联系方式、内容和电话，然后上传反馈
				builder.append("\r\n");
				builder.append("CONTACT=" + contactEdit.getText().toString().trim() + "\r\n");
				builder.append("CONTENT=" + contentEdit.getText().toString().trim() + "\r\n");
				// The phone number read from preferences in onCreate; "" if none was stored.
				builder.append("TELEPHONE=" + phoneNumber + "\r\n");
				DordeRix.uploadFeedback(getApplicationContext(), builder);
			}
		}).start();
	}
	private boolean hasContent(){
		// The text is not trimmed, so whitespace-only content passes this check.
		return !TextUtils.isEmpty(contentEdit.getText().toString());
	}
	private boolean isLetter(char c){
		int k = 0x80;
		// Integer division by 0x80 gives 0 only for chars 0 to 127, so this is true exactly for
		// ASCII.
		return c /k   == 0;

	}

	/**
	 * Counts ASCII characters as 1 and all others as 2: "ab中" gives 4, and null gives 0.
	 */
	private int length(String s){
		if(s==null) return 0;
		char[] c = s.toCharArray();
		int len = 0;
		for(int i=0;i<c.length;i++){
			len ++;
			if(!isLetter(c[i])){
			len ++;
			}
		}
		return len;
} 
	
}
