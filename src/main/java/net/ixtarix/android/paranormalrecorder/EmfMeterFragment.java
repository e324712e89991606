/*
 * A fragment holding three meter needles that callers rotate directly from raw readings; the
 * setters reach into getView, so they work only once onCreateView has produced the view.
 */
package net.ixtarix.android.paranormalrecorder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class EmfMeterFragment extends Fragment {

	float minAngle = -45.0f;
	float maxAngle = 45.0f;
	
	float minReading = 20.0f;
	float maxReading = 200f;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.emfmeter, container, false);
		
		return view; 
	}
	
	public void setMinNeedle(float value) {
		
		View v = this.getView().findViewById(R.id.minNeedle);
		// Pivoting at the bottom edge makes the needle swing around its base.
		v.setPivotY(v.getHeight());
		v.setRotation(rawValueToRotationDegrees(value));
	}

	public void setMaxNeedle(float value) {
		View v = this.getView().findViewById(R.id.maxNeedle);
		v.setPivotY(v.getHeight());
		v.setRotation(rawValueToRotationDegrees(value));
	}
	
	public void setEmfNeedle(float value) {
		View v = this.getView().findViewById(R.id.emfNeedle);
		v.setPivotY(v.getHeight());
		v.setRotation(rawValueToRotationDegrees(value));
	}
	
	/**
	 * Clamps to 20..200 and maps that span onto -45..45 degrees: 20 gives -45, 110 gives 0, and
	 * 200 gives 45.
	 */
	public float rawValueToRotationDegrees(float value) {
		
		if (value < 20) value = 20;
		if (value > 200) value = 200;
		
		float valuePercent = (value - minReading)/(maxReading-minReading);
		float angleRange = maxAngle-minAngle;
		float angle =  (valuePercent * angleRange) + minAngle;  
		return angle;
	}
}
