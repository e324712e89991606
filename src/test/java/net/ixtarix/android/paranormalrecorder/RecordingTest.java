/*
 * Tests recording end to end through the dashboard's start button, and directly against
 * ParaRecorder. SteppedMic is set as the ShadowAudioRecord source, so each packet passes only on
 * step(), and the test decides which sensor readings fall in which packet. The tests check
 * disruption start packets, lengths and EMF levels, the written WAV file, saving and reloading
 * recordings, and that a quiet recording is not kept.
 */
package net.ixtarix.android.paranormalrecorder;

import static net.ixtarix.android.paranormalrecorder.Fixtures.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
	/**
	 * Bytes per packet here: four packets must give a file of 44 + 4 * PACKET bytes.
	 */
	private static final int PACKET = 22050;
	private final SteppedMic mic = new SteppedMic();
	private final List<Disruption> found = new ArrayList<Disruption>();

	@Before
	public void feedMicrophone() {
		ShadowAudioRecord.setSource(mic);
	}

	@After
	public void clearMicrophone() {
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void evpDetectionMarksDisruptionsAndKeepsTheRecording() throws Exception {
		ParanormalActivity activity = Robolectric.buildActivity(ParanormalActivity.class).setup().get();
		activity.findViewById(R.id.startButton).performClick();
		assertEquals("Stop EVP Detection", text(activity, R.id.playButtonText));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.statusText).getVisibility());
		mic.awaitRead();
		// Starting creates curRecording with its file in an "AudioRecorder" directory.
		File wav = new File(activity.curRecording.fileName);
		assertEquals("AudioRecorder", wav.getParentFile().getName());
		// Magnitudes are 120, 120, 40 and 150 uT against thresholds of 30..70. Packets 0 and 1
		// form a disruption of length 2 at 120 EMF. Packet 2 closes it. Packet 3 opens one of
		// length 1 at 150 EMF, delivered at stop.
		float[][] readings = {{120, 0, 0}, {120, 0, 0}, {40, 0, 0}, {0, 0, 150}};
		for (int packet = 0; packet < readings.length; packet++) {
			activity.onSensorChanged(magnetic(readings[packet][0], readings[packet][1], readings[packet][2]));
			mic.step();
		}
		// Closing first lets the pending read return 0 so the loop can end when stop joins it.
		mic.close();
		activity.findViewById(R.id.startButton).performClick();

		assertEquals("Start EVP Detection", text(activity, R.id.playButtonText));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.statusText).getVisibility());
		assertEquals("Review paranormal activity in Analyze Tab", ShadowToast.getTextOfLatestToast());
		Recording recording = activity.recordings.get(0);
		assertEquals("At Home", recording.recordingName);
		assertFalse(recording.recEnd.before(recording.recStart));
		assertEquals(2, recording.disruptions.size());
		assertDisruption(recording.disruptions.get(0), 0, 2, 120);
		assertDisruption(recording.disruptions.get(1), 3, 1, 150);
		assertFalse(recording.disruptions.get(0).date.before(recording.recStart));

		byte[] file = Files.readAllBytes(wav.toPath());
		assertWavHeader(file, 4 * PACKET);
		// SteppedMic fills packet n with the byte n, so the middle byte of each packet shows the
		// order.
		for (int packet = 0; packet < 4; packet++)
			assertEquals(packet + 1, file[44 + packet * PACKET + PACKET / 2]);

		ListView list = analyzeList(activity);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("At Home", rowText(list, 0, R.id.txtTitle));
	}

	@Test
	public void quietRecordingStoppedByPauseKeepsNothing() {
		ActivityController<ParanormalActivity> controller = Robolectric.buildActivity(ParanormalActivity.class).setup();
		ParanormalActivity activity = controller.get();
		activity.findViewById(R.id.startButton).performClick();
		mic.awaitRead();
		// 40 uT is between the thresholds, so no packet is active; pausing stops the recording and
		// drops it.
		activity.onSensorChanged(magnetic(40, 0, 0));
		mic.step();
		mic.close();
		controller.pause();

		assertFalse(activity.paraRecorder.isRecording);
		assertEquals("No paranormal activity detected", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.recordings.isEmpty());
	}

	@Test
	public void recordingsPersistAcrossStarts() throws Exception {
		// The second Attic disruption starts at packet 40, so its EMF is 140 and its date 2040 ms.
		ParanormalActivity started = startWith(recording("Attic", new byte[4], 5, 40), recording("Cellar", new byte[4], 7)).get();
		assertEquals(2, started.recordings.size());
		Recording attic = started.recordings.get(0);
		assertEquals("Attic", attic.recordingName);
		assertDisruption(attic.disruptions.get(1), 40, 10, 140);
		assertEquals(2040, attic.disruptions.get(1).date.getTime());
		assertEquals("Cellar", started.recordings.get(1).recordingName);

		File saved = new File(new File(attic.fileName).getParentFile(), "ParanormalRecordings.dat");
		// With the last 9 bytes cut off the saved file, a reload still yields the first recording
		// and only that one.
		Files.write(saved.toPath(), Arrays.copyOf(Files.readAllBytes(saved.toPath()), (int) saved.length() - 9));
		assertEquals(1, Robolectric.buildActivity(ParanormalActivity.class).setup().get().recordings.size());
	}

	@Test
	public void disruptionRunsWhileActivityIsReportedEachPacket() {
		// Packet 0 is active and packet 1 is quiet, giving (0, 1, 90). Reports of 95 and 99 in
		// packet 2 open one run at 95, 80 extends it through packet 3, and quiet packet 4 closes
		// it as (2, 2, 95).
		ParaRecorder recorder = start(recorder());
		recorder.setParaActivityDetected(true, 90);
		mic.step();
		assertTrue(found.isEmpty());
		mic.step();
		assertEquals(1, found.size());
		assertDisruption(found.get(0), 0, 1, 90);
		recorder.setParaActivityDetected(true, 95);
		recorder.setParaActivityDetected(true, 99);
		mic.step();
		recorder.setParaActivityDetected(true, 80);
		mic.step();
		assertEquals(1, found.size());
		mic.step();
		assertEquals(2, found.size());
		assertDisruption(found.get(1), 2, 2, 95);
		stop(recorder);
		assertEquals(2, found.size());
	}

	@Test
	public void openDisruptionReachesTheListenerAtStop() {
		ParaRecorder recorder = start(recorder());
		mic.step();
		recorder.setParaActivityDetected(true, 180);
		// Packet 1 is counted active; the second report lands in packet 2, which is never counted
		// because close makes that read return 0, so stop delivers (1, 1, 180).
		mic.step();
		recorder.setParaActivityDetected(true, 180);
		stop(recorder);
		assertEquals(1, found.size());
		assertDisruption(found.get(0), 1, 1, 180);
	}

	@Test
	public void activityOutsideARecordingIsIgnored() {
		ParaRecorder recorder = recorder();
		// Reports before start and after stop both find isRecording false.
		recorder.setParaActivityDetected(true, 150);
		start(recorder);
		mic.step();
		stop(recorder);
		recorder.setParaActivityDetected(true, 150);
		assertTrue(found.isEmpty());
	}

	private ParaRecorder recorder() {
		ParaRecorder recorder = new ParaRecorder();
		// Every closed disruption is collected in found.
		recorder.disruptionListener = found::add;
		recorder.setupRecorder();
		return recorder;
	}

	private ParaRecorder start(ParaRecorder recorder) {
		// Waits until the thread blocks in its first read, so the next reports fall into packet 0.
		recorder.startRecording(new File(RuntimeEnvironment.getApplication().getCacheDir(), "r.wav").getPath());
		mic.awaitRead();
		return recorder;
	}

	private void stop(ParaRecorder recorder) {
		mic.close();
		recorder.stopRecording();
		assertFalse(recorder.isRecording);
	}

	private static void assertDisruption(Disruption d, long start, long length, float emf) {
		assertEquals(start, d.startingpacket);
		assertEquals(length, d.numberpacktets);
		assertEquals(emf, d.EMFLevel, 0.001f);
		// New disruptions are never classified.
		assertEquals(0, d.classification);
	}

	private static void assertWavHeader(byte[] file, int dataLength) {
		ByteBuffer header = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
		// The file is the 44-byte header followed by exactly the packets read.
		assertEquals(44 + dataLength, file.length);
		assertEquals("RIFF", new String(file, 0, 4));
		assertEquals("WAVEfmt ", new String(file, 8, 8));
		assertEquals("data", new String(file, 36, 4));
		// offset and value: RIFF size, fmt size, sample rate, byte rate, data size
		int[] ints = {4, 36 + dataLength, 16, 16, 24, 44100, 28, 88200, 40, dataLength};
		for (int i = 0; i < ints.length; i += 2)
			assertEquals("at " + ints[i], ints[i + 1], header.getInt(ints[i]));
		// PCM, mono, block align, bits per sample
		short[] shorts = {20, 1, 22, 1, 32, 2, 34, 16};
		for (int i = 0; i < shorts.length; i += 2)
			assertEquals("at " + shorts[i], shorts[i + 1], header.getShort(shorts[i]));
	}
}
