/*
 * Full-screen alert for an incoming work order: window flags let it show above the lock screen and
 * turn the display on, and it shows the rext, message and time from the "order" extra. Tapping the
 * message area lifts the keyguard and opens LinphoneActivity; the exit icon finishes it; onDestroy
 * restores the keyguard if it was lifted.
 */
package org.velridex.newrock;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class WorkOrderAlarmActivity extends Activity implements View.OnClickListener {
	private RelativeLayout ordermessage;
	private TextView ordertitle;
	private TextView orderdata;
	private TextView workdataView;
	private ImageView workorder_exit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		// The extra must hold a WorkOrderList; the views below read its fields without a null
		// check.
		WorkOrderList workdata = (WorkOrderList)this.getIntent().getSerializableExtra("order");

        setContentView(R.layout.workorderalarm); 
        workorder_exit = findViewById(R.id.workorder_exit);
        workorder_exit.setOnClickListener(this);
        workdataView = findViewById(R.id.workdataView);
        // Shown as rext, a colon, then the message; rext "8002" and message "Repair" give
        // "8002:Repair".
        workdataView.setText(workdata.getRext()+":"+workdata.getMessage());
        workdataView.setOnClickListener(this);
        
        ordertitle = findViewById(R.id.ordertitle);
        ordertitle.setText(getString(R.string.get_message));
        orderdata = findViewById(R.id.orderdate);
        orderdata.setText(workdata.getTime());
        
        ordermessage = findViewById(R.id.ordermessage);
        ordermessage.setOnClickListener(this);
	}

	
	private Class<? extends Activity> incomingReceivedActivity = LinphoneActivity.class;
	/**
	 * Kept in a field so onDestroy can re-enable the keyguard this screen disabled.
	 */
	private KeyguardManager.KeyguardLock keyguardLock;
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.ordermessage) {
			KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			// The keyguard is lifted so the activity started next can be used, until this screen is
			// destroyed. The "order" extra passed on is a boolean flag, not the order object.
			keyguardLock =  keyguardManager.newKeyguardLock("");
			keyguardLock.disableKeyguard();
			Intent order = new Intent(this, incomingReceivedActivity);
			order.putExtra("order", true);
			startActivity(order);
		} else if (id == R.id.workorder_exit) {
			// Finishing leads to onDestroy, which releases any keyguard lock taken here.
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Null unless the message area was tapped.
		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
		}
		super.onDestroy();
	}
}
