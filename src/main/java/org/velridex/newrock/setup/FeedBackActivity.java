/*
 * Shows an about screen with the app name and version, plus entries for feedback and the tariff
 * standard. onCreate fills the version label, wires three click targets to onClick and hides the
 * back image. onClick opens the main activity, opens FeedBackContentActivity or calls showWindow,
 * depending on the view id. showWindow inflates a full-screen popup whose exit button dismisses
 * it.
 */
package org.velridex.newrock.setup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import dordeRix.DordeRix;

import org.velridex.newrock.LinphoneActivity;
import org.velridex.newrock.R;

public class FeedBackActivity extends Activity implements View.OnClickListener {
	private LinearLayout back;
	private ImageView backImage;
	private TextView velridexVersionText;
	private TextView feedBackText;
	private TextView tariffStandardText;
	private TextView setupText;
	private PopupWindow tariffStandardWindow;
	private ImageView exit;
	private Context context;
	private TextView versionText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		velridexVersionText = findViewById(R.id.velridexVersion);
		// Reads versionName through the package manager; getVelriDexVersion falls back to "" if
		// the package is not found.
		velridexVersionText.setText(getString(R.string.app_name) + " " + getVelriDexVersion());
		feedBackText = findViewById(R.id.feedbackText);
		feedBackText.setOnClickListener(this);
		tariffStandardText = findViewById(R.id.TariffstandardText);
		tariffStandardText.setOnClickListener(this);
		back = findViewById(R.id.feedBack);
		back.setOnClickListener(this);
		backImage = findViewById(R.id.Setupbackgroup);
		// Although hidden, backImage is still the parent view passed to showAtLocation in
		// showWindow.
		backImage.setVisibility(View.GONE);
		setupText = findViewById(R.id.setopText);
		// This is the same view id as velridexVersion, so the text set here replaces the one from
		// getVelriDexVersion().
		versionText = findViewById(R.id.velridexVersion);
		versionText.setText(getString(R.string.app_name) + " " + DordeRix.getVersion(getApplicationContext()));
	}
	@Override
	public void onClick(View v) {
		// Only these three ids do anything; clicks from other views fall through the switch.
		switch (v.getId()) {
		case R.id.feedBack:
			startActivity(new Intent(this,LinphoneActivity.class));
			break;
		case R.id.feedbackText:
			startActivity(new Intent(this,FeedBackContentActivity.class));
			break;
		case R.id.TariffstandardText:
			showWindow();
			break;
		}
		
	}
	/**
	 * Looks up its own package by a fixed name and returns its versionName, or "" when the lookup
	 * fails.
	 */
	private String getVelriDexVersion(){
    	String velridexVersion="";
		try {
			PackageInfo info=getApplication().getPackageManager().getPackageInfo("org.velridex.newrock", 0);
			velridexVersion=info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    	return velridexVersion;
    }
	public void showWindow(){
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.showflow, null);
		// The popup fills the screen and is focusable, so it takes input while shown.
		tariffStandardWindow = new PopupWindow(view,
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT, true);
		tariffStandardWindow.setTouchable(true);
		// On older platform versions, a PopupWindow without a background does not handle the back
		// key or outside touches, so an empty BitmapDrawable is set.
		tariffStandardWindow.setBackgroundDrawable(new BitmapDrawable(getResources()));
		tariffStandardWindow.showAtLocation(backImage, Gravity.CENTER, 0, 0);
		// Each showWindow call builds a new popup and overwrites the field, so this exit button
		// dismisses the popup shown most recently.
		exit = view.findViewById(R.id.flow_exit);
		exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tariffStandardWindow.dismiss();
			}
		});
		
	}
	
}
