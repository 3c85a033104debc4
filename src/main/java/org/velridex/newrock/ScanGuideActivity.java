/*
 * Shows a full-screen guide image in Chinese or English depending on the device language. Tapping
 * the image opens SetupActivity and closes this screen.
 */
package org.velridex.newrock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import java.util.Locale;

import org.velridex.newrock.setup.SetupActivity;

public class ScanGuideActivity extends Activity {
	private ImageView scanGuideImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_guide_activity);
		scanGuideImage = findViewById(R.id.scan_guide_image);
		String language = Locale.getDefault().getLanguage();
		// Only the language code "zh" picks the Chinese image; every other locale gets the English
		// one.
		if (language.equals("zh")) {
			scanGuideImage.setBackgroundResource(R.drawable.scan_guide_cn);
		} else {
			scanGuideImage.setBackgroundResource(R.drawable.scan_guide_en);
		}
		scanGuideImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(ScanGuideActivity.this,
						SetupActivity.class));
				// finish removes the guide, so pressing back from setup does not return here.
				finish();
			}
		});
	}
}
