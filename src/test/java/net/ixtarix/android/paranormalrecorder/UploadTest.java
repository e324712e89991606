package net.ixtarix.android.paranormalrecorder;

import static net.ixtarix.android.paranormalrecorder.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TabHost;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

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
	private static final byte[] AUDIO = {82, 73, 70, 70, 0, 1, 2, 3, -1, -2};
	private Process soundCloud;
	private File store;
	private ActivityController<ParanormalActivity> app;
	private ShadowActivity.IntentForResult opened;
	private RecordingDetailsActivity details;

	@Before
	public void openRecording() throws Exception {
		store = Files.createTempDirectory(new File("target").toPath(), "soundcloud").toFile();
		String port = System.getProperty("http.proxyPort");
		soundCloud = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/soundcloud/SoundCloudStub.java",
				"ghost", "boo", store.getPath(), port).redirectErrorStream(true).redirectOutput(new File(store + ".log")).start();
		await(() -> listening(Integer.parseInt(port)));
		Recording recording = recording("Haunted Hall", AUDIO, 0, 40);
		recording.disruptions.get(0).classification = 1;
		recording.disruptions.get(1).classification = 3;
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.fileName), new ShadowMediaPlayer.MediaInfo(50000, 0));
		startWith(recording).finish();
		app = Robolectric.buildActivity(ParanormalActivity.class).setup();
		((TabHost) app.get().findViewById(android.R.id.tabhost)).setCurrentTabByTag("Tab2");
		((ListView) app.get().findViewById(R.id.listView1)).performItemClick(null, 0, 0);
		opened = shadowOf(app.get()).getNextStartedActivityForResult();
		app.pause();
		details = Robolectric.buildActivity(RecordingDetailsActivity.class, opened.intent).setup().get();
	}

	@After
	public void stopSoundCloud() throws Exception {
		soundCloud.destroy();
		soundCloud.waitFor();
	}

	@Test
	public void uploadsTrackWithOneCommentPerDisruption() throws IOException {
		Dialog login = pressUpload();
		assertEquals("Soundcloud Login", shadowOf(login).getTitle().toString());
		login.findViewById(R.id.createSCAccountButton).performClick();
		Intent signup = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, signup.getAction());
		assertEquals("http://soundcloud.com/signup", signup.getDataString());
		login.findViewById(R.id.cancelButton).performClick();
		assertFalse(login.isShowing());
		assertEquals(View.INVISIBLE, details.findViewById(R.id.uploadProgress).getVisibility());

		Dialog dialog = logIn("ghost", "boo");
		assertEquals(View.VISIBLE, details.findViewById(R.id.uploadProgress).getVisibility());
		await(() -> details.findViewById(R.id.uploadProgress).getVisibility() == View.INVISIBLE);
		assertFalse(dialog.isShowing());

		assertArrayEquals(new String[] {"1"}, store.list());
		assertEquals("Haunted Hall", stored("1/title").get(0));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(store, "1/audio").toPath()));
		assertEquals(List.of("23992"), stored("1/groups"));
		List<String> comments = stored("1/comments");
		assertEquals(2, comments.size());
		assertTrue(comments.get(0).matches("0\\.0\tTime: .+  EMF Level: 100\\.0  Activity Type: EVP - Intelligible"));
		assertTrue(comments.get(1).matches("40000\\.0\tTime: .+  EMF Level: 140\\.0  Activity Type: Human Noises"));

		details.findViewById(R.id.rightArrowButton).performClick();
		assertEquals(R.drawable.viewbutton, shadowOf(((ImageButton) details.findViewById(R.id.uploadButton)).getDrawable()).getCreatedFromResId());
		details.findViewById(R.id.uploadButton).performClick();
		Intent view = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://soundcloud.com/ghost/track-1", view.getDataString());
		assertEquals(1, store.list().length);

		details.onBackPressed();
		shadowOf(app.get()).receiveResult(opened.intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
		app.resume();
		assertEquals("http://soundcloud.com/ghost/track-1", app.get().recordings.get(0).permScUrl);
		assertEquals(1, app.get().recordings.get(0).soundcloudID.intValue());
		app.pause();
		Recording restarted = Robolectric.buildActivity(ParanormalActivity.class).setup().get().recordings.get(0);
		assertEquals("http://soundcloud.com/ghost/track-1", restarted.permScUrl);
	}

	@Test
	public void failedLoginUploadsNothing() {
		for (String password : new String[] {"wrong", ""}) {
			ShadowToast.reset();
			Dialog dialog = logIn("ghost", password);
			await(() -> "Login Failed. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(dialog.isShowing());
			dialog.dismiss();
		}
		assertEquals(0, store.list().length);
	}

	private List<String> stored(String path) throws IOException {
		return Files.readAllLines(new File(store, path).toPath());
	}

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

	/** Runs the main looper until the upload threads have brought about the condition. */
	private static void await(BooleanSupplier condition) {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
