/*
 * Tests RemoteRecordService by sending it the operation extras that widgets and notifications
 * carry. Each test then checks the Recorder's state, the foreground notification's title, toasts,
 * whether the service stopped itself, and the WAV it writes. setUp gives a microphone whose every
 * byte reads 5, builds and creates the service, and keeps its Recorder. op and press feed intents
 * through startCommand with a rising start id. The level meter and both widget providers are
 * checked against the same service.
 */
package name.markus.droesser.tapeatalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.view.View;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import name.markus.droesser.tapeatalkpro.Launcher;
import name.markus.droesser.tapeatalkpro.R;
import name.markus.droesser.tapeatalkpro.RecordWidgetProvider;

/** RemoteRecordService driven by the operation intents that widgets and notifications send, and the widgets. */
@RunWith(RobolectricTestRunner.class)
public class RecordServiceTest
{
	/**
	 * Extra key under which each intent names its operation, such as recordstart, recordpause or
	 * recordstop.
	 */
	static final String OP = "name.markus.droesser.tapeatalk.operation";
	ServiceController<RemoteRecordService> service;
	Recorder recorder;
	/**
	 * Raised before each command, so every start command carries a new id, as the system would
	 * give.
	 */
	int startId;

	@Before
	public void setUp()
	{
		Host.device((byte) 5);
		service = Robolectric.buildService(RemoteRecordService.class).create();
		recorder = Host.recorder(service.get());
	}

	void op(String operation)
	{
		service.withIntent(new Intent(Host.app(), RemoteRecordService.class).putExtra(OP, operation)).startCommand(0, ++startId);
	}

	String title()
	{
		// The foreground notification's title reflects the recorder's state, e.g. Recording,
		// Recording paused or Recorder ready.
		return shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentTitle().toString();
	}

