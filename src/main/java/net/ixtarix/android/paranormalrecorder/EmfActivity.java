/*
 * Runs a magnetometer-driven EMF meter: each sensor event becomes a field strength in microtesla,
 * shown as text and as a rotated needle, while two seek bars set a low and a high threshold drawn
 * as extra needles. The thresholds are saved to the "prefs" SharedPreferences under minThreshold
 * and maxThreshold, and onSensorChanged reads them back on every event to place the threshold
 * needles. checkLight compares each reading with the seek bars and swaps the light image. The
 * sensor listener is registered in onCreate and onResume and removed in onPause.
 */
package net.ixtarix.android.paranormalrecorder;

import android.app.Activity;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.DecimalFormat;

public class EmfActivity extends Activity implements  SensorEventListener {
	
	private  SensorManager mSensorManager;
	private Sensor mMagnetometer;
	/**
	 * Angle the live needle was last rotated to, used as the start of the next animation so it
	 * swings from where it stopped.
	 */
	float oldEmf;
	
	float minAngle = -45.0f;
	float maxAngle = 45.0f;
	
	float minReading = 0f;
	float maxReading = 200f;
	/**
	 * True while either seek bar is being dragged; onSensorChanged then leaves the threshold
	 * needles alone so they follow the finger rather than the saved values.
	 */
	boolean tracking = false;
	
