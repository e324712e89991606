package net.ixtarix.android.paranormalrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Environment;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Semaphore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;

/** Test helpers: a microphone that lets one packet through at a time, sensor readings, recordings. */
class Fixtures {

	/** Each read waits for step(); packet n is filled with the byte n. After close() reads return 0. */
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

	/** Saves the recordings as the app does, then starts the app, which loads them. */
	static ParanormalActivity startWith(Recording... recordings) {
		ParanormalActivity first = Robolectric.buildActivity(ParanormalActivity.class).setup().get();
		first.recordings.addAll(Arrays.asList(recordings));
		first.saveRecordings();
		return Robolectric.buildActivity(ParanormalActivity.class).setup().get();
	}
}
