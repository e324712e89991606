/*
 * Robolectric tests of the Analyze tab and the recording details screen. They cover listing and
 * deleting recordings through a confirmation dialog, stepping through and classifying disruptions,
 * renaming, handing results back to the main screen, and turning disruption packets into playback
 * times. Fixtures write small recording files, and startWith saves them and starts the app again,
 * so each test begins from stored data. cellar's file is registered with ShadowMediaPlayer as
 * 60000 ms long.
 */
package net.ixtarix.android.paranormalrecorder;

import static net.ixtarix.android.paranormalrecorder.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AnalyzeTest {
	private Recording attic;
	private Recording cellar;

	@Before
	public void recordings() throws Exception {
		// Disruptions start at the listed packets, each 10 packets long, with EMF 100 plus the
		// start.
		attic = recording("Attic", new byte[] {1, 2, 3}, 0, 40);
		cellar = recording("Cellar", new byte[] {4, 5}, 0, 40, 80);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cellar.fileName), new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	@Test
	public void analyzeTabListsAndDeletesRecordings() {
		ParanormalActivity activity = startWith(attic, cellar).get();
		ListView list = analyzeList(activity);
		assertEquals("Cellar", rowText(list, 1, R.id.txtTitle));
		assertEquals(cellar.recStart.toString(), rowText(list, 1, R.id.txtDetail));
		View deleteText = activity.findViewById(R.id.deleteText);
		assertEquals(View.INVISIBLE, deleteText.getVisibility());

		// The delete button toggles a delete mode: the first press shows the hint and a toast, the
		// second hides the hint.
		activity.findViewById(R.id.deleteButton).performClick();
		assertEquals("Choose a recording to delete.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, deleteText.getVisibility());
		activity.findViewById(R.id.deleteButton).performClick();
		assertEquals(View.INVISIBLE, deleteText.getVisibility());

		activity.findViewById(R.id.deleteButton).performClick();
		// In delete mode a row click asks about that recording and leaves delete mode at once.
		list.performItemClick(null, 0, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Delete Recording", shadowOf(dialog).getTitle().toString());
		assertEquals("Would you like to delete this recording?  Attic", ((TextView) dialog.findViewById(R.id.confmessage)).getText().toString());
		assertEquals(View.INVISIBLE, deleteText.getVisibility());
		// Cancel keeps both the list entry and the file.
		dialog.findViewById(R.id.cancelButton).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(2, activity.recordings.size());
		assertTrue(new File(attic.fileName).exists());

		activity.findViewById(R.id.deleteButton).performClick();
		list.performItemClick(null, 0, 0);
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.deleteButton).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(new File(attic.fileName).exists());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Cellar", rowText(list, 0, R.id.txtTitle));
		// A freshly started activity loads one recording, so the deletion was saved.
		assertEquals(1, Robolectric.buildActivity(ParanormalActivity.class).setup().get().recordings.size());
	}

	@Test
	public void detailsStepClassifyRenameAndReturn() {
		ActivityController<ParanormalActivity> controller = startWith(attic, cellar);
		ParanormalActivity activity = controller.get();
		ListView list = analyzeList(activity);
		// Outside delete mode a row click starts the details screen for a result, passing the row
		// index.
		list.performItemClick(null, 1, 1);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(12345, started.requestCode);
		assertEquals(1, started.intent.getIntExtra("index", -1));
		// The main screen is paused before details opens, as it would be when another screen takes
		// over.
		controller.pause();
		RecordingDetailsActivity details = Robolectric.buildActivity(RecordingDetailsActivity.class, started.intent).setup().get();

		assertEquals(cellar.disruptions.get(0).date.toString(), text(details, R.id.detailsDate));
		assertEquals("Cellar", text(details, R.id.recordingName));
		// "1/3" is the first of three disruptions; 100.0 is 100 plus its start packet 0.
		assertEquals("1/3", text(details, R.id.disruptionCountLabel));
		assertEquals("100.0", text(details, R.id.emfValueLabel));
		// Right arrow wraps from 3/3 back to 1/3, and left arrow from 1/3 to 3/3, whose EMF is 100
		// + 80.
		String[] counts = {"2/3", "3/3", "1/3"};
		for (String count : counts) {
			details.findViewById(R.id.rightArrowButton).performClick();
			assertEquals(count, text(details, R.id.disruptionCountLabel));
		}
		details.findViewById(R.id.leftArrowButton).performClick();
		assertEquals("3/3", text(details, R.id.disruptionCountLabel));
		assertEquals("180.0", text(details, R.id.emfValueLabel));

		ListView labels = (ListView) details.findViewById(R.id.disruptionList);
		// Six classification rows; a new disruption has classification 0, so row 0 is checked
		// until row 3 is picked.
		assertEquals(6, labels.getAdapter().getCount());
		assertEquals("Human Noise", rowText(labels, 3, R.id.classificationLabel));
		assertEquals(R.drawable.checked, check(labels, 0));
		labels.performItemClick(null, 3, 3);
		assertEquals(R.drawable.unchecked, check(labels, 0));
		assertEquals(R.drawable.checked, check(labels, 3));

		EditText name = (EditText) details.findViewById(R.id.recordingName);
		name.setText("Cellar stairs");
		// The done action commits the new name before back finishes the screen.
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		details.onBackPressed();
		assertTrue(details.isFinishing());
		// The result is passed back by hand, then resume lets the list show the change.
		shadowOf(activity).receiveResult(started.intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
		controller.resume();

		assertEquals("Cellar stairs", rowText(list, 1, R.id.txtTitle));
		assertEquals(3, activity.recordings.get(1).disruptions.get(2).classification);
		controller.pause();
		// A fresh activity sees the rename and classification, so pause saved them.
		Recording saved = Robolectric.buildActivity(ParanormalActivity.class).setup().get().recordings.get(1);
		assertEquals("Cellar stairs", saved.recordingName);
		assertEquals(3, saved.disruptions.get(2).classification);
	}

	@Test
	public void playbackFollowsAndSeeksDisruptions() throws Exception {
		ActivityController<RecordingDetailsActivity> controller = details(cellar);
		RecordingDetailsActivity details = controller.get();
		SeekBar bar = (SeekBar) details.findViewById(R.id.seekBar1);
		// Play sets the bar's range to the registered 60000 ms.
		details.findViewById(R.id.playButton).performClick();
		assertEquals(60000, bar.getMax());
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
		// 1 marks the bar so a later monitor poll can be seen overwriting it with the 5000 ms
		// player position.
		bar.setProgress(1);
		awaitMonitorPoll(bar);
		assertEquals(5000, bar.getProgress());

		details.findViewById(R.id.rightArrowButton).performClick();
		// 26666 is 40/90 of 60000. 40 is the second disruption's start packet, and 90 is where the
		// last one ends (80 + 10).
		assertEquals(26666, bar.getProgress());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2/3", text(details, R.id.disruptionCountLabel));
		assertEquals(26666, bar.getProgress());
		Thread.sleep(150); // the monitor that Play started sees the pause and ends

		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		// The marker again, so awaitMonitorPoll sees the monitor running during the drag.
		bar.setProgress(1);
		drag.onStartTrackingTouch(bar);
		awaitMonitorPoll(bar);
		// 55000 lies in the third span, 53333..60000, so releasing the bar selects 3/3.
		bar.setProgress(55000);
		drag.onStopTrackingTouch(bar);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3/3", text(details, R.id.disruptionCountLabel));
		controller.pause(); // releases the player, which ends the monitor
		Thread.sleep(150);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits until the player's seek monitor has moved the bar off the value 1, then lets it finish that
	 * poll, so that its next one comes 100 ms later.
	 */
	private static void awaitMonitorPoll(SeekBar bar) throws InterruptedException {
		// Gives up after about 500 tries of 2 ms; the test's later asserts then fail instead.
		for (int i = 0; i < 500 && bar.getProgress() == 1; i++)
			Thread.sleep(2);
		Thread.sleep(20);
	}

	@Test
	public void packetsMapOntoPlaybackTime() throws Exception {
		// Disruptions start at 250 and 900; lengthening the second to 100 makes the recording end
		// at packet 1000, so packet 250 is 250/1000 of 60000 = 15000 ms.
		Recording hall = recording("Hall", new byte[1], 250, 900);
		hall.disruptions.get(1).numberpacktets = 100;
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(hall.fileName), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ActivityController<RecordingDetailsActivity> controller = details(hall);
		assertEquals(15000, controller.get().msOfDisruption(hall.disruptions.get(0)), 0.001);
		assertEquals(60000, controller.get().msFromPacket(1000), 0.001);
		// Pausing releases the player, and msOfDisruption gives 0 until resume restores it.
		controller.pause();
		assertEquals(0, controller.get().msOfDisruption(hall.disruptions.get(0)), 0.001);
		assertEquals(15000, controller.resume().get().msOfDisruption(hall.disruptions.get(0)), 0.001);
	}

	@Test
	public void seekingFindsTheDisruptionAroundTheTime() {
		RecordingDetailsActivity details = details(cellar).get();
		// Spans in ms: 1/3 0..6666, 2/3 26666..33333, 3/3 53333..60000.
		int[] seeks = {30000, 3000, 15000, 40000, 61000, 5000};
		// A time inside a span picks that disruption; a time in a gap, such as 15000, picks the
		// next one; a time past the end, such as 61000, keeps the last.
		String[] counts = {"2/3", "1/3", "2/3", "3/3", "3/3", "1/3"};
		for (int i = 0; i < seeks.length; i++) {
			details.seekDisruption(seeks[i]);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("seek to " + seeks[i], counts[i], text(details, R.id.disruptionCountLabel));
		}
	}

	private static ActivityController<RecordingDetailsActivity> details(Recording recording) {
		// Opens details straight from a Recording in the "curRec" extra, without the main screen.
		return Robolectric.buildActivity(RecordingDetailsActivity.class, new Intent().putExtra("curRec", recording)).setup();
	}

	private static int check(ListView labels, int position) {
		// Builds a fresh row and reads which drawable its check image was made from.
		return imageOf((ImageView) labels.getAdapter().getView(position, null, labels).findViewById(R.id.classificationCheck));
	}
}
