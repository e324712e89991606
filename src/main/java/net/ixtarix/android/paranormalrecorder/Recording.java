/*
 * Serializable data for one recording: name, audio file path, start and end times, SoundCloud
 * track ID and link, and its disruptions; toString shows the name.
 */
package net.ixtarix.android.paranormalrecorder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class Recording implements Serializable {
	private static final long serialVersionUID = 2892588191948665711L;
	String recordingName;
	Number soundcloudID;
	String permScUrl;
	ArrayList<Disruption> disruptions;
	Date recStart;
	public Date recEnd;
	String fileName;
	
	/**
	 * Leaves every field null, including disruptions.
	 */
	public Recording()
	{
		
	}
	
	public Recording(String name, Date date, String fileName) {
		recordingName = name;
		recStart = date;
		this.fileName = fileName;
		this.disruptions = new ArrayList<Disruption>(); 
	}
	
	@Override
	public String toString() {
		return recordingName;
	}
}
