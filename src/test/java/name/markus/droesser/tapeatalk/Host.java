/*
 * Static helpers that act as the Android host and device in Robolectric tests. They mount external
 * storage, grant the microphone and feed AudioRecord reads, register media durations, wire the
 * recording service's binder to bindService, and fire the recorder's periodic callback by hand.
 * Most helpers reach the service's Recorder through onBind, so they need a created
 * RemoteRecordService. micPeriod and encode also need a recording already started. Test classes
 * call device in their setup before they build the service or activity under test.
 */
package name.markus.droesser.tapeatalk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Android host's and the device's part in the tests: storage, microphone, the recording
 * service handed to binds, and the AudioRecord's periodic callback.
 */
public class Host
{
	public static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** Mounts storage and grants the microphone, which gives samples of the value micValue. */
	public static void device(final byte micValue)
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// Every read fills the whole requested range with micValue and reports all of it as read,
		// whether or not the read blocks.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking)
			{
				for(int i = offsetInBytes; i < offsetInBytes + sizeInBytes; i++)
					audioData[i] = micValue;
				return sizeInBytes;
			}
		});
	}

	/** A microphone whose bytes count up: the n-th byte it gives is (byte) n. */
	public static void countingMic()
	{
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			// The count lives in the source, so it carries on from one read to the next, and the
			// byte cast wraps it every 256 bytes.
			int n;

			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking)
			{
				for(int i = offsetInBytes; i < offsetInBytes + sizeInBytes; i++)
					audioData[i] = (byte) n++;
				return sizeInBytes;
			}
		});
	}

	/** The device's media framework knows the compressed file's length. */
	public static void mediaLength(File f, long millis)
	{
		// The duration is stored as a string of milliseconds keyed by the file's exact path, so
		// only lookups of that same path get it.
		ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
	}

	/** Creates RemoteRecordService as the host does and hands its binder to binds. */
	public static ServiceController<RemoteRecordService> recordService()
	{
		Intent intent = new Intent(app(), RemoteRecordService.class);
		ServiceController<RemoteRecordService> controller = Robolectric.buildService(RemoteRecordService.class, intent).create();
		// Registering the created service's binder is what lets a bindService call on this
		// component connect; returning the controller lets a test drive the service's lifecycle
		// further.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), RemoteRecordService.class), controller.get().onBind(intent));
		return controller;
	}

	public static Recorder recorder(RemoteRecordService service)
	{
		// The cast holds because onBind hands back the Recorder itself.
		return (Recorder) service.onBind(new Intent());
	}

	/** The device's periodic callback: the recorder's listener drains one buffer. */
	public static void micPeriod(RemoteRecordService service)
	{
		AudioRecord audioRecord = recorder(service).audioRecord;
		// The private listener is read by reflection and called directly in place of the device's
		// callback; this needs a started recording whose AudioRecord has a position listener.
		AudioRecord.OnRecordPositionUpdateListener listener = ReflectionHelpers.getField(audioRecord, "mPositionListener");
		listener.onPeriodicNotification(audioRecord);
	}

	public static MediaRecorder encoder(RemoteRecordService service)
	{
		return recorder(service).mediaRecorder;
	}

	/** The device's encoder: the MediaRecorder of a compressed recording writes bytes to its output file. */
	public static File encode(RemoteRecordService service, byte[] bytes) throws IOException
	{
		// The path is the one the recorder gave its MediaRecorder, so this needs a compressed
		// recording that has already set its output file.
		File f = new File(shadowOf(encoder(service)).getOutputPath());
		try(FileOutputStream out = new FileOutputStream(f))
		{
			out.write(bytes);
		}
		// A fixed length of one second is registered so that length lookups on the written file
		// succeed.
		mediaLength(f, 1000);
		return f;
	}

	/** The send intent offered by the chooser, the next activity that the activity started. */
	public static Intent sent(Activity activity)
	{
		// Takes the activity off the started-activity queue, so a second call sees the next one.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static File recordingFolder()
	{
		return new File(RemoteRecordService.getRecordingPath(app()));
	}

	/** A 16 kHz mono 16-bit WAV file of dataBytes bytes of value fill in the recording folder. */
	public static File wav(String name, int dataBytes, byte fill) throws IOException
	{
		File f = new File(recordingFolder(), name);
		f.getParentFile().mkdirs();
		// Standard 44-byte header: RIFF size is 36 plus the data, a 16-byte fmt chunk with PCM
		// format 1 and one channel, byte rate 32000 = 16000 Hz × 2 bytes, block align 2 and 16
		// bits; e.g. dataBytes 32000 holds one second.
		ByteBuffer b = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataBytes);
		while(b.hasRemaining())
			b.put(fill);
		try(FileOutputStream out = new FileOutputStream(f))
		{
			out.write(b.array());
		}
		return f;
	}
}
