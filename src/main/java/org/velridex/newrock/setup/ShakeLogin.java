/*
 * Entry screen for the shake trial. The accelerometer listener is registered in onResume and
 * removed in onPause. A hard shake on any axis vibrates and opens ShakeContent, while two skip
 * controls lead to FeedBackContentActivity or SetupActivity. Each navigation finishes this
 * activity.
 */
package org.velridex.newrock.setup;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.velridex.newrock.R;

public class ShakeLogin extends Activity implements View.OnClickListener,SensorEventListener{
	private Button skipBtn;
	private TextView skipText;
	private SensorManager sensorManager;
	private Sensor mSensorAccelerometer;
	private Vibrator vibrator;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shake01);
		skipBtn = findViewById(R.id.skipBtn);
		skipText = findViewById(R.id.skipText);
		skipText.setOnClickListener(this);
		skipBtn.setOnClickListener(this);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mSensorAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.skipBtn:
			startActivity(new Intent(this,FeedBackContentActivity.class));
			finish();
			break;
		case R.id.skipText:
			startActivity(new Intent(this,SetupActivity.class));
			finish();
			break;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		sensorManager.unregisterListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		int sensorType = event.sensor.getType();
		float[] values = event.values;
		if (sensorType == Sensor.TYPE_ACCELEROMETER) {
			// Any axis must exceed 17 m/s². A resting phone shows about 9.8 on one axis, so only a
			// real jolt passes; for example, readings (3, 18.2, 5) trigger because 18.2 is above
			// 17.
			if (Math.abs(values[0]) > 17 || Math.abs(values[1]) > 17
					|| Math.abs(values[2]) > 17) {
				vibrator.vibrate(500);
				startActivity(new Intent(this,ShakeContent.class));
				finish();
				// Unregistering at once stops later readings from the same shake from opening
				// ShakeContent again.
				sensorManager.unregisterListener(this);
			}
		}
		
	}

}
