/*
 * Hosts the two tabs, reads the magnetometer, and owns both the recording list and the recorder
 * that writes audio. Each sensor reading is turned into a field strength, shown on the dashboard
 * needles and compared with the stored thresholds in checkLight; a reading outside them flags the
 * recorder, which reports disruptions back through newDisruption into the current Recording. Start
 * and stop calls come from the dashboard fragment, and a stopped recording is kept only if it
 * gathered disruptions. The list is read from external storage in onCreate and written back in
 * onPause, after any running recording is stopped so that it is included.
 */
package net.ixtarix.android.paranormalrecorder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

public class ParanormalActivity extends FragmentActivity implements SensorEventListener, TabHost.OnTabChangeListener, DisruptionListener
{
	private TabHost			mTabHost;
	/**
	 * Maps each tab tag to its TabInfo; onTabChanged looks tags up here, so every tab added in
	 * initialiseTabHost must also be put here.
	 */
	private HashMap mapTabInfo = new HashMap();
	/**
	 * Tab shown last; null until the first onTabChanged call, which lets that call skip hiding.
	 */
	private TabInfo mLastTab = null;
	private SensorManager mSensorManager;
	private Sensor mMagnetometer;
	public ArrayList<Recording> recordings;
	public ParaRecorder paraRecorder;
	private static final String AUDIO_RECORDER_FILE_EXT_WAV = ".wav";
	private static final String AUDIO_RECORDER_FOLDER = "AudioRecorder";
	/**
	 * Recording in progress, set by startRecording and filled by newDisruption, which needs it to
	 * be non-null.
	 */
	public Recording curRecording = null;
	PowerManager.WakeLock wl;
	/**
	 * Fragments are created by onTabChanged on first visit and then only hidden and shown, so
	 * their views and state survive tab switches.
	 */
	Fragment tab1;
	Fragment tab2;
	/* Magnetometer */
	float oldEmf;
	float minAngle = -45;
	float maxAngle = 45;
	float minReading = 0;
	float maxReading = 200;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paranormal_activity);
		// Initialise the TabHost
		this.initialiseTabHost(savedInstanceState);
		// On recreation, replaces the default first tab chosen in initialiseTabHost with the tab
		// saved by onSaveInstanceState.
		if (savedInstanceState != null)
		{
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab")); // set the tab as per the saved state
		}
		
		loadRecordings();

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_GAME);
		paraRecorder = new ParaRecorder();
		// Routes the recorder's disruption callbacks to newDisruption before the recorder is set
		// up.
		paraRecorder.disruptionListener = this;
		paraRecorder.setupRecorder();
		PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		// acquired in onResume, released in onPause
		wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putString("tab", mTabHost.getCurrentTabTag()); // save the tab selected
		super.onSaveInstanceState(outState);
	}

	/**
	 * Initialise the Tab Host
	 */
	private void initialiseTabHost(Bundle args)
	{
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();
		TabInfo tabInfo = null;
		ParanormalActivity.addTab(this, this.mTabHost, this.mTabHost.newTabSpec("Tab1").setIndicator("Dashboard"), (tabInfo = new TabInfo("Tab1", MainActivity.class, args)));
		this.mapTabInfo.put(tabInfo.tag, tabInfo);
		ParanormalActivity.addTab(this, this.mTabHost, this.mTabHost.newTabSpec("Tab2").setIndicator("Analyze"), (tabInfo = new TabInfo("Tab2", AnalyzeActivity.class, args)));
		this.mapTabInfo.put(tabInfo.tag, tabInfo);
		// Default to first tab
		this.onTabChanged("Tab1");
		mTabHost.setOnTabChangedListener(this);
	}

	/**
	 * Add Tab content to the Tabhost
	 */
	private static void addTab(ParanormalActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo)
	{
		// Attach a Tab view factory to the spec
		tabSpec.setContent(activity.new TabFactory(activity));
		String tag = tabSpec.getTag();
		// Check to see if we already have a fragment for this tab, probably
		// from a previously saved state.  If so, deactivate it, because our
		// initial state is that a tab isn't shown.
		tabInfo.fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
		if (tabInfo.fragment != null && !tabInfo.fragment.isDetached())
		{
			FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
			ft.detach(tabInfo.fragment);
			ft.commit();
			// Applies the detach at once, before the tab is added and can be selected.
			activity.getSupportFragmentManager().executePendingTransactions();
		}

		tabHost.addTab(tabSpec);
	}

	@Override
	public void onTabChanged(String tag)
	{
		TabInfo newTab = (TabInfo) this.mapTabInfo.get(tag);
		// Reselecting the current tab does nothing.
		if (mLastTab != newTab)
		{
			FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
			// Hides the other tab's fragment rather than detaching it, so its view and state stay
			// alive.
			if (mLastTab != null)
			{
				if (tag == "Tab1")
				{
					if (tab2 != null)
						ft.hide(tab2);
				}
				else if (tag == "Tab2")
				{
					if (tab1 != null)
						ft.hide(tab1);
				}
			}
			if (newTab != null)
			{
				if (tag == "Tab1")
				{
					// The first visit adds the fragment to R.id.realtabcontent under the tab's
					// tag; later visits only show it.
					if (tab1 == null)
					{
						Log.i("tabchanged", "creating tab 1 fragment");
						tab1 = Fragment.instantiate(this, MainActivity.class.getName(), newTab.args);
						ft.add(R.id.realtabcontent, tab1, newTab.tag);
					}
					else
						ft.show(tab1);
				}
				else if (tag == "Tab2")
				{
					if (tab2 == null)
					{
						Log.i("tabchanged", "creating tab 2 fragment");
						tab2 = Fragment.instantiate(this, AnalyzeActivity.class.getName(), newTab.args);
						ft.add(R.id.realtabcontent, tab2, newTab.tag);
					}
					else
						ft.show(tab2);
				}
			}
			mLastTab = newTab;
			ft.commit();
			// Runs the transaction now so the fragment's view can be looked up right after the
			// switch.
			this.getSupportFragmentManager().executePendingTransactions();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onPause()
	{

		// Releases the sensor and wake lock, then stops a running recording before saving, so the
		// just-finished Recording is in the list that saveRecordings writes.
		mSensorManager.unregisterListener(this);

		wl.release();
		if (paraRecorder.isRecording)
			stopRecording();
		saveRecordings();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		wl.acquire();
		mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_GAME);


		SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
		int minValue = settings.getInt("minThreshold", 30);
		int maxValue = settings.getInt("maxThreshold", 70);
		// The dashboard view may not be built yet, so needles and labels are refreshed only once
		// it exists; this repeats the dashboard's own setup so thresholds and recording state are
		// current after returning from other screens.
		if (tab1.getView() != null)
		{
			final NeedleView minNeedle = (NeedleView) tab1.getView().findViewById(R.id.minNeedle);
			final NeedleView maxNeedle = (NeedleView) tab1.getView().findViewById(R.id.maxNeedle);
			maxNeedle.rotation = rawValueToRotationDegrees(maxValue);
			minNeedle.rotation = rawValueToRotationDegrees(minValue);
			TextView playButtonText;
			TextView statusText;
			statusText = (TextView) tab1.getView().findViewById(R.id.statusText);
			if (paraRecorder.isRecording)
			{
				playButtonText = (TextView) tab1.getView().findViewById(R.id.playButtonText);
				statusText.setVisibility(View.VISIBLE);
				playButtonText.setText("Stop EVP Detection");
			}
			else
			{
				playButtonText = (TextView) tab1.getView().findViewById(R.id.playButtonText);
				statusText.setVisibility(View.INVISIBLE);
				playButtonText.setText("Start EVP Detection");
			}

		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{

	}

	@Override
	public void onSensorChanged(SensorEvent sensorEvent)
	{
		// Field strength is the length of the three-axis vector in microtesla, e.g. (30, 40, 0)
		// gives 50.
		double emfMagnitude = Math.sqrt(sensorEvent.values[0] * sensorEvent.values[0] + sensorEvent.values[1] * sensorEvent.values[1] + sensorEvent.values[2] * sensorEvent.values[2]);
		// Needles are updated only while the dashboard tab is the one showing.
		if (mLastTab.tag.equals("Tab1"))
		{

			if (tab1.getView() != null)
			{
				// #.## prints at most two decimals, e.g. 50.456 becomes 50.46.
				DecimalFormat twoDForm = new DecimalFormat("#.##");
				String stringValue = twoDForm.format(emfMagnitude);
				TextView emfTextview = (TextView) tab1.getView().findViewById(R.id.emfCurrent);
				emfTextview.setText(stringValue + " uT");

				final NeedleView emfNeedle = (NeedleView) tab1.getView().findViewById(R.id.emfNeedle);
				final NeedleView minNeedle = (NeedleView) tab1.getView().findViewById(R.id.minNeedle);
				final NeedleView maxNeedle = (NeedleView) tab1.getView().findViewById(R.id.maxNeedle);
				Animation anim;

				emfNeedle.rotation = rawValueToRotationDegrees((float) emfMagnitude);

				// Rotates from the last angle to the new one about the pixel point (0, needle
				// height), the needle's bottom-left corner; a 1 ms duration with fill-after makes
				// it an instant jump that stays in place.
				anim = new RotateAnimation(oldEmf, rawValueToRotationDegrees((float) emfMagnitude), 0.0f, emfNeedle.getHeight());
				anim.setFillAfter(true);

				// The length of a single animation cycle in milliseconds.
				anim.setDuration(1);
				emfNeedle.startAnimation(anim);
				oldEmf = rawValueToRotationDegrees((float) emfMagnitude);
				/* Min and Max needle */
				SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
				int minValue = settings.getInt("minThreshold", 30);
				int maxValue = settings.getInt("maxThreshold", 70);
				float minValueF = rawValueToRotationDegrees(minValue);
				float maxValueF = rawValueToRotationDegrees(maxValue);

				// From and to the same angle, so these only hold the threshold needles at the
				// stored values on every reading.
				anim = new RotateAnimation(minValueF, minValueF, 0.0f, minNeedle.getHeight());
				anim.setFillAfter(true);

				// The length of a single animation cycle in milliseconds.
				anim.setDuration(1);
				minNeedle.startAnimation(anim);

				anim = new RotateAnimation(maxValueF, maxValueF, 0.0f, maxNeedle.getHeight());
				anim.setFillAfter(true);

				// The length of a single animation cycle in milliseconds.
				anim.setDuration(1);
				maxNeedle.startAnimation(anim);
				checkLight(emfMagnitude);

			}
		}
	}

	protected void checkLight(double emf)
	{
		SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
		int minValue = settings.getInt("minThreshold", 30);
		int maxValue = settings.getInt("maxThreshold", 70);
		// Truncates before comparing, and both bounds are exclusive: 45.9 becomes 45 and lies
		// between 30 and 70, turning the light off, while 70.4 becomes 70 and counts as outside.
		int _emf = (int) emf;
		ImageView lightImage = (ImageView) findViewById(R.id.lightImage);

		if (_emf > minValue && _emf < maxValue)
		{
			lightImage.setImageResource(R.drawable.lightoff);
		}
		else
		{
			lightImage.setImageResource(R.drawable.lighton);
			// Each reading outside the band passes its strength to the recorder.
			paraRecorder.setParaActivityDetected(true, emf);
		}
	}

	public float rawValueToRotationDegrees(float raw)
	{
		// Same clamp and scale as the dashboard's copy: 20..200 over 0..200 maps to −36..45
		// degrees, e.g. 100 gives 0.
		if (raw < 20)
			raw = 20;
		if (raw > 200)
			raw = 200;
		float percent = (raw - minReading) / (maxReading - minReading);
		float angleRange = maxAngle - minAngle;
		return (percent * angleRange + minAngle);
	}

	public void startRecording()
	{
		// The audio path is fixed here at start, named by the current time in milliseconds.
		curRecording = new Recording("At Home", new Date(System.currentTimeMillis()), getFilename());
		paraRecorder.startRecording(curRecording.fileName);
	}

	public void stopRecording()
	{
		paraRecorder.stopRecording();

		curRecording.recEnd = new Date(System.currentTimeMillis());
		// Only recordings with at least one disruption join the list.
		if (curRecording.disruptions.size() > 0)
		{
			recordings.add(curRecording);
			Toast.makeText(this, "Review paranormal activity in Analyze Tab", Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this, "No paranormal activity detected", Toast.LENGTH_LONG).show();
		}
	}

	private String getFilename()
	{
		String filepath = Environment.getExternalStorageDirectory().getPath();
		File file = new File(filepath, AUDIO_RECORDER_FOLDER);

		if (!file.exists())
		{
			file.mkdirs();
		}

		return (file.getAbsolutePath() + "/" + System.currentTimeMillis() + AUDIO_RECORDER_FILE_EXT_WAV);
	}

	class TabFactory implements TabHost.TabContentFactory
	{

		private final Context mContext;

		public TabFactory(Context context)
		{
			mContext = context;
		}

		/**
		 * (non-Javadoc)
		 * 
		 * @see android.widget.TabHost.TabContentFactory#createTabContent(java.lang.String)
		 */
		public View createTabContent(String tag)
		{
			// Returns an empty zero-size view because each tab's real content is a fragment placed
			// in R.id.realtabcontent by onTabChanged.
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}

	}

	/**
	 * Pairs a tab tag with its fragment class and arguments; fragment is filled by addTab with any
	 * fragment left from a saved state.
	 */
	private class TabInfo
	{
		private String tag;
		private Class clss;
		private Bundle args;
		private Fragment fragment;

		TabInfo(String tag, Class clazz, Bundle args)
		{
			this.tag = tag;
			this.clss = clazz;
			this.args = args;
		}

	}

	public void saveRecordings()
	{
		try
		{
			final String path = Environment.getExternalStorageDirectory().getPath() + "/ParanormalRecordings.dat";
			try (FileOutputStream fileOutStream = new FileOutputStream(path);
				ObjectOutputStream objectOutStream = new ObjectOutputStream(fileOutStream))
			{
				// The count is written first and loadRecordings reads it first, so both methods
				// must keep this layout.
				objectOutStream.writeInt(recordings.size());
				for (Recording r : recordings)
				{
					objectOutStream.writeObject(r);
				}
			}
		}
		catch (Exception e)
		{
			// Any failure is only logged, and onPause carries on.
			e.printStackTrace();
		}
	}

	private void loadRecordings()
	{
		try
		{
			final String path = Environment.getExternalStorageDirectory().getPath() + "/ParanormalRecordings.dat";
			FileInputStream fileInStream = new FileInputStream(path);
			// The file lies in shared storage, so only the classes that a saved recording holds are read.
			ObjectInputStream objectInStream = new ObjectInputStream(fileInStream)
			{
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
				{
					// Any class outside this list ends the read with an exception caught below;
					// Number is listed because Integer's serialized form names it as its
					// superclass.
					if (!Arrays.asList(Recording.class.getName(), Disruption.class.getName(), ArrayList.class.getName(),
							Date.class.getName(), Number.class.getName(), Integer.class.getName()).contains(desc.getName()))
						throw new InvalidClassException(desc.getName(), "not part of a recording");
					return super.resolveClass(desc);
				}
			};

			int count = objectInStream.readInt();
			// The list is created only after the count is read, so a missing or unreadable file
			// leaves it null until the catch makes it empty.
			recordings = new ArrayList<Recording>();
			for (int c = 0; c < count; ++c)
			{
				recordings.add((Recording) objectInStream.readObject());
			}
			objectInStream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Keeps the recordings read before a failure, so that one bad entry does not lose them all.
			if (recordings == null)
				recordings = new ArrayList<Recording>();
		}
	}

	@Override
	public void newDisruption(Disruption d)
	{
		// Called by the recorder through disruptionListener; startRecording must have set
		// curRecording first.
		curRecording.disruptions.add(d);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		// Replaces the edited recording in place at the returned index, which defaults to 0 when
		// none is sent; data must be non-null here.
		if (requestCode == 12345)
		{
			Recording modifiedRec = (Recording) data.getSerializableExtra("curRec");
			int index = data.getIntExtra("index", 0);
			recordings.set(index, modifiedRec);
			Log.i("result hit", "resssult hit");
		}

	}
}
