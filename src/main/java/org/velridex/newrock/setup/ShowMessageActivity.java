/*
 * Shows an untitled screen with the number from the "messagenumber" extra, followed by a fixed
 * Chinese caption.
 */
package org.velridex.newrock.setup;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import org.velridex.newrock.R;

public class ShowMessageActivity extends Activity{
	private TextView showMessage;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.show_message_activity);
		showMessage = findViewById(R.id.show_message_number);
		String number = getIntent().getStringExtra("messagenumber");
		showMessage.setText(number + "  来电");
		super.onCreate(savedInstanceState);
	}

}