	/**
	 * Clamps the reading to 20..200 and maps it linearly from a 0..200 scale onto -45..45 degrees:
	 * 110 gives (110/200)*90-45 = 4.5, and anything at or below 20 gives -36.
	 */
	public float rawValueToRotationDegrees(float value) {
		
		if (value < 20) value = 20;
		if (value > 200) value = 200;
		
		float valuePercent = (value - minReading)/(maxReading-minReading);
		float angleRange = maxAngle-minAngle;
		float angle =  (valuePercent * angleRange) + minAngle;  
		return angle;
	}
	
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emf_activity);
	    
	    
		SeekBar seekBar = (SeekBar)findViewById(R.id.seekBarMax);
		seekBar.setMax(200);
		seekBar.setOnSeekBarChangeListener(
	   new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar){
				saveSettings();
				tracking = false;
			}
			
			public void onStartTrackingTouch(SeekBar seekBar){
				tracking = true;
			}
		    
		        
		 public void onProgressChanged(SeekBar seekBar,
		                int progress, boolean fromUser) {
		     
			 View maxNeedle = findViewById(R.id.maxNeedle);
			 SeekBar bar = (SeekBar)findViewById(R.id.seekBarMin);
			 SeekBar seekMax = (SeekBar)findViewById(R.id.seekBarMax);
			 
			 
			 // Keeps max from dropping below min: dragging max under min snaps it back up to min.
			 if (seekMax.getProgress() < bar.getProgress()) {
				 seekMax.setProgress(bar.getProgress());
			 }
		     TextView textView = (TextView) findViewById(R.id.maxLabel);
		     textView.setText(Integer.toString(seekMax.getProgress()) + " uT");
		     
		     // From and to angles are equal, so the one-millisecond animation just jumps the
		     // needle there and fillAfter holds it; the pivot is the needle's left edge at its
		     // bottom.
		     RotateAnimation an = new RotateAnimation(rawValueToRotationDegrees(seekMax.getProgress()), rawValueToRotationDegrees(seekMax.getProgress()), 0f, maxNeedle.getHeight());
		     an.setFillAfter(true);
		     an.setDuration(1);
		     maxNeedle.startAnimation(an);
		     
		 }
		});

		
		seekBar = (SeekBar)findViewById(R.id.seekBarMin);
		seekBar.setMax(200);
		seekBar.setOnSeekBarChangeListener(
		   new SeekBar.OnSeekBarChangeListener() {
				public void onStopTrackingTouch(SeekBar seekBar){
					saveSettings();
					tracking = false;
				}
				
				public void onStartTrackingTouch(SeekBar seekBar){
					tracking = true;
				}
			    
			        
			public void onProgressChanged(SeekBar seekBar,
			                int progress, boolean fromUser) {
				
			    View minNeedle = findViewById(R.id.minNeedle);
			    SeekBar seekMax = (SeekBar)findViewById(R.id.seekBarMax);
			    SeekBar seekMin = (SeekBar) findViewById(R.id.seekBarMin);
			    
			    // Mirror of the max rule: min is pulled down so it never exceeds max.
			    if (seekMin.getProgress() > seekMax.getProgress()) {
			    	seekMin.setProgress(seekMax.getProgress());
			    }
			    TextView textView = (TextView) findViewById(R.id.minLabel);
			    textView.setText(Integer.toString(seekMin.getProgress()) + " uT");
			    
			    RotateAnimation an = new RotateAnimation(rawValueToRotationDegrees(seekMin.getProgress()), rawValueToRotationDegrees(seekMin.getProgress()), 0f, minNeedle.getHeight());
			    an.setFillAfter(true);
			    an.setDuration(1);
			    minNeedle.startAnimation(an);
			    
			
			    
			 }
			});

		  ImageButton maxDefault = (ImageButton)findViewById(R.id.maxDefaultButton);
		  maxDefault.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    SeekBar seekMax = (SeekBar)findViewById(R.id.seekBarMax);
			    // 70 and 30 match the fallbacks used when nothing has been saved yet.
			    seekMax.setProgress(70);
			    saveSettings();
				}
			});
		  
		  ImageButton minDefault = (ImageButton)findViewById(R.id.minDefaultButton);
		  minDefault.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				    SeekBar seekMin = (SeekBar)findViewById(R.id.seekBarMin);
				    seekMin.setProgress(30);
				    saveSettings();
					}
				});
			    
	    // Initialize the magnetic field sensor.
	    mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	    

		this.mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		
		mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_GAME);
	    
	    
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		
	    // This method will be called when the magnetic field sensor changes.
		
		double emfMagnitude = Math.sqrt((sensorEvent.values[0] * sensorEvent.values[0]) + (sensorEvent.values[1] * sensorEvent.values[1]) + (sensorEvent.values[2] * sensorEvent.values[2]));
		  
		// "#.##" prints at most two decimals, so 50.126 is shown as 50.13.
		DecimalFormat twoDForm = new DecimalFormat("#.##");
		String stringValue = twoDForm.format(emfMagnitude);
	    TextView emfTextview = (TextView)findViewById(R.id.emfCurrent);
	    
	    if (stringValue == null) stringValue = "WTF"; // this should never happen
	    
	    emfTextview.setText(stringValue + " uT");
	    
	    // Update EMF meter
	    View emfNeedle = findViewById(R.id.emfNeedle);
	    View minNeedle = findViewById(R.id.minNeedle);
	    View maxNeedle = findViewById(R.id.maxNeedle);
	    
	    
	    RotateAnimation an = new RotateAnimation(oldEmf, rawValueToRotationDegrees((float)emfMagnitude), 0f, emfNeedle.getHeight());
	    an.setFillAfter(true);
	    an.setDuration(1);
	    emfNeedle.startAnimation(an);
	    oldEmf = rawValueToRotationDegrees((float)emfMagnitude);
	    
	    // Update max and min needles
	    SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
	    int minValue = settings.getInt("minThreshold", 30);
		int maxValue = settings.getInt("maxThreshold", 70);
		
		float min = rawValueToRotationDegrees(minValue);
		float max = rawValueToRotationDegrees(maxValue);
		
		if (!tracking) {
			an = new RotateAnimation(min, min, 0f, minNeedle.getHeight());
		    an.setFillAfter(true);
		    an.setDuration(1);
		    minNeedle.startAnimation(an);
		    
		    an = new RotateAnimation(max, max, 0f, maxNeedle.getHeight());
		    an.setFillAfter(true);
		    an.setDuration(1);
		    maxNeedle.startAnimation(an);
		}
		checkLight(emfMagnitude);
		
	}
	
	@Override
    protected void onPause() {
        mSensorManager.unregisterListener(this);
        super.onPause();
    }
	
	@Override
	protected void onResume() {
	    super.onResume();

	    // Paired with the unregister in onPause, so no sensor events arrive while the activity is
	    // not in front.
	    mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_GAME);
	    
	    SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
		int minValue = settings.getInt("minThreshold", 30);
		int maxValue = settings.getInt("maxThreshold", 70);
		
		SeekBar min = (SeekBar)findViewById(R.id.seekBarMin);
		SeekBar max = (SeekBar)findViewById(R.id.seekBarMax);
		// Max is set before min because the min listener clamps min down to max; restoring min
		// first, against a max still at its old value, could cut it short.
		max.setProgress(maxValue);
		min.setProgress(minValue);
		
		
		
		
		
	}

	protected void checkLight(double magnitude) {
		// Check to see if we need to turn the light on or off
		SeekBar min = (SeekBar)findViewById(R.id.seekBarMin);
		SeekBar max = (SeekBar)findViewById(R.id.seekBarMax);
		// The magnitude is truncated, then the light stays off only strictly between the
		// thresholds: with 30 and 70, a reading of 50.9 gives 50 and the light off, while 70.4
		// gives 70 and the light on.
		int m = (int)magnitude;
		
		ImageView lightImage = (ImageView)findViewById(R.id.lightImage);
		
		if (m > min.getProgress() && m < max.getProgress() ) {
			lightImage.setImageResource(R.drawable.lightoff);	
		} else {
			lightImage.setImageResource(R.drawable.lighton);
		}
		
		
		
	}
	
	 /**
	  * Called when a drag ends and after a default button press, writing both bars' current
	  * values; commit writes them synchronously.
	  */
	 protected void saveSettings() {
			// We need an Editor object to make preference changes.
	        SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
	        
	        SeekBar min = (SeekBar)findViewById(R.id.seekBarMin);
	        SeekBar max = (SeekBar)findViewById(R.id.seekBarMax);
	        
	        editor.putInt("minThreshold", min.getProgress());
	        editor.putInt("maxThreshold", max.getProgress());

	        // Commit the edits!
	        editor.commit();
			
		}
	 
}
