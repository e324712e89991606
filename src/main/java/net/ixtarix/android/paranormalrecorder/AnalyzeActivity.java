/*
 * Shows the host ParanormalActivity's saved recordings in a list and lets the user either open one
 * for editing or delete one. A delete toggle button flips deleteMode, and onItemClick reads that
 * flag to choose between a confirmation dialog and launching RecordingDetailsActivity. Deletion
 * removes the recording's file, drops the entry from the activity's recordings list, saves that
 * list and refreshes the adapter. The host must be a ParanormalActivity, since onCreateView and
 * onItemClick both cast getActivity() to it.
 */
package net.ixtarix.android.paranormalrecorder;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class AnalyzeActivity extends Fragment implements AdapterView.OnItemClickListener {
	
	RelativeLayout layout;
	/**
	 * Set by the delete button and cleared after one item is chosen, so each press of the button
	 * arms deletion for a single pick.
	 */
	boolean deleteMode = false;
	RecordingsAdapter adapter;
	/**
	 * selectedRecording and selectedIndex are kept in fields because the dialog's delete handler
	 * runs later, after onItemClick has returned.
	 */
	Recording selectedRecording;
	int selectedIndex;
	Dialog dialog;

	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)   {
        // With no parent container there is nothing to attach to, so no view is built and the
        // adapter is never created.
        if (container == null) {
            return null;
        }
        layout = (RelativeLayout) inflater.inflate(R.layout.analyze_activity, container, false);
        
        

        
        TextView deleteText = (TextView)layout.findViewById(R.id.deleteText);
        deleteText.setVisibility(View.INVISIBLE);
        
        ImageButton button = (ImageButton)layout.findViewById(R.id.deleteButton);
        button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (deleteMode) {
					// Already in delete mode, so turn it off and hide the text
					deleteMode = false;
					TextView deleteText = (TextView)layout.findViewById(R.id.deleteText);
			        deleteText.setVisibility(View.INVISIBLE);
				} else {
					// Enter delete mode and display the text telling user to choose recording to delete
					deleteMode = true;
					Toast.makeText(getActivity(), "Choose a recording to delete.", Toast.LENGTH_LONG).show();
					TextView deleteText = (TextView)layout.findViewById(R.id.deleteText);
			        deleteText.setVisibility(View.VISIBLE);
				}
			}
			});
       
       
        
        
		ParanormalActivity activity = (ParanormalActivity)getActivity();

        
        // The adapter is given the activity's recordings list, the same list that onItemClick
        // indexes by position and the delete handler removes from.
        adapter = new RecordingsAdapter(getActivity(), R.layout.recording_row, activity.recordings);
        
    	ListView listView = (ListView)layout.findViewById(R.id.listView1);
    	listView.setOnItemClickListener(this);
    	listView.setAdapter(adapter);
		
        
        return layout; 
    }
	
	@Override
    public void onResume() {
    	// Recordings may have been edited in RecordingDetailsActivity while this fragment was
    	// hidden, so the list is redrawn on every resume.
    	super.onResume();
    	
    	// Refresh the adapter to make sure any changed data is shown
    	adapter.notifyDataSetChanged();
    	
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		if (deleteMode) {
			
			selectedIndex = position;
			dialog = new Dialog(getActivity());
			
			dialog.setContentView(R.layout.delete_popup);
			dialog.setTitle("Delete Recording");
			dialog.setCancelable(true); 
			
			ParanormalActivity activity = (ParanormalActivity)getActivity();
			selectedRecording = activity.recordings.get(position);
			
			TextView confText = (TextView)dialog.findViewById(R.id.confmessage);
			confText.setText("Would you like to delete this recording?  " + selectedRecording.recordingName);
			
			Button delButton = (Button) dialog.findViewById(R.id.deleteButton);
			delButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					ParanormalActivity activity = (ParanormalActivity)getActivity();
					
					// The file is removed before the list entry, then saveRecordings persists the
					// shortened list; the index stored at click time must still point at that same
					// entry.
					File file = new File(selectedRecording.fileName);
					
					// Delete from the file system first 
					file.delete();
					activity.recordings.remove(selectedIndex); 
					activity.saveRecordings();
					
					// Then dismiss the dialog
					dialog.dismiss();
					adapter.notifyDataSetChanged();
					
					
					
				}
			});
			Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				    dialog.dismiss();
				}
			});
			  
			dialog.show();
			// Delete mode ends as soon as the dialog opens, whichever button the user then
			// presses, and the hint text is hidden again.
			deleteMode = false;
			adapter.notifyDataSetChanged();
			TextView deleteText = (TextView)layout.findViewById(R.id.deleteText);
	        deleteText.setVisibility(View.INVISIBLE);
			
			
			
			
		} else {
			// Launch the detail activity for them to enter information
			
			ParanormalActivity activity = (ParanormalActivity)getActivity();
			
			Intent intent = new Intent(getActivity().getApplicationContext(), RecordingDetailsActivity.class);
			Recording curRecording = activity.recordings.get(position);
			
			intent.putExtra("curRec", curRecording);
			intent.putExtra("index", position);
			
			// Started from the host activity rather than the fragment, so the result with request
			// code 12345 goes to the activity's onActivityResult; the position travels as "index"
			// so the returned edit can be matched to its entry.
			getActivity().startActivityForResult(intent, 12345);
		}
		
	}
}
