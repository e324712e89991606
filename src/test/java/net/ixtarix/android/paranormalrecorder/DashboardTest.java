/*
 * Robolectric tests of the dashboard and the EMF meter screen. They cover tab switching that keeps
 * each fragment and restores the tab after recreate, live magnetic readings shown as a uT
 * magnitude with a needle and a light, the link buttons, thresholds set by seek bars and saved in
 * "prefs", and the meter fragment's needle angles. Sensor events come from Fixtures.magnetic. The
 * thresholds default to 30 and 70 uT.
 */
package net.ixtarix.android.paranormalrecorder;

import static net.ixtarix.android.paranormalrecorder.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TabHost;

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
		assertEquals("Start EVP Detection", text(activity, R.id.playButtonText));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.statusText).getVisibility());
		// Needle angles for the default thresholds of 30 and 70 uT.
		assertEquals(-31.5f, needle(activity, R.id.minNeedle).rotation, 0.001f);
		assertEquals(-13.5f, needle(activity, R.id.maxNeedle).rotation, 0.001f);
		// Switching tabs hides the dashboard fragment rather than removing it, so the same
		// instance comes back.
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
		// Recreating the activity keeps Tab2 selected and its list on screen.
		controller.recreate();
		assertEquals("Tab2", ((TabHost) controller.get().findViewById(android.R.id.tabhost)).getCurrentTabTag());
		assertTrue(controller.get().findViewById(R.id.listView1).isShown());
	}

	@Test
	public void dashboardShowsLiveReadings() {
		ParanormalActivity activity = Robolectric.buildActivity(ParanormalActivity.class).setup().get();
		// The magnitude is sqrt(30² + 40²) = 50 uT, between 30 and 70, so the light is off; 120 uT
		// is above 70, so it is on.
		activity.onSensorChanged(magnetic(30, 40, 0));
		assertEquals("50 uT", text(activity, R.id.emfCurrent));
		assertEquals(activity.rawValueToRotationDegrees(50), needle(activity, R.id.emfNeedle).rotation, 0.001f);
		assertEquals(R.drawable.lightoff, light(activity));

		activity.onSensorChanged(magnetic(0, 0, 120));
		assertEquals("120 uT", text(activity, R.id.emfCurrent));
		assertEquals(R.drawable.lighton, light(activity));

		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("Tab2");
		// While Analyze is showing, readings no longer update the dashboard's text.
		activity.onSensorChanged(magnetic(0, 0, 50));
		assertEquals("120 uT", text(activity, R.id.emfCurrent));
	}

	@Test
	public void dashboardLinksOpenPagesAndTheMeter() {
		ParanormalActivity activity = Robolectric.buildActivity(ParanormalActivity.class).setup().get();
		// Each link button starts an ACTION_VIEW intent for its page; the EMF details button opens
		// EmfActivity.
		activity.findViewById(R.id.facebookButton).performClick();
		assertView("http://www.facebook.com/ParanormalRecorder", shadowOf(activity).getNextStartedActivity());
		activity.findViewById(R.id.soundcloudButton).performClick();
		assertView("http://soundcloud.com/groups/paranormal-recordings", shadowOf(activity).getNextStartedActivity());
		activity.findViewById(R.id.emfDetailsButton).performClick();
		assertEquals(EmfActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void emfMeterSetsAndSavesThresholds() {
		ActivityController<ParanormalActivity> dashboard = Robolectric.buildActivity(ParanormalActivity.class).setup();
		dashboard.get().findViewById(R.id.emfDetailsButton).performClick();
		Intent open = shadowOf(dashboard.get()).getNextStartedActivity();
		// Pausing the dashboard lets its later resume pick up the thresholds the meter saves.
		dashboard.pause();
		EmfActivity meter = Robolectric.buildActivity(EmfActivity.class, open).setup().get();
		SeekBar min = (SeekBar) meter.findViewById(R.id.seekBarMin);
		SeekBar max = (SeekBar) meter.findViewById(R.id.seekBarMax);
		// Bars run from 0 to 200 uT and start at the defaults.
		assertEquals(200, max.getMax());
		assertEquals(30, min.getProgress());
		assertEquals(70, max.getProgress());

		// sqrt(60² + 80²) = 100 uT is above 70, so the light is on; after the thresholds move to
		// 90..120 the same reading turns it off.
		meter.onSensorChanged(magnetic(0, 60, 80));
		assertEquals("100 uT", text(meter, R.id.emfCurrent));
		assertEquals(R.drawable.lighton, light(meter));

		drag(max, 120);
		drag(min, 90);
		assertEquals("120 uT", text(meter, R.id.maxLabel));
		assertEquals("90 uT", text(meter, R.id.minLabel));
		// The meter screen turns its needles with held RotateAnimations, so the angle is read from
		// the animation.
		assertEquals(meter.rawValueToRotationDegrees(120), angleOf(meter.findViewById(R.id.maxNeedle)), 0.01f);
		assertEquals(meter.rawValueToRotationDegrees(90), angleOf(meter.findViewById(R.id.minNeedle)), 0.01f);
		meter.onSensorChanged(magnetic(0, 60, 80));
		assertEquals(R.drawable.lightoff, light(meter));
		assertSaved(meter, 90, 120);

		// A new meter starts from the saved thresholds.
		EmfActivity reopened = Robolectric.buildActivity(EmfActivity.class).setup().get();
		assertEquals(90, ((SeekBar) reopened.findViewById(R.id.seekBarMin)).getProgress());
		assertEquals(120, ((SeekBar) reopened.findViewById(R.id.seekBarMax)).getProgress());

		// Resuming rereads the thresholds, moving the dashboard's needles and switching its light
		// off at 100 uT.
		dashboard.resume();
		assertEquals(dashboard.get().rawValueToRotationDegrees(90), needle(dashboard.get(), R.id.minNeedle).rotation, 0.001f);
		assertEquals(dashboard.get().rawValueToRotationDegrees(120), needle(dashboard.get(), R.id.maxNeedle).rotation, 0.001f);
		dashboard.get().onSensorChanged(magnetic(0, 60, 80));
		assertEquals(R.drawable.lightoff, light(dashboard.get()));

		// The default buttons put back 30 and 70 and save them.
		reopened.findViewById(R.id.minDefaultButton).performClick();
		reopened.findViewById(R.id.maxDefaultButton).performClick();
		assertSaved(reopened, 30, 70);
	}

	@Test
	public void lightIsOffOnlyStrictlyBetweenThresholds() {
		EmfActivity meter = Robolectric.buildActivity(EmfActivity.class).setup().get();
		ParanormalActivity activity = Robolectric.buildActivity(ParanormalActivity.class).setup().get();
		// At exactly 30 and 70 the light stays on; it is off only strictly between the thresholds,
		// on both screens alike.
		float[] readings = {29.9f, 30, 31, 69.9f, 70};
		boolean[] on = {true, true, false, false, true};
		for (int i = 0; i < readings.length; i++) {
			meter.onSensorChanged(magnetic(readings[i], 0, 0));
			activity.onSensorChanged(magnetic(readings[i], 0, 0));
			int expected = on[i] ? R.drawable.lighton : R.drawable.lightoff;
			assertEquals("at " + readings[i], expected, light(meter));
			assertEquals("at " + readings[i], expected, light(activity));
		}
	}

	@Test
	public void barsStayOrderedAndSaveWhenADragEnds() {
		EmfActivity meter = Robolectric.buildActivity(EmfActivity.class).setup().get();
		SeekBar min = (SeekBar) meter.findViewById(R.id.seekBarMin);
		SeekBar max = (SeekBar) meter.findViewById(R.id.seekBarMax);
		// Max cannot fall below min: 10 is raised to 30 and the label follows. Min cannot pass
		// max: 150 is held at 30. Setting progress without a drag saves nothing.
		max.setProgress(10);
		assertEquals(30, max.getProgress());
		assertEquals("30 uT", text(meter, R.id.maxLabel));
		min.setProgress(150);
		assertEquals(30, min.getProgress());
		assertFalse(meter.getSharedPreferences("prefs", 0).contains("maxThreshold"));
		// A drag past the bar's end stops at 200, and ending the drag saves both values.
		drag(max, 250);
		assertEquals(200, max.getProgress());
		assertSaved(meter, 30, 200);
	}

	@Test
	public void emfMeterFragmentTurnsItsNeedles() {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		EmfMeterFragment meter = new EmfMeterFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, meter).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		// The fragment sets View rotation: 20 uT gives -45, 110 gives 0 and 200 gives 45 degrees.
		meter.setMinNeedle(20);
		meter.setEmfNeedle(110);
		meter.setMaxNeedle(200);
		assertEquals(-45f, meter.getView().findViewById(R.id.minNeedle).getRotation(), 0.001f);
		assertEquals(0f, meter.getView().findViewById(R.id.emfNeedle).getRotation(), 0.001f);
		assertEquals(45f, meter.getView().findViewById(R.id.maxNeedle).getRotation(), 0.001f);
	}

	/**
	 * Start, move and stop, as a touch would; saving happens at stop.
	 */
	private static void drag(SeekBar bar, int progress) {
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(bar);
		bar.setProgress(progress);
		listener.onStopTrackingTouch(bar);
	}

	/**
	 * -1 as the default makes a missing key fail the check.
	 */
	private static void assertSaved(Activity activity, int min, int max) {
		SharedPreferences prefs = activity.getSharedPreferences("prefs", 0);
		assertEquals(min, prefs.getInt("minThreshold", -1));
		assertEquals(max, prefs.getInt("maxThreshold", -1));
	}

	/** The angle a needle's held RotateAnimation ends at. */
	private static float angleOf(View needle) {
		Animation animation = needle.getAnimation();
		// Giving the animation view and parent sizes lets it resolve its pivot. Sampling at 1000
		// ms after a start at 0 reads its final state.
		animation.initialize(10, 100, 100, 100);
		animation.setStartTime(0);
		Transformation transformation = new Transformation();
		animation.getTransformation(1000, transformation);
		float[] values = new float[9];
		transformation.getMatrix().getValues(values);
		// A rotation matrix has cos in MSCALE_X and sin in MSKEW_Y whatever the pivot, so atan2 of
		// the two gives the angle.
		return (float) Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]));
	}

	private static int light(Activity activity) {
		return imageOf((ImageView) activity.findViewById(R.id.lightImage));
	}

	private static NeedleView needle(Activity activity, int id) {
		return (NeedleView) activity.findViewById(id);
	}
}
