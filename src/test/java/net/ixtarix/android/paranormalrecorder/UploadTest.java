/*
 * Tests uploading a recording from the details screen to a SoundCloud server that runs as its own
 * Java process. The test reaches that server through the port in the http.proxyPort property.
 * Before each test it starts the server for user "ghost" with password "boo" and a fresh store
 * folder, and waits until the port accepts connections. It then opens a recording with two
 * classified disruptions from the main activity and builds the details activity from the intent
 * that was started. Each test drives the login dialog and checks what the server wrote into the
 * store folder. After each test the server process is stopped.
 */
package net.ixtarix.android.paranormalrecorder;

import static net.ixtarix.android.paranormalrecorder.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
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
public class UploadTest {
	/**
	 * Arbitrary bytes sent as the track's audio; the test only checks that the server stored them
	 * byte for byte.
	 */
	private static final byte[] AUDIO = {82, 73, 70, 70, 0, 1, 2, 3, -1, -2};
	private Process soundCloud;
	private File store;
	private ActivityController<ParanormalActivity> app;
	private ShadowActivity.IntentForResult opened;
	private RecordingDetailsActivity details;

	@Before
	public void openRecording() throws Exception {
		store = Files.createTempDirectory(new File("target").toPath(), "soundcloud").toFile();
		// The build must set this property; the same value points the app's HTTP traffic at the
		// server as its proxy.
		String port = System.getProperty("http.proxyPort");
		// The server runs as a single-source-file program, and its output and errors go to a log
		// beside the store folder.
		soundCloud = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/soundcloud/SoundCloudStub.java",
				"ghost", "boo", store.getPath(), port).redirectErrorStream(true).redirectOutput(new File(store + ".log")).start();
		// Without this wait, the login could reach the port before the server has opened it.
		await(() -> listening(Integer.parseInt(port)));
		Recording recording = recording("Haunted Hall", AUDIO, 0, 40);
		// The comment assertions expect these two classifications as "EVP - Intelligible" and
		// "Human Noises".
		recording.disruptions.get(0).classification = 1;
		recording.disruptions.get(1).classification = 3;
		// Gives Robolectric's media player a 50000 ms duration for this file, so the details
		// screen can load it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.fileName), new ShadowMediaPlayer.MediaInfo(50000, 0));
		app = startWith(recording);
		analyzeList(app.get()).performItemClick(null, 0, 0);
		// Robolectric only records started activities, so the test takes the intent and builds the
		// details activity itself.
		opened = shadowOf(app.get()).getNextStartedActivityForResult();
		app.pause();
		details = Robolectric.buildActivity(RecordingDetailsActivity.class, opened.intent).setup().get();
	}

	@After
	public void stopSoundCloud() throws Exception {
		// Waiting for the process to end frees the port before the next test starts another
		// server.
		soundCloud.destroy();
		soundCloud.waitFor();
	}

	@Test
	public void uploadsTrackWithOneCommentPerDisruption() throws Exception {
		Dialog login = pressUpload();
		assertEquals("Soundcloud Login", shadowOf(login).getTitle().toString());
		login.findViewById(R.id.createSCAccountButton).performClick();
		// The sign-up button opens a view intent for the sign-up page instead of logging in.
		assertView("http://soundcloud.com/signup", shadowOf(details).getNextStartedActivity());
		login.findViewById(R.id.cancelButton).performClick();
		assertFalse(login.isShowing());
		assertEquals(View.INVISIBLE, details.findViewById(R.id.uploadProgress).getVisibility());

		Dialog dialog = logIn("ghost", "boo");
		assertEquals(View.VISIBLE, details.findViewById(R.id.uploadProgress).getVisibility());
		// The upload finishes off the main thread, so the test polls until the progress indicator
		// hides.
		await(() -> details.findViewById(R.id.uploadProgress).getVisibility() == View.INVISIBLE);
		assertFalse(dialog.isShowing());

		// The server numbers tracks from the folders already stored, so the first upload is folder
		// "1".
		assertArrayEquals(new String[] {"1"}, store.list());
		assertEquals("Haunted Hall", stored("1/title").get(0));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(store, "1/audio").toPath()));
		assertEquals(List.of("23992"), stored("1/groups"));
		List<String> comments = stored("1/comments");
		assertEquals(2, comments.size());
		// The timestamps are milliseconds; the test only checks the time text's shape, not its
		// value.
		assertTrue(comments.get(0).matches("0\\.0\tTime: .+  EMF Level: 100\\.0  Activity Type: EVP - Intelligible"));
		assertTrue(comments.get(1).matches("40000\\.0\tTime: .+  EMF Level: 140\\.0  Activity Type: Human Noises"));

		details.findViewById(R.id.rightArrowButton).performClick();
		assertEquals(R.drawable.viewbutton, imageOf((ImageButton) details.findViewById(R.id.uploadButton)));
		details.findViewById(R.id.uploadButton).performClick();
		// Once uploaded, the button opens the stored permalink, and the store still holds a single
		// track.
		assertView("http://soundcloud.com/ghost/track-1", shadowOf(details).getNextStartedActivity());
		assertEquals(1, store.list().length);

		details.onBackPressed();
		// The result is handed back by hand because Robolectric does not deliver it to the caller.
		shadowOf(app.get()).receiveResult(opened.intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
		app.resume();
		assertEquals("http://soundcloud.com/ghost/track-1", app.get().recordings.get(0).permScUrl);
		app.pause();
		// A newly built activity shows that the permalink was persisted, not just kept in memory.
		Recording restarted = Robolectric.buildActivity(ParanormalActivity.class).setup().get().recordings.get(0);
		assertEquals("http://soundcloud.com/ghost/track-1", restarted.permScUrl);
	}

	@Test
	public void failedLoginUploadsNothing() throws Exception {
		// The server answers 401 to a wrong password.
		Dialog dialog = logIn("ghost", "wrong");
		await(() -> "Login Failed. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(dialog.isShowing());
		assertEquals(0, store.list().length);
	}

	private List<String> stored(String path) throws IOException {
		return Files.readAllLines(new File(store, path).toPath());
	}

	/**
	 * The connection is opened only to see whether it succeeds, and it is closed at once.
	 */
	private static boolean listening(int port) {
		try (Socket socket = new Socket("localhost", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private Dialog pressUpload() {
		details.findViewById(R.id.uploadButton).performClick();
		return ShadowDialog.getLatestDialog();
	}

	private Dialog logIn(String user, String password) {
		Dialog dialog = pressUpload();
		((EditText) dialog.findViewById(R.id.soundcloudUserName)).setText(user);
		((EditText) dialog.findViewById(R.id.soundcloudPassword)).setText(password);
		dialog.findViewById(R.id.loginButton).performClick();
		return dialog;
	}
}
