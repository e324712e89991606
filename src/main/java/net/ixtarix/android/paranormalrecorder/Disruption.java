/*
 * Serializable record of one detected disruption: its packet span, time, classification index
 * (default 0) and EMF level.
 */
package net.ixtarix.android.paranormalrecorder;

import java.io.Serializable;
import java.util.Date;

public class Disruption implements Serializable {
	
	private static final long serialVersionUID = 2932460608597456685L;

	long startingpacket;
	long numberpacktets;

	Date date;
	
	int classification = 0;
	
	float EMFLevel;


}
