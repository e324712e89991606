package net.ixtarix.android.paranormalrecorder;

import static org.junit.Assert.*;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	@Test
	public void startShowsDashboardAndSwitchesTabs() {
		ActivityController<ParanormalActivity> controller = Robolectric.buildActivity(ParanormalActivity.class).setup();
		ParanormalActivity activity = controller.get();
		TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
		assertEquals("Tab1", tabHost.getCurrentTabTag());
		assertEquals("Start EVP Detection", ((TextView) activity.findViewById(R.id.playButtonText)).getText().toString());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.statusText).getVisibility());
		assertEquals(-31.5f, ((NeedleView) activity.findViewById(R.id.minNeedle)).rotation, 0.001f);
		assertEquals(-13.5f, ((NeedleView) activity.findViewById(R.id.maxNeedle)).rotation, 0.001f);
		Fragment dashboard = activity.getSupportFragmentManager().findFragmentByTag("Tab1");

		tabHost.setCurrentTabByTag("Tab2");
		Fragment analyze = activity.getSupportFragmentManager().findFragmentByTag("Tab2");
		assertTrue(analyze instanceof AnalyzeActivity);
		assertTrue(analyze.isVisible());
		assertTrue(dashboard.isHidden());
		assertNotNull(activity.findViewById(R.id.listView1));

		tabHost.setCurrentTabByTag("Tab1");
		assertSame(dashboard, activity.getSupportFragmentManager().findFragmentByTag("Tab1"));
		assertTrue(dashboard.isVisible());
		assertTrue(analyze.isHidden());

		tabHost.setCurrentTabByTag("Tab2");
		controller.recreate();
		assertEquals("Tab2", ((TabHost) controller.get().findViewById(android.R.id.tabhost)).getCurrentTabTag());
		assertTrue(controller.get().findViewById(R.id.listView1).isShown());
	}
}
