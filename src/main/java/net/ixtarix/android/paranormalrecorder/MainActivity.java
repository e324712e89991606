/*
 * Builds the dashboard tab's view: it inflates the layout, sets the start/stop label and status
 * text to match whether the host's recorder is running, and turns the stored min and max
 * thresholds into needle angles. Its click handlers toggle recording through the host activity,
 * which must be a ParanormalActivity, and open web pages or the EMF screen. The host repeats the
 * label and needle setup in its onResume and moves the needles on each sensor reading, so those
 * places must stay in step with this one.
 */
package net.ixtarix.android.paranormalrecorder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MainActivity extends Fragment {
		TextView playButtonText;
		TextView statusText;
	
		/**
		 * Needle sweep in degrees and the reading range mapped onto it; ParanormalActivity holds
		 * the same four values, and they must match for both classes to place the needles alike.
		 */
		float minAngle = -45;
		float maxAngle = 45;
		float minReading = 0;
		float maxReading = 200;
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
    			Bundle savedInstanceState) {
        	// With no parent container there is nothing to attach to, so no view is built.
        	if(container == null) {
        	    return null;
        	}
    
        	RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.main_activity,
                container, false);
        
        
            final ImageButton startButton	= (ImageButton) layout.findViewById(R.id.startButton);
            statusText = (TextView) layout.findViewById(R.id.statusText);
            ParanormalActivity activity = (ParanormalActivity)getActivity();
            // When the view is rebuilt during a running recording, this shows the stop label so
            // the button does not offer to start a second one.
            if(activity.paraRecorder.isRecording)
            {
            	playButtonText = (TextView) layout.findViewById(R.id.playButtonText);
            	statusText.setVisibility(View.VISIBLE);
            	playButtonText.setText("Stop EVP Detection");
            }
            else
            {
            	playButtonText = (TextView) layout.findViewById(R.id.playButtonText);
            	statusText.setVisibility(View.INVISIBLE);
            	playButtonText.setText("Start EVP Detection");
            }
            
    		
    		SharedPreferences settings = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    		// Defaults 30 and 70 match those the host reads, so both agree before any threshold
    		// has been saved.
    		int minValue = settings.getInt("minThreshold",30);
    		int maxValue = settings.getInt("maxThreshold", 70);
    		NeedleView minNeedle = (NeedleView) layout.findViewById(R.id.minNeedle);
    		NeedleView maxNeedle = (NeedleView) layout.findViewById(R.id.maxNeedle);
    		minNeedle.rotation = rawValueToRotationDegrees(minValue);
    		maxNeedle.rotation = rawValueToRotationDegrees(maxValue);
            

            startButton.setOnClickListener(
      		      new View.OnClickListener() {
      		         // Reads the recording state at click time rather than trusting the label,
      		         // then asks the host to create or close the Recording and flips the label and
      		         // status text to the other state.
      		         public void onClick(View v) {
      		        	ParanormalActivity activity = (ParanormalActivity)getActivity();
      		        	if(activity.paraRecorder.isRecording)
      		        	{
      		        		activity.stopRecording();
      		        		playButtonText.setText("Start EVP Detection");
      		        		statusText.setVisibility(View.INVISIBLE);
      		        		
      		        	}
      		        	else
      		        	{
      		        		activity.startRecording();
      		        		playButtonText.setText("Stop EVP Detection");
      		        		statusText.setVisibility(View.VISIBLE);
      		        	}
      		         }
      		      });
            //facebook button
            ImageButton facebookButton = (ImageButton) layout.findViewById(R.id.facebookButton);
           
            facebookButton.setOnClickListener(
            	new View.OnClickListener()
            	{
            		public void onClick(View v)
            		{
            			// ACTION_VIEW hands the link to whatever app the system picks for web
            			// pages.
            			Uri uri = Uri.parse("http://www.facebook.com/ParanormalRecorder");
            			startActivity(new Intent(Intent.ACTION_VIEW, uri));
            		}
            	});
            
            //sound cloud button
            ImageButton soundcloudButton = (ImageButton) layout.findViewById(R.id.soundcloudButton);
            
            soundcloudButton.setOnClickListener(
            	new View.OnClickListener()
            	{
            		public void onClick(View v)
            		{
            			Uri uri = Uri.parse("http://soundcloud.com/groups/paranormal-recordings");
            			startActivity(new Intent(Intent.ACTION_VIEW, uri));
            		}
            	});
            
            //emf meter button
            ImageButton emfMeterButton = (ImageButton) layout.findViewById(R.id.emfDetailsButton);
            emfMeterButton.setOnClickListener(
                	new View.OnClickListener()
                	{
                		public void onClick(View v)
                		{
                			// Starting another activity pauses the host, which stops any running
                			// recording and saves the list.
                			Intent i = new Intent(getActivity().getApplicationContext(),EmfActivity.class);
                			getActivity().startActivity(i);
                		}
                	});
            
            return layout;
        }

        public float rawValueToRotationDegrees(float raw) {
        	// Clamps the reading to 20..200 but scales over 0..200, so the lowest angle reached is
        	// -36, not -45: 30 gives 0.15 × 90 − 45 = −31.5, 70 gives −13.5, and 250 is clamped to
        	// 200, giving 45.
        	if(raw < 20)
        		raw = 20;
        	if(raw > 200)
        		raw = 200;
        	float percent = (raw - minReading) / (maxReading - minReading);
        	float angleRange = maxAngle - minAngle;
        	return(percent * angleRange + minAngle);
        }

    
}
