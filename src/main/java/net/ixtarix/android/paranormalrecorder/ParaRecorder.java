/*
 * Records the microphone on a background thread into a WAV file. It writes 44 zero bytes first and
 * overwrites them with the real header once the read loop ends. Each buffer read is one packet.
 * setParaActivityDetected, called from another thread, marks the current packet as active.
 * packetRecorded runs on the recording thread after each write and either lengthens the open
 * Disruption or closes it and hands it to disruptionListener. The synchronized methods share
 * packet, disruption and activityInPacket. setupRecorder must run before startRecording.
 */
package net.ixtarix.android.paranormalrecorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

/**
 * Records the microphone to a WAV file, one buffer (a packet) at a time, and turns the
 * paranormal activity reported while recording into Disruptions counted in packets.
 */
public class ParaRecorder
{
	private static final int RECORDER_SAMPLERATE = 44100;
	private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	private static final int WAV_HEADER_SIZE = 44;

	/**
	 * Written by the caller's thread and read by the recording loop, so it is volatile.
	 */
	public volatile boolean isRecording = false;
	public DisruptionListener disruptionListener;
	private AudioRecord recorder;
	private int bufferSize;
	private Thread recordingThread;
	private long packet;
	private Disruption disruption;
	private boolean activityInPacket;

	public void setupRecorder()
	{
		// The platform's minimum buffer for 44100 Hz mono 16-bit audio; it sizes both the
		// AudioRecord and each read, so a packet holds at most this many bytes.
		bufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, bufferSize);
	}

	public void startRecording(final String fileName)
	{
		// Packets are counted from 0 for each recording, so startingpacket values are offsets into
		// this file.
		packet = 0;
		isRecording = true;
		recorder.startRecording();
		recordingThread = new Thread(new Runnable()
		{
			public void run()
			{
				writeAudioDataToFile(fileName);
			}
		}, "ParaRecorder Thread");
		recordingThread.start();
	}

	public void stopRecording()
	{
		// The loop exits once its current read returns. join then waits for the header to be
		// written and the last packetRecorded, and only after that is a still-open disruption
		// closed.
		isRecording = false;
		recorder.stop();
		try
		{
			recordingThread.join();
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag; closeDisruption still runs without waiting for the
			// thread.
			Thread.currentThread().interrupt();
		}
		closeDisruption();
	}

	/**
	 * Activity reported while recording opens a Disruption at the current packet, or keeps the
	 * open one growing through the current packet.
	 */
	public synchronized void setParaActivityDetected(boolean detected, double emf)
	{
		// Reports before start or after stop never open a disruption.
		if (!detected || !isRecording)
			return;
		activityInPacket = true;
		// Only the first report of a run sets the date and EMF level; later reports only keep it
		// alive. For example, reports of 95 and then 99 give EMFLevel 95.
		if (disruption == null)
		{
			disruption = new Disruption();
			disruption.startingpacket = packet;
			disruption.date = new Date(System.currentTimeMillis());
			disruption.EMFLevel = (float) emf;
		}
	}

	private synchronized void packetRecorded()
	{
		// activityInPacket is only set together with an open disruption, so disruption is non-null
		// here. The first active packet counts as 1.
		if (activityInPacket)
			disruption.numberpacktets++;
		else
			closeDisruption();
		// Each packet needs its own report to extend the run.
		activityInPacket = false;
		packet++;
	}

	private synchronized void closeDisruption()
	{
		if (disruption != null)
		{
			// Runs on the recording thread, or on the thread calling stopRecording;
			// disruptionListener must be set by then.
			disruptionListener.newDisruption(disruption);
			disruption = null;
		}
		activityInPacket = false;
	}

	private void writeAudioDataToFile(String fileName)
	{
		byte[] data = new byte[bufferSize];
		try
		{
			RandomAccessFile out = new RandomAccessFile(fileName, "rw");
			out.setLength(0);
			out.write(new byte[WAV_HEADER_SIZE]);
			long audioLength = 0;
			while (isRecording)
			{
				int read = recorder.read(data, 0, bufferSize);
				// Zero or negative results are neither written nor counted as packets.
				if (read > 0)
				{
					out.write(data, 0, read);
					audioLength += read;
					packetRecorded();
				}
			}
			out.seek(0);
			out.write(wavHeader(audioLength));
			out.close();
		}
		catch (IOException e)
		{
			Log.e("ParaRecorder", "could not write " + fileName, e);
		}
	}

	/**
	 * Builds a 44-byte little-endian PCM header. For audioLength 88200 it gives a RIFF size of
	 * 88236, a byte rate of 88200 and a block align of 2.
	 */
	static byte[] wavHeader(long audioLength)
	{
		int channels = 1;
		int bitsPerSample = 16;
		int blockAlign = channels * bitsPerSample / 8;
		ByteBuffer header = ByteBuffer.allocate(WAV_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size excludes the 8 bytes of the "RIFF" tag and the size field itself.
		header.put("RIFF".getBytes()).putInt((int) (audioLength + WAV_HEADER_SIZE - 8)).put("WAVE".getBytes());
		// fmt chunk length 16 and format code 1, meaning uncompressed PCM.
		header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels);
		header.putInt(RECORDER_SAMPLERATE).putInt(RECORDER_SAMPLERATE * blockAlign);
		header.putShort((short) blockAlign).putShort((short) bitsPerSample);
		header.put("data".getBytes()).putInt((int) audioLength);
		return header.array();
	}
}
