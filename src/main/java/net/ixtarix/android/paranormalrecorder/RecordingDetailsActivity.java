/*
 * Shows one recording for playback and review, lets the user step through its disruptions,
 * classify each one, rename the recording, and upload it to SoundCloud with a comment per
 * disruption. The Recording arrives as the "curRec" intent extra and goes back, edited, with its
 * index under result code 1 on pause or back. disruptionIndex is the shared cursor: the arrow
 * buttons, seek bar drags and a 100 ms playback monitor thread move it, and setupDisruption
 * renders it. Packet positions become milliseconds by scaling against the last disruption's end
 * packet and the player's duration. Network work and playback polling run on background threads
 * and post UI updates through Handlers.
 */
package net.ixtarix.android.paranormalrecorder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.soundcloud.api.ApiWrapper;
import com.soundcloud.api.Http;
import com.soundcloud.api.Request;
import com.soundcloud.api.Token;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordingDetailsActivity extends Activity implements AdapterView.OnItemClickListener {
    
	/**
	 * Received from the starting intent and returned, edited, in the result intent.
	 */
	private Recording curRecording;
	/**
	 * Passed in as "index" and echoed back unchanged in the result.
	 */
	private int recordingIndex;
	private MediaPlayer mediaPlayer;
	/**
	 * Cursor into curRecording.disruptions, shared by the arrow buttons, seek handling, the
	 * monitor thread and onItemClick; stays 0 when the list is empty.
	 */
	private int disruptionIndex = 0;
	private ArrayList<String> classificationArray;
	private ClassificationAdapter classificationAdapter;
	/**
	 * Kept across clicks so a still-valid token skips the login dialog.
	 */
	Token token;
	ApiWrapper wrapper;
	/**
	 * Set by the upload thread before it posts mUpdateResults, which logs it.
	 */
	String threadMessage;
	
	/**
	 * Built once on first use; a row's position is the classification code that onItemClick stores
	 * and uploadFile turns back into a label.
	 */
	public ArrayList<String> getClassificationArray() {
		if (classificationArray == null) {
			classificationArray = new ArrayList<String>();
			classificationArray.add("Unanalyzed");
			classificationArray.add("EVP - Intelligible");
			classificationArray.add("EVP - Unintelligible");
			classificationArray.add("Human Noise");
			classificationArray.add("Natural Noise");
			classificationArray.add("other");
		}
		return classificationArray;
	}
	    
	/**
	 * Created with the activity on the main thread, so runnables posted here run there and may
	 * touch views.
	 */
	final Handler mHandler = new Handler();
	 
	// Create runnable for posting
	final Runnable mUpdateResults = new Runnable() {
	    // Runs after every upload outcome, success or failure, to hide the progress bar;
	    // threadMessage is set before any post, so the log call never gets null.
	    public void run() {
	    	Log.i("Thread Message", threadMessage);
	    	ProgressBar pb = (ProgressBar)findViewById(R.id.uploadProgress);
	    	pb.setVisibility(View.INVISIBLE);
	         
	    }
	};
	final Handler failedHandler = new Handler();
	final Runnable failedRunnable = new Runnable() {
	    // Posted from the login thread when the token is invalid or login throws IOException;
	    // hides the progress bar and shows a toast.
	    public void run() {
	    	ProgressBar pb = (ProgressBar)findViewById(R.id.uploadProgress);
	    	pb.setVisibility(View.INVISIBLE);
	    	Context context = getApplicationContext();
			CharSequence text = "Login Failed. Please try again.";
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(context, text, duration);
			toast.show();
	    }
	};
	
	final Handler updateDisruptionHandler = new Handler();
	final Runnable updateDisruptionRunnable = new Runnable() {
	    // seekDisruption can run on the monitor thread, so the display update is posted here;
	    // false keeps the seek bar where playback put it.
	    public void run() {
	        setupDisruption(curRecording.disruptions.get(disruptionIndex), false);
	    }
	};
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recording_detail);
        // Keeps the keyboard from opening on the recording-name field when the screen appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        Intent i = getIntent();
        curRecording = (Recording)i.getSerializableExtra("curRec");
        recordingIndex = i.getIntExtra("index", 0);

        ProgressBar pb = (ProgressBar)findViewById(R.id.uploadProgress);
		pb.setVisibility(View.INVISIBLE);
        
        if (mediaPlayer != null)
		{
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
        // fileName is parsed as a URI; MediaPlayer.create returns null if it cannot prepare the
        // file.
        Uri uri = Uri.parse(this.curRecording.fileName);
        mediaPlayer = MediaPlayer.create(this.getApplicationContext(), uri);
        SeekBar seekbar = (SeekBar)findViewById(R.id.seekBar1);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{

			}

			// Grabbing the thumb resumes playback if it is stopped, and starts a monitor to keep
			// the bar moving.
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				if(!mediaPlayer.isPlaying())
				{
					mediaPlayer.start();
					startSeekMonitor();
				}
			}

			public void onStopTrackingTouch(SeekBar seekBar)
			{	
				// Progress is in milliseconds because startSeekMonitor sets the bar's max to the
				// player's duration; the disruption cursor is then realigned to the new position.
				mediaPlayer.seekTo(seekBar.getProgress());
				
				seekDisruption(seekBar.getProgress());
				
			}

		});
        
        EditText et = (EditText)findViewById(R.id.recordingName);
        et.setSingleLine();
        et.setImeActionLabel("Done", EditorInfo.IME_ACTION_DONE);
        // The second call replaces the first, so the key reports IME_ACTION_NEXT with the label
        // Done; the listener accepts either id.
        et.setImeActionLabel("Done", EditorInfo.IME_ACTION_NEXT);
        
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
            		// The new name is stored only on Done or Next, not on every keystroke;
            		// returning false leaves the default handling in place.
            		curRecording.recordingName = v.getText().toString();
            		InputMethodManager imm = (InputMethodManager)RecordingDetailsActivity.this.getSystemService(
            			getApplicationContext().INPUT_METHOD_SERVICE);
            		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            	}
            	return false;
            }
        });

        ImageButton button = (ImageButton)findViewById(R.id.playButton);
        button.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// Plays from the current position; startSeekMonitor keeps the seek bar and the
        		// disruption cursor following playback.
        		if (curRecording != null) {
        			mediaPlayer.start();
					startSeekMonitor();
        		}
        	}
        });
        
        ImageButton leftButton = (ImageButton)findViewById(R.id.leftArrowButton);
        ImageButton rightButton = (ImageButton)findViewById(R.id.rightArrowButton);
        
        leftButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// Wraps from the first disruption to the last. With an empty list the index
        		// stays 0 and no disruption is shown.
        		disruptionIndex--;
        		
        		if (disruptionIndex < 0)
        		{
        			// With three disruptions, index 0 goes to -1 and then to 2.
        			disruptionIndex = Math.max(curRecording.disruptions.size() - 1, 0);
        		}
        		if (curRecording.disruptions.size() > 0)
        			setupDisruption(curRecording.disruptions.get(disruptionIndex), true);
        		
        			// Start then pause leaves the player paused at the disruption just sought to,
        			// so the monitor only sets the seek bar's max, and its thread exits on the
        			// first isPlaying check.
        			mediaPlayer.start();
        			mediaPlayer.pause();
        			startSeekMonitor();
        	    
        	}
        });
        
        rightButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// Wraps past the last disruption back to 0; with an empty list size - 1 is -1, so
        		// the index resets to 0 and nothing is shown.
        		disruptionIndex++;
        		if (disruptionIndex > curRecording.disruptions.size() - 1)
        		{
        			disruptionIndex = 0;
        		}
        		if (curRecording.disruptions.size() > 0)
        			setupDisruption(curRecording.disruptions.get(disruptionIndex), true);
        		mediaPlayer.start();
        		
        		mediaPlayer.pause();
        		startSeekMonitor();
        	    
        	}
        });
        
        // disruptionIndex is still 0 here, so this branch is taken only for an empty list, and the
        // adapter starts with no current disruption.
        if (disruptionIndex >= curRecording.disruptions.size())
        	classificationAdapter = new ClassificationAdapter(this, R.layout.classification_row, getClassificationArray(), null);
        else
        {	
        	classificationAdapter = new ClassificationAdapter(this, R.layout.classification_row, getClassificationArray(),curRecording.disruptions.get(disruptionIndex));
        }
        ListView list = (ListView)findViewById(R.id.disruptionList);
        list.setOnItemClickListener(this);
        list.setAdapter(classificationAdapter);
        list.setClickable(true);
        
        ImageButton uploadButton = (ImageButton)findViewById(R.id.uploadButton);
        
        uploadButton.setOnClickListener(new View.OnClickListener() {
        	Dialog dialog;
        	public void onClick(View v) {
        		// Once uploaded, the button opens the stored permalink in a viewer instead of
        		// uploading again.
        		if (curRecording.permScUrl != null)
        		{
        			Uri uri = Uri.parse(curRecording.permScUrl);
        			startActivity(new Intent(Intent.ACTION_VIEW, uri));
        		}
        		else
        		{
        			// Login is needed when there is no token yet or the saved one is no longer
        			// valid.
        			boolean showLoginDialog = (token == null);
        			if (!showLoginDialog) {
        				showLoginDialog = !token.valid();
        			}
        			if (showLoginDialog)
        			{
		                dialog = new Dialog(RecordingDetailsActivity.this);
		                dialog.setContentView(R.layout.soundcloud_login);
		                dialog.setTitle("Soundcloud Login");
		                dialog.setCancelable(true);
		                Button createButton = (Button)dialog.findViewById(R.id.createSCAccountButton);
		                createButton.setOnClickListener(new View.OnClickListener() {
		                    public void onClick(View view) {
		                    	
		                    	Uri uri = Uri.parse("http://soundcloud.com/signup");
		                    	startActivity(new Intent(Intent.ACTION_VIEW, uri));
		                    }
		                });
		                Button loginButton = (Button)dialog.findViewById(R.id.loginButton);
		                loginButton.setOnClickListener(new View.OnClickListener() {
		                    public void onClick(View view) {
		                    	
		                        ProgressBar pb = (ProgressBar)findViewById(R.id.uploadProgress);
		       		     		pb.setVisibility(View.VISIBLE);
		                    	
		                    	// Login and upload make network calls, so they run off the main
		                    	// thread; on a valid token the upload starts and the dialog
		                    	// closes, otherwise failedRunnable reports the failure on the main
		                    	// thread.
		                    	Thread thread = new Thread(new Runnable(){
		                    	    public void run() {
		                    	    	
		                    	    	wrapper = new ApiWrapper("YOUR_CLIENT_ID",  "YOUR_CLIENT_SECRET", null, null);
		                    	    	
		                    	    	
		                    	    	EditText userName = (EditText)dialog.findViewById(R.id.soundcloudUserName);
		                    	    	EditText password = (EditText)dialog.findViewById(R.id.soundcloudPassword);
		                    	    	
		                    	    	/* login with user credentials and use returned token */
			                            try {
											token = wrapper.login(userName.getText().toString(), password.getText().toString());
											
											if (token.valid()) {
												uploadFile();
												dialog.dismiss();
											}
											else {
				                    	    	failedHandler.post(failedRunnable);
											}
										} catch (IOException e) {
											e.printStackTrace();
											failedHandler.post(failedRunnable);
										}
		                    	    }
		                    	});

		                    		thread.start();
		                    }
		                });
		                Button cancelButton = (Button)dialog.findViewById(R.id.cancelButton);
		                cancelButton.setOnClickListener(new View.OnClickListener() {
		                    public void onClick(View view) {
		                    	dialog.dismiss();
		                        ProgressBar pb = (ProgressBar)findViewById(R.id.uploadProgress);
		       		     		pb.setVisibility(View.INVISIBLE);
		                    }
		                });
		                dialog.show();
            			
        			} else {
        				ProgressBar pb = (ProgressBar)findViewById(R.id.uploadProgress);
		     			pb.setVisibility(View.VISIBLE);
        				// A valid saved token skips the dialog and uploads directly.
        				uploadFile();
        			}
        		}
        	}
        });       	
    }

    /**
     * Runs the upload chain on a new thread: post the track, then on 201 Created store its ID and
     * permalink in curRecording, add it to a fixed group with PUT, and on 200 or 201 post one
     * timed comment per disruption. Each exit path posts mUpdateResults to hide the progress bar.
     * A failed comment is logged and the loop moves on. wrapper must already hold a logged-in
     * token.
     */
    private void uploadFile() {
    	Thread thread = new Thread(new Runnable(){
    	    public void run() {
    	    	try {

                    Log.i("uploadthread", "got here111111");
                    threadMessage = "got here111111";

                 	// The track title is the current recording name and the audio is read from
                 	// fileName; the listener only prints a dot per transferred chunk to stderr.
                 	HttpResponse resp = wrapper.post(
                 			Request.to("/tracks")
              						.add("track[title]", curRecording.recordingName).
              						withFile("track[asset_data]", new File(curRecording.fileName)).
              						setProgressListener(new Request.TransferProgressListener() {
              			  				@Override
									public void transferred(long amount) {
                 			    			// print a dot for each transferred chunk
                 			    			System.err.print(".");
                 			  				}
                 					}));
                 	threadMessage = "got here";
    
                 	// the response is parsed to JSON using an internal helper method

                 	if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
                	    System.out.println("\n" + HttpStatus.SC_CREATED + " Created " + resp.getFirstHeader("Location").getValue());
                	    JSONObject track = Http.getJSON(resp);
                	    int trackID =  track.getInt("id");
	        			// Storing the permalink makes later upload clicks open it and makes
	        			// setupDisruption show the view icon.
	        			curRecording.soundcloudID = trackID;
	        			String url = track.getString("permalink_url");
	        			curRecording.permScUrl = url;
	        			Log.i("updatethread track id", Integer.toString(trackID));
	        			
	        			String r = "https://api.soundcloud.com/groups/23992/contributions/"+trackID;
	        			Request s = Request.to(r);
	        			HttpResponse resp2 = wrapper.put(s);
	        			if (resp2.getStatusLine().getStatusCode() == HttpStatus.SC_OK ||resp2.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {

	            		    System.out.println("\n" + Http.formatJSON(Http.getString(resp2)));
	        				
	        				// Create a comment for each disruption
	        				for (int i = 0; i < curRecording.disruptions.size(); i++) {
	
	        					Disruption theDisruption = curRecording.disruptions.get(i);
	        					String catString;
	        					// Codes 0 to 5 follow the row order of getClassificationArray; any
	        					// other value becomes Undefined.
	        					switch(theDisruption.classification) {
	        					case 0:
	        						catString = "Unanalyzed";
	        						break;
	        					case 1:
	        						catString = "EVP - Intelligible";
	        						break;
	        					case 2:
	        						catString = "EVP - Uintelligible";
	        						break;
	        					case 3:
	        						catString = "Human Noises";
	        						break;
	        					case 4:
	        						catString = "Natural Noises";
	        						break;
	        					case 5:
	        						catString = "Other";
	        						break;		
	        					default:
	        						catString = "Undefined";
	        					}
	        					
		        				// The time part uses the default locale's time format, and
		        				// Float.toString gives an EMF value such as 2.5.
		        				String comment ="Time: " + DateFormat.getTimeInstance().format(theDisruption.date) + 
	        					"  " + "EMF Level: " + Float.toString(theDisruption.EMFLevel) +
								"  " + "Activity Type: " + catString;  
		        				String commentresource = "https://api.soundcloud.com/tracks/" + Integer.toString(trackID)+"/comments/";
		        				Request c = Request.to(commentresource);
		        				
		        				// The comment timestamp is the disruption's start in milliseconds
		        				// as a double string, such as 15000.0.
		        				HttpResponse commentResp = wrapper.post(
			        					c.with("comment[body]", comment)
			        					.with("comment[timestamp]", Double.toString(msOfDisruption(theDisruption))) );
		        				int resCode = commentResp.getStatusLine().getStatusCode();
		        				if (resCode == HttpStatus.SC_OK ||resCode == HttpStatus.SC_CREATED) {
				        			System.out.println("\n" + Http.formatJSON(Http.getString(commentResp)));
				        			Log.i("Comment thread", "comment added");
		        				} else {
	        						Log.i("Comment thread", "comment not added");
				        			System.err.println("Invalid status received: " + commentResp.getStatusLine());
	        						System.out.println("\n" + Http.formatJSON(Http.getString(commentResp)));
		        				}
	        				}
    
    	        			mHandler.post(mUpdateResults);
	        			}
	        			else {
	        			    System.err.println("Invalid status received: " + resp2.getStatusLine());
	                    	mHandler.post(mUpdateResults);
	        			}
                	} else {
	        		    System.err.println("Invalid status received: " + resp.getStatusLine());
                    	mHandler.post(mUpdateResults);
                	}
    			} catch (IOException e) {
    				e.printStackTrace();
                	mHandler.post(mUpdateResults);
    			} catch (JSONException e) {
    				e.printStackTrace();
                	mHandler.post(mUpdateResults);
    			}
    	        
    	    }
    	});

    	thread.start();        

    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // onPause releases the player, so coming back recreates it; the current disruption is
        // redrawn without moving the seek bar.
        if (mediaPlayer == null)
        	mediaPlayer = MediaPlayer.create(this.getApplicationContext(), Uri.parse(this.curRecording.fileName));
        if (disruptionIndex < curRecording.disruptions.size())
        	setupDisruption(curRecording.disruptions.get(disruptionIndex), false);
    }
    
    @Override
    protected void onPause() {
        
    	// Releasing here stops audio when the screen leaves the foreground; setting the field to
    	// null also ends the monitor thread's loop.
    	if (mediaPlayer != null)
		{
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
    	
        // Result code 1 carries the edited recording and its index back, the same as
        // onBackPressed.
        Intent intent = new Intent();
        intent.putExtra("curRec", curRecording);
        intent.putExtra("index", recordingIndex);
        
        setResult(1, intent);
        
        super.onPause();
    }
    
    /**
     * When seekTo falls outside the current disruption's window, walks backward or forward to the
     * nearest disruption that brackets it. This relies on disruptions being in ascending packet
     * order. Running off either end, or an empty list, leaves disruptionIndex unchanged.
     */
    public void seekDisruption(int seekTo)
	{
		if (curRecording.disruptions.size() == 0)
			return;
		Disruption seekDisruption = curRecording.disruptions.get(disruptionIndex);
		Log.i("seek a", "asdf");
		
		// The window runs from the start packet to start plus count, both converted to
		// milliseconds; inside it nothing changes. Example: with windows 0-5000 and 10000-12000
		// ms, index 0 and seekTo 11000, the forward walk passes 5000, stops at index 1 since 11000
		// <= 12000, and posts the update.
		if (!(seekTo >= msFromPacket(seekDisruption.startingpacket)) || !(seekTo <= msFromPacket(seekDisruption.startingpacket + seekDisruption.numberpacktets)))
		{
			Log.i("seek a", "asdfasdf");
			int searchIndex = disruptionIndex;
			if (seekTo < msFromPacket(seekDisruption.startingpacket))
			{
				// The backward walk stops at the first disruption starting at or before seekTo.
				while (seekTo < msFromPacket(seekDisruption.startingpacket))
				{
					if (--searchIndex < 0)
						return;
					seekDisruption = curRecording.disruptions.get(searchIndex);
					Log.i("seek disruption", "negative  -- " + Integer.toString(searchIndex));
				}
			}
			else
			{
				// The forward walk stops at the first disruption whose end is at or past seekTo,
				// even if seekTo is before its start; for seekTo 8000 in the example above it
				// still lands on index 1.
				while (seekTo > msFromPacket(seekDisruption.startingpacket + seekDisruption.numberpacktets))
				{
					++searchIndex;					
					if (searchIndex >= curRecording.disruptions.size())
						return;
					seekDisruption = curRecording.disruptions.get(searchIndex);
					Log.i("seek disruption", "positive  -- " + Integer.toString(searchIndex));
				}
			}
			disruptionIndex = searchIndex;
			updateDisruptionHandler.post(updateDisruptionRunnable);
				
		}
	}
	
	/**
	 * Sets the bar's range to the track length in milliseconds, then polls every 100 ms on a new
	 * thread, moving the bar and realigning the disruption cursor. The thread ends when the player
	 * is released, reaches its duration, stops playing, or throws. Each play or arrow press starts
	 * another thread.
	 */
	public void startSeekMonitor()
	{
		SeekBar seekBar = (SeekBar)findViewById(R.id.seekBar1);
		seekBar.setMax(mediaPlayer.getDuration());
		System.out.println("curpos" + mediaPlayer.getCurrentPosition());
		new Thread (new Runnable()
		{
			public void run()
			{
				try
				{
					while (mediaPlayer != null && mediaPlayer.getCurrentPosition() < mediaPlayer.getDuration())
					{
						if(!mediaPlayer.isPlaying())
						{
							return;
						}
						else 
						{
							SeekBar seekBar = (SeekBar)findViewById(R.id.seekBar1);
							seekBar.setProgress(mediaPlayer.getCurrentPosition());
							int millis = mediaPlayer.getCurrentPosition();
							seekDisruption(millis);
							
							try
							{
								Thread.sleep(100);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
								System.out.println("interrupt exeption" + e);
							}
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					System.out.println("my Exception" + e);
				}
			}
		}).start();
	}
	
    /**
     * Shows a disruption's date, EMF level and its position, such as "2/5" from indexOf, and
     * reloads the recording name into the title field. With seekBarUpdate the player and the bar
     * jump to the disruption's start. The adapter is pointed at d to show its classification, and
     * the upload icon reflects whether a permalink exists.
     */
    public void setupDisruption(Disruption d, boolean seekBarUpdate)
    {    	
    	TextView t = (TextView)findViewById(R.id.detailsDate);	
    	t.setText(d.date.toString());
    	
    	EditText recTitle = (EditText)findViewById(R.id.recordingName);	
    	recTitle.setText(this.curRecording.recordingName);	
    	
    	TextView disruptionCount = (TextView)findViewById(R.id.disruptionCountLabel);
    	disruptionCount.setText(String.format(Integer.toString(curRecording.disruptions.indexOf(d) + 1) + "/"+ Integer.toString(curRecording.disruptions.size())));

    	TextView emfLevel = (TextView)findViewById(R.id.emfValueLabel);	
    	emfLevel.setText(Float.toString(d.EMFLevel));
    	
    	if (seekBarUpdate) {
    		SeekBar seekBar = (SeekBar)findViewById(R.id.seekBar1);
    		mediaPlayer.seekTo((int)msOfDisruption(d));
    		seekBar.setProgress((int)msOfDisruption(d));
    	}
    	
    	classificationAdapter.setCurDisruption(d);
    	classificationAdapter.notifyDataSetChanged();
    	ImageButton uploadButton = (ImageButton)findViewById(R.id.uploadButton);
    	if (curRecording.permScUrl != null) {
    		uploadButton.setImageResource(R.drawable.viewbutton);     		
    	} else {
    		uploadButton.setImageResource(R.drawable.uploadsoundcloud);     		
    	}
    }
    
    
	/**
	 * Converts a disruption's start packet to milliseconds the same way as msFromPacket, taking
	 * the last disruption's start plus count as the recording's total packets. Returns 0 without a
	 * player; the list must not be empty.
	 */
	public double msOfDisruption(Disruption dis) {
		Disruption lastDisruption = curRecording.disruptions.get(curRecording.disruptions.size() - 1);
		double ret = 0;
		
		if (mediaPlayer == null)
			ret = 0;
		else {
			long totalPackets = lastDisruption.startingpacket + lastDisruption.numberpacktets;
			long totalMS = mediaPlayer.getDuration();
			
				
			ret = totalMS * ((double)dis.startingpacket / (double)totalPackets);
			Log.i("putms", Double.toString(ret));
		}
		return ret;		
	}
	
	/**
	 * Scales a packet number by track duration over total packets. Example: a last disruption at
	 * packet 900 with 100 packets gives 1000 total; with a 60000 ms track, packet 250 maps to
	 * 60000 * 0.25 = 15000 ms.
	 */
	public double msFromPacket(long packet) {
		double ret;

		Disruption lastDisruption = curRecording.disruptions.get(curRecording.disruptions.size() - 1);
		if (mediaPlayer == null)
			ret = 0;
		else {
			long totalPackets = lastDisruption.startingpacket + lastDisruption.numberpacktets;
			long totalMS = mediaPlayer.getDuration();
			double percentFromTotal = (double)packet / (double)totalPackets;
			ret = totalMS * percentFromTotal;
		}
		return ret;
	}



	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.i("onclicked", Integer.toString(position));
		// Stores the clicked row position as the current disruption's classification; an empty
		// list has none to classify.
		if (curRecording.disruptions.size() == 0)
			return;
		Disruption curDisruption = curRecording.disruptions.get(disruptionIndex);
		curDisruption.classification = position;	
		// The list already holds this same object, so set only makes the write explicit;
		// notifyDataSetChanged redraws the rows.
		curRecording.disruptions.set(disruptionIndex, curDisruption);
		classificationAdapter.notifyDataSetChanged();
	}
    
	@Override
	public void onBackPressed() {
	   // Builds the same result as onPause and then closes the screen.
	   Intent intent = new Intent();
       intent.putExtra("curRec", curRecording);
       intent.putExtra("index", recordingIndex);
       
       setResult(1, intent);
       finish();
	}
}
