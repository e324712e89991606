package net.ixtarix.android.paranormalrecorder;

import static net.ixtarix.android.paranormalrecorder.Fixtures.text;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, its host here, and prints what its opening screen shows.
 * Run it with the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() {
		ParanormalActivity activity = Robolectric.buildActivity(ParanormalActivity.class).setup().get();
		TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
		System.out.println("Paranormal Recorder is running: " + activity.getClass().getSimpleName());
		for (String tag : new String[] {"Tab1", "Tab2"}) {
			String label = shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getIndicatorLabel();
			System.out.println("Tab: " + label + (tag.equals(tabHost.getCurrentTabTag()) ? " (shown)" : ""));
		}
		System.out.println("Button: " + text(activity, R.id.playButtonText));
		System.out.println("EMF reading: " + text(activity, R.id.emfCurrent));
		System.out.println("Recordings saved: " + activity.recordings.size());
	}
}