	@Test
	public void operationsRecordPauseAndStop() throws Exception
	{
		op("recordstart");
		assertTrue(recorder.isRecording());
		File file = new File(recorder.getFilePath());
		assertTrue(file.exists());
		assertEquals("Recording", title());
		// One periodic callback while recording drains a buffer into the file, so the data part
		// ends up longer than zero.
		Host.micPeriod(service.get());

		op("recordpause");
		assertTrue(recorder.isPaused());
		assertEquals("Recording paused", title());
		// The length taken while paused must equal the final length: the callback during the pause
		// adds no samples, and stopping adds no bytes.
		long length = file.length();
		Host.micPeriod(service.get());

		op("recordstop");
		assertFalse(recorder.isRecording());
		assertEquals("Recorder ready", title());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		byte[] bytes = Files.readAllBytes(file.toPath());
		assertEquals(length, bytes.length);
		ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(bytes, 0, 4));
		assertEquals("WAVEfmt ", new String(bytes, 8, 8));
		// The RIFF size at offset 4 counts everything after the first 8 bytes, and the data size
		// at offset 40 counts everything after the 44-byte header.
		assertEquals(bytes.length - 8, header.getInt(4));
		assertEquals(16000, header.getInt(24));
		assertEquals("data", new String(bytes, 36, 4));
		assertEquals(bytes.length - 44, header.getInt(40));
		assertTrue(bytes.length > 44);
		// Every sample byte is the 5 that the microphone from setUp gives.
		for(int i = 44; i < bytes.length; i++)
			assertEquals(5, bytes[i]);
	}

	/** A sticky restart (null intent) shows the state the recorder is in. */
	@Test
	public void restartWithoutIntentRestoresState() throws Exception
	{
		service.get().onStartCommand(null, 0, ++startId);
		assertEquals("Recorder ready", title());
		assertFalse(recorder.isRecording());

		op("recordstart");
		op("recordpause");
		// The restart comes while paused, so the paused title must come back without the recording
		// resuming.
		service.get().onStartCommand(null, 0, ++startId);
		assertEquals("Recording paused", title());
		assertTrue(recorder.isRecording() && recorder.isPaused());
	}

	/** A second pause (widget tapped twice) keeps the paused recording's service; "recordstart" resumes without a failure toast. */
	@Test
	public void pausedRecordingSurvivesPauseAndResumesQuietly() throws Exception
	{
		op("recordstart");
		op("recordpause");
		op("recordpause");
		assertTrue(recorder.isRecording() && recorder.isPaused());
		assertFalse("a paused recording must not stop its service", shadowOf(service.get()).isStoppedBySelf());

		// recordstart on a paused recording resumes it rather than treating the start as refused.
		op("recordstart");
		assertFalse(recorder.isPaused());
		assertEquals("Recording", title());
		assertFalse("resuming is no failure", ShadowToast.showedToast("Recording could not be started"));
	}

	/** The device's encoder, which can't be prepared. */
	@Implements(MediaRecorder.class)
	public static class BrokenEncoder extends ShadowMediaRecorder
	{
		@Implementation
		@Override
		protected void prepare()
		{
			throw new IllegalStateException("no encoder");
		}
	}

	/** A start refused for want of the microphone, or by the compressed recording's encoder. */
	@Test
	@Config(shadows = BrokenEncoder.class)
	public void startWithoutMicPermissionOrEncoderLeavesNothingRecording() throws Exception
	{
		shadowOf(Host.app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
		// false tries the compressed recording through MediaRecorder and true the WAV recording;
		// each attempt must fail, show the toast, stop the service and leave no file.
		for(boolean wav : new boolean[] {false, true})
		{
			Host.app().getSharedPreferences("_prefs", 0).edit().putBoolean("hqmodeenabled", wav).commit();
			op("recordstart");
			assertFalse(recorder.isRecording());
			assertEquals("Recording could not be started", ShadowToast.getTextOfLatestToast());
			assertTrue(shadowOf(service.get()).isStoppedBySelf());
			File[] left = Host.recordingFolder().listFiles();
			// listFiles gives null when the folder was never made, which counts as empty here.
			assertEquals("no empty recording is left behind", 0, left == null ? 0 : left.length);
			ShadowToast.reset();
		}
		// No MediaRecorder is kept after the failed starts.
		assertNull(recorder.mediaRecorder);
	}

	/** The level meter: the squared mean level of the samples, window after window; 8-bit samples centre on 128. */
	@Test
	public void meterGivesTheSquaredMeanLevel() throws Exception
	{
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking)
			{
				// -1000, little-endian
				for(int i = offsetInBytes; i < offsetInBytes + sizeInBytes; i += 2)
				{
					audioData[i] = 0x18;
					audioData[i + 1] = (byte) 0xFC;
				}
				return sizeInBytes;
			}
		});
		recorder.startRecording(true, AudioFormat.ENCODING_PCM_16BIT, false, 16000);
		// Every sample is -1000, so each square and the squared mean over any window are 1e6; the
		// second call checks that the next window gives the same.
		assertEquals(1e6, recorder.getAmplitude(50), 0);
		assertEquals(1e6, recorder.getAmplitude(50), 0);
		recorder.stopRecording();

		// Switches the microphone to constant 8-bit samples; micPeriod drains one buffer before
		// the meter is read.
		Host.device((byte) 0x90);
		recorder.startRecording(true, AudioFormat.ENCODING_PCM_8BIT, false, 16000);
		Host.micPeriod(service.get());
		// 0x90 is 144 as an unsigned 8-bit sample, 16 above the centre 128, so the squared mean is
		// 16² = 256.
		assertEquals(256, recorder.getAmplitude(50), 0);
	}

	/** A widget button as the home screen presses it: its PendingIntent starts the service with its operation. */
	void press(View widget, int id)
	{
		widget.findViewById(id).performClick();
		// The click's PendingIntent lands in the app's started-service queue; it is taken from
		// there and delivered to this test's service, as the system would deliver it.
		Intent started = shadowOf(Host.app()).getNextStartedService();
		assertEquals(RemoteRecordService.class.getName(), started.getComponent().getClassName());
		service.withIntent(started).startCommand(0, ++startId);
	}

	@Test
	public void widgetsOpenLauncherAndSendOperations() throws Exception
	{
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(Host.app()));
		// Widget id 1 uses the first provider and id 2 the second, so both layouts go through the
		// same buttons.
		Class<?>[] providers = {RecordWidgetProvider.class, RecordWidgetProvider2x2.class};
		for(int id = 1; id <= 2; id++)
		{
			ComponentName provider = new ComponentName(Host.app(), providers[id - 1]);
			widgets.bindAppWidgetId(id, provider);
			// The update broadcast makes the provider build the widget's views; idle delivers it
			// before the views are read.
			Host.app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
			Host.idle();
			View view = widgets.getViewFor(id);
			view.findViewById(R.id.widget_activitystart).performClick();
			assertEquals(Launcher.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
			press(view, R.id.widget_servicestart);
			assertTrue(recorder.isRecording());
			press(view, R.id.widget_servicepause);
			assertTrue(recorder.isPaused());
			press(view, R.id.widget_servicestop);
			assertFalse(recorder.isRecording());
		}
	}
}
