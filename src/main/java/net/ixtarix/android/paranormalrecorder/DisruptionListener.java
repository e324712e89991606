package net.ixtarix.android.paranormalrecorder;

/**
 * Implemented by anything that must react to each detected Disruption.
 */
public interface DisruptionListener {
	
	// This is called when a given Disruption is detected.
	public void newDisruption(Disruption d);

}
