package net.ixtarix.android.paranormalrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;

/** Test helpers: a microphone that lets one packet through at a time, sensor readings, recordings. */
class Fixtures {

	/** Each read waits for step() and fills packet n with the byte n; after close() reads give 0. */
	static class SteppedMic implements ShadowAudioRecord.AudioRecordSource {
		private final Semaphore entered = new Semaphore(0);
		private final Semaphore go = new Semaphore(0);
		private volatile boolean closed;
		private byte packets;

		@Override
		public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
			entered.release();
			go.acquireUninterruptibly();
			if (closed) {
				go.release();
				return 0;
			}
			Arrays.fill(data, offset, offset + size, ++packets);
			return size;
		}

		/** Waits until the recorder asks for the next packet. */
		void awaitRead() {
			entered.acquireUninterruptibly();
		}

		/** Lets one packet through and waits until the recorder has counted it. */
		void step() {
			go.release();
			awaitRead();
		}

		void close() {
			closed = true;
			go.release();
		}
	}

	static SensorEvent magnetic(float x, float y, float z) {
		return SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
				.setValues(new float[] {x, y, z}).build();
	}

	static int imageOf(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	static void assertView(String url, Intent intent) {
		org.junit.Assert.assertEquals(Intent.ACTION_VIEW, intent.getAction());
		org.junit.Assert.assertEquals(url, intent.getDataString());
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Runs the main looper until another thread meets the condition, for 20 s at most. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		org.junit.Assert.assertTrue(condition.getAsBoolean());
	}

	/** A recording whose file holds the given bytes, with one disruption per start packet, each 10 packets long. */
	static Recording recording(String name, byte[] audio, long... startingPackets) throws IOException {
		String fileName = Environment.getExternalStorageDirectory().getPath() + "/" + name + ".wav";
		try (FileOutputStream out = new FileOutputStream(fileName)) {
			out.write(audio);
		}
		Recording recording = new Recording(name, new Date(1000), fileName);
		for (long start : startingPackets) {
			Disruption d = new Disruption();
			d.startingpacket = start;
			d.numberpacktets = 10;
			d.date = new Date(2000 + start);
			d.EMFLevel = 100 + start;
			recording.disruptions.add(d);
		}
		return recording;
	}

	/** Gives the app the recordings and pauses it, which saves them, then starts it again. */
	static ActivityController<ParanormalActivity> startWith(Recording... recordings) {
		ActivityController<ParanormalActivity> first = Robolectric.buildActivity(ParanormalActivity.class).setup();
		first.get().recordings.addAll(Arrays.asList(recordings));
		first.pause();
		return Robolectric.buildActivity(ParanormalActivity.class).setup();
	}

	static ListView analyzeList(ParanormalActivity activity) {
		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("Tab2");
		return (ListView) activity.findViewById(R.id.listView1);
	}

	static String rowText(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}
}
