/*
 * Tests the main screen against a real RemoteRecordService bound through its AIDL stub. They cover
 * recording WAV and compressed files, pausing and resuming at the seek position, playback, the row
 * and options menus, hardware keys, settings and refusals to record. setUp builds a fresh service
 * for each test, which is then driven both through the Launcher's buttons and directly through
 * recorder or operation intents, so the screen must pick up state it did not start. The static
 * helpers open the screen, click, tap rows and pick menu items, each followed by Host.idle so
 * posted main-looper work runs before the assertions. WAV results are checked byte by byte against
 * the 44-byte RIFF header layout.
 */
package name.markus.droesser.tapeatalkpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import name.markus.droesser.tapeatalk.Host;
import name.markus.droesser.tapeatalk.Recording;
import name.markus.droesser.tapeatalk.RemoteRecordInterface;
import name.markus.droesser.tapeatalk.RemoteRecordService;
import name.markus.droesser.tapeatalk.Settings;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
	/**
	 * Kept so tests can send start commands and hand it to Host.micPeriod and Host.encode.
	 */
	ServiceController<RemoteRecordService> service;
	/**
	 * Lets a test start, pause and query recording without going through the screen.
	 */
	RemoteRecordInterface recorder;

	@Before
	public void setUp()
	{
		// The recording tests expect samples of value 7 until a test switches the device to 9.
		Host.device((byte) 7);
		service = Host.recordService();
		// The binder returned by onBind is wrapped through the AIDL stub, so calls go through the
		// same interface a client would use.
		recorder = RemoteRecordInterface.Stub.asInterface(service.get().onBind(new Intent()));
	}

	static SharedPreferences.Editor prefs()
	{
		// The same "_prefs" file the screens read; tests commit to it before opening or resuming
		// the screen.
		return Host.app().getSharedPreferences("_prefs", Context.MODE_MULTI_PROCESS).edit();
	}

	static Launcher open()
	{
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		// Idling after setup lets the posted list loading and state updates finish before the
		// screen is inspected.
		Host.idle();
		return launcher;
	}

	/** The device's player knows the file's length. */
	static File playable(File f, int millis)
	{
		// The key is the file's Uri data source, so a duration is only known for playback that
		// opens the file by Uri.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.app(), Uri.fromFile(f)), new ShadowMediaPlayer.MediaInfo(millis, 0));
		return f;
	}

	/** The main screen playing a.wav, ten seconds long. */
	static ActivityController<Launcher> playing() throws Exception
	{
		// The 32000 data bytes are reported as 10000 ms, so the seek bar and timer follow this
		// duration rather than the file size.
		playable(Host.wav("a.wav", 32000, (byte) 1), 10000);
		ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class).setup();
		Host.idle();
		// Tapping the first row starts playing it.
		tap(controller.get(), 0);
		return controller;
	}

	static void click(Launcher launcher, int id)
	{
		launcher.findViewById(id).performClick();
		Host.idle();
	}

	static ListView list(Launcher launcher)
	{
		return launcher.findViewById(R.id.list);
	}

	static String name(ListView list, int position)
	{
		return ((Recording) list.getItemAtPosition(position)).getName();
	}

	/** What a widget or the notification sends the recording service. */
	void operation(String operation)
	{
		// startCommand(0, 1) passes no flags and start id 1; the operation name travels in the
		// extra.
		service.withIntent(new Intent(Host.app(), RemoteRecordService.class).putExtra("name.markus.droesser.tapeatalk.operation", operation)).startCommand(0, 1);
	}

	static void tap(Launcher launcher, int position)
	{
		ListView list = list(launcher);
		// The row's position is passed as its id too.
		list.performItemClick(list.getChildAt(position), position, position);
		Host.idle();
	}

	/** Long-press menu of a row: the dialog's item list. */
	static ListView menu(Launcher launcher, int position)
	{
		ListView list = list(launcher);
		// showContextMenuForChild returns true only when a menu opened; it appears as an
		// AlertDialog whose list rows are MenuItems.
		assertTrue(list.showContextMenuForChild(list.getChildAt(position)));
		Host.idle();
		return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	static List<Integer> ids(ListView items)
	{
		List<Integer> ids = new ArrayList<>();
		for(int i = 0; i < items.getCount(); i++)
			ids.add(((MenuItem) items.getItemAtPosition(i)).getItemId());
		return ids;
	}

	static void pick(ListView items, int id)
	{
		// Finding the row by item id keeps tests independent of the menu's order.
		int i = ids(items).indexOf(id);
		items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
		Host.idle();
	}

	static void buttons(Launcher launcher, boolean record, boolean stop, boolean pause)
	{
		// The flags are compared in the order record, stop, pause.
		assertEquals(Arrays.asList(record, stop, pause), Arrays.asList(launcher.findViewById(R.id.record).isEnabled(),
				launcher.findViewById(R.id.stop).isEnabled(), launcher.findViewById(R.id.pause).isEnabled()));
	}

	static String text(Launcher launcher, int id)
	{
		return ((TextView) launcher.findViewById(id)).getText().toString();
	}

	static byte[] bytes(File f) throws Exception
	{
		return Files.readAllBytes(f.toPath());
	}

	static int intAt(byte[] b, int offset)
	{
		// RIFF header fields are little-endian.
		return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt(offset);
	}

	static File onlyRecording()
	{
		File[] files = Host.recordingFolder().listFiles();
		// Fails unless the folder holds exactly one file, so a test can take it as the recording
		// it just made.
		assertEquals(1, files.length);
		return files[0];
	}

	/** The device's media store: keeps the rows put in it. */
	public static class MediaStoreOfTheDevice extends ContentProvider
	{
		/**
		 * rows and uris stay index-aligned; the row at index i was given id i + 1.
		 */
		final List<ContentValues> rows = new ArrayList<>();
		final List<Uri> uris = new ArrayList<>();

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			rows.add(values);
			// The id is the row count after adding, so the first insert returns the given URI with
			// id 1 appended.
			uris.add(ContentUris.withAppendedId(uri, rows.size()));
			return uris.get(uris.size() - 1);
		}

		@Override
		public String getType(Uri uri)
		{
			return "audio/x-wav";
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			return 0;
		}

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			// No queries are answered; the tests only look at inserts.
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			return 0;
		}
	}

	@Test
	public void opensWithListAndButtonsOfTheServiceState() throws Exception
	{
		Launcher empty = open();
		View emptyView = list(empty).getEmptyView();
		// With no recordings the empty view shows the empty-list text.
		assertEquals(View.VISIBLE, emptyView.getVisibility());
		assertEquals(empty.getString(R.string.emptylistviewtext), ((TextView) emptyView).getText().toString());
		buttons(empty, true, false, false);
		assertEquals(empty.getString(R.string.inforeadytorecord), text(empty, R.id.info));

		Host.wav("b.wav", 64000, (byte) 1);
		Host.wav("a.wav", 320, (byte) 1);
		// Starts recording at 16000 Hz with 16-bit PCM directly on the service, before the screen
		// exists.
		recorder.startRecording(true, AudioFormat.ENCODING_PCM_16BIT, false, 16000);
		Launcher recording = open();
		ListView list = list(recording);
		// The running recording Memo.wav is expected first, then a.wav and b.wav.
		assertEquals(Arrays.asList("Memo.wav", "a.wav", "b.wav"), Arrays.asList(name(list, 0), name(list, 1), name(list, 2)));
		View row = list.getAdapter().getView(2, null, list);
		// b.wav's 64000 data bytes at 32000 bytes a second give "0:02".
		assertEquals("0:02", ((TextView) row.findViewById(R.id.length)).getText().toString());
		assertEquals("16000 Hz, 16 bit", ((TextView) row.findViewById(R.id.quality)).getText().toString());
		assertEquals(View.GONE, list.getEmptyView().getVisibility());
		buttons(recording, false, true, true);
		assertEquals(recording.getString(R.string.inforecording), text(recording, R.id.info));

		recorder.pauseRecording();
		Launcher paused = open();
		// While paused, record is enabled again to resume, and pause stays selected.
		buttons(paused, true, true, true);
		assertTrue(paused.findViewById(R.id.pause).isSelected());
		assertEquals(paused.getString(R.string.infopaused), text(paused, R.id.info));
	}

	@Test
	public void recordsWavAndListsIt() throws Exception
	{
		// With the counting microphone, the data bytes are checked below to run 0, 1, 2 and so on.
		Host.countingMic();
		Launcher launcher = open();
		click(launcher, R.id.record);
		Host.micPeriod(service.get());
		Host.micPeriod(service.get());
		click(launcher, R.id.stop);

		ListView list = list(launcher);
		assertEquals(1, list.getCount());
		String name = name(list, 0);
		assertTrue(text(launcher, R.id.info).endsWith(name));
		byte[] bytes = bytes(new File(Host.recordingFolder(), name));
		ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(bytes, 0, 4));
		// Format 1 (PCM), 16000 Hz, 32000 bytes a second, 2-byte frames, 16 bits: mono 16-bit
		// audio.
		assertEquals(Arrays.asList(1, 16000, 32000, 2, 16), Arrays.asList((int) header.getShort(22), header.getInt(24), header.getInt(28), (int) header.getShort(32), (int) header.getShort(34)));
		assertEquals(bytes.length - 44, intAt(bytes, 40));
		assertTrue(bytes.length > 44);
		for(int i = 44; i < bytes.length; i++)
			assertEquals((byte) (i - 44), bytes[i]);
	}

	@Test
	public void recordsCompressedListsAndPlaysIt() throws Exception
	{
		// Turning this preference off makes the service record compressed .aac files.
		prefs().putBoolean("hqmodeenabled", false).commit();
		Launcher launcher = open();
		click(launcher, R.id.record);
		// Pause is disabled while recording compressed audio.
		buttons(launcher, false, true, false);
		File aac = Host.encode(service.get(), new byte[] {1, 2, 3});
		click(launcher, R.id.stop);

		assertTrue(aac.getName().endsWith(".aac"));
		assertEquals(aac.getName(), name(list(launcher), 0));
		playable(aac, 5000);
		tap(launcher, 0);
		assertTrue(launcher.mp.isPlaying());
		assertEquals(launcher.getString(R.string.infoplaying), text(launcher, R.id.info));
	}

	@Test
	public void pausedWavResumesWritingAtTheSeekBarPosition() throws Exception
	{
		Launcher launcher = open();
		click(launcher, R.id.record);
		Host.micPeriod(service.get());
		File f = playable(onlyRecording(), 200);
		// The data length after one microphone period, used below as the whole recording's size.
		int data = (int) f.length() - 44;

		click(launcher, R.id.pause);
		SeekBar seekbar = launcher.findViewById(R.id.seekbar);
		assertTrue(launcher.findViewById(R.id.pause).isSelected());
		// On pause the seek bar sits at its end and is enabled for choosing where to resume.
		assertEquals(seekbar.getMax(), seekbar.getProgress());
		assertTrue(seekbar.isEnabled());
		Host.micPeriod(service.get());
		// A microphone period while paused adds nothing to the file.
		assertEquals(44 + data, f.length());

		// Halfway is data / 2. After resuming with device byte 9, the byte before it stays 7 and
		// bytes from it on are 9. The length and the data size field stay at data.
		seekbar.setProgress(seekbar.getMax() / 2);
		Host.device((byte) 9);
		click(launcher, R.id.record);
		assertFalse(recorder.isPaused());
		Host.micPeriod(service.get());
		click(launcher, R.id.stop);

		byte[] b = bytes(f);
		assertEquals(44 + data, b.length);
		assertEquals(7, b[44 + data / 2 - 1]);
		assertEquals(9, b[44 + data / 2]);
		assertEquals(9, b[b.length - 1]);
		assertEquals(data, intAt(b, 40));
	}

	@Test
	public void recordingPausedFromTheWidgetResumesAtItsEnd() throws Exception
	{
		recorder.startRecording(true, AudioFormat.ENCODING_PCM_16BIT, false, 16000);
		Host.micPeriod(service.get());
		// Pauses the way a widget or the notification would, without the screen.
		operation("recordpause");
		File f = onlyRecording();
		int length = (int) f.length();

		Launcher launcher = open();
		Host.device((byte) 9);
		click(launcher, R.id.record);
		Host.micPeriod(service.get());
		click(launcher, R.id.stop);
		byte[] b = bytes(f);
		assertEquals(7, b[length - 1]);
		// Resuming from the newly opened screen continues at the file's old end: the last old byte
		// is 7 and the next is 9.
		assertEquals(9, b[length]);
	}

	@Test
	public void compressedRecordingPausedFromTheWidgetStillStops() throws Exception
	{
		prefs().putBoolean("hqmodeenabled", false).commit();
		Launcher launcher = open();
		click(launcher, R.id.record);
		File aac = Host.encode(service.get(), new byte[] {1, 2, 3});
		MediaRecorder encoder = Host.encoder(service.get());
		operation("recordpause");
		click(launcher, R.id.stop);

		// Stopping must release the encoder even though the widget paused the compressed
		// recording.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(encoder).getState());
		assertEquals(aac.getName(), name(list(launcher), 0));
	}

	@Test
	public void cutStopsThePlayingRecording() throws Exception
	{
		Launcher launcher = playing().get();
		MediaPlayer player = launcher.mp;
		pick(menu(launcher, 0), R.id.cut);
		// Choosing cut releases the player that was playing this row.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	/** Leaving the main screen while playing releases the player and ends its timer and progress updates. */
	@Test
	public void destroyedWhilePlayingReleasesThePlayer() throws Exception
	{
		ActivityController<Launcher> controller = playing();
		Launcher launcher = controller.get();
		MediaPlayer player = launcher.mp;
		controller.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		// The handler and both tasks are private fields of Launcher, so they are read by
		// reflection.
		Handler handler = ReflectionHelpers.getField(launcher, "mHandler");
		for(String task : new String[] {"progressthread", "mUpdateTimeTask"})
			assertFalse(task, handler.hasCallbacks(ReflectionHelpers.getField(launcher, task)));
	}

	@Test
	public void playsPausesSeeksResumesAndStops() throws Exception
	{
		ActivityController<Launcher> controller = playing();
		Launcher launcher = controller.get();
		assertTrue(launcher.mp.isPlaying());
		// Pausing and resuming the activity must bring back the playing buttons and text.
		controller.pause().resume();
		Host.idle();
		buttons(launcher, false, true, true);
		assertEquals(launcher.getString(R.string.infoplaying), text(launcher, R.id.info));

		// Advancing the main looper clock 3 s lets the timer task show "0:03".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("0:03", text(launcher, R.id.info_timer));

		click(launcher, R.id.pause);
		assertFalse(launcher.mp.isPlaying());
		assertEquals(launcher.getString(R.string.infopaused), text(launcher, R.id.info));
		SeekBar seekbar = launcher.findViewById(R.id.seekbar);
		seekbar.setProgress(seekbar.getMax() / 2);
		Host.idle();
		// Half of the seek bar on the 10000 ms playback seeks to 5000 ms.
		assertEquals(5000, launcher.mp.getCurrentPosition());

		click(launcher, R.id.pause);
		assertTrue(launcher.mp.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Playback resumed at 5 s and ran 2 s more, so the timer shows "0:07".
		assertEquals("0:07", text(launcher, R.id.info_timer));

		click(launcher, R.id.stop);
		// Stop drops the player, and the screen returns to its ready-to-record state.
		assertNull(launcher.mp);
		buttons(launcher, true, false, false);
		assertEquals(launcher.getString(R.string.inforeadytorecord), text(launcher, R.id.info));
	}

	@Test
	public void attachesAtTheSeekBarPositionAndAppendsFromTheItemMenu() throws Exception
	{
		File f = playable(Host.wav("a.wav", 32000, (byte) 1), 1000);
		try(RandomAccessFile stereo = new RandomAccessFile(f, "rw"))
		{
			stereo.seek(22);
			// RandomAccessFile writes big-endian, so the values are byte-reversed to fit the
			// little-endian header: 2 channels at 22, 64000 bytes a second at 28 and 4-byte frames
			// at 32.
			stereo.writeShort(Short.reverseBytes((short) 2));
			stereo.seek(28);
			stereo.writeInt(Integer.reverseBytes(64000));
			stereo.writeShort(Short.reverseBytes((short) 4));
		}
		Launcher launcher = open();
		tap(launcher, 0);
		click(launcher, R.id.pause);
		SeekBar seekbar = launcher.findViewById(R.id.seekbar);
		seekbar.setProgress(seekbar.getMax() / 2);
		// Recording while playback is paused writes into the played file at the seek position.
		click(launcher, R.id.record);
		assertTrue(recorder.isRecording());
		buttons(launcher, false, true, true);
		click(launcher, R.id.stop);

		byte[] b = bytes(f);
		// The length stays 32044. The midpoint of the 32000 data bytes is 16000, so the byte
		// before it is still 1 and device byte 7 starts there.
		assertEquals(32044, b.length);
		assertEquals(1, b[44 + 16000 - 1]);
		assertEquals(7, b[44 + 16000]);

		Host.device((byte) 9);
		// attachrecord from the row menu appends after the end of the file.
		pick(menu(launcher, 0), R.id.attachrecord);
		assertTrue(recorder.isRecording());
		Host.micPeriod(service.get());
		click(launcher, R.id.stop);
		b = bytes(f);
		assertTrue(b.length > 32044);
		// Byte 32043 is the last old byte (1), and byte 32044 is the first appended one (9).
		assertEquals(1, b[32043]);
		assertEquals(9, b[32044]);
		assertEquals(b.length - 44, intAt(b, 40));
		ByteBuffer header = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
		// Appending keeps the stereo fields written above.
		assertEquals("stereo 16-bit frames are 4 bytes", Arrays.asList(2, 64000, 4), Arrays.asList((int) header.getShort(22), header.getInt(28), (int) header.getShort(32)));
	}

	@Test
	public void itemMenuSendsRenamesCutsRepairsSetsRingtoneAndDeletes() throws Exception
	{
		prefs().putBoolean("usepredefmailinfo", true).putString("predefmailinfo_recipient", "a@x.org,b@x.org")
				.putString("predefmailinfo_subject", "Subject").putString("predefmailinfo_text", "Text").commit();
		File wav = Host.wav("a.wav", 3200, (byte) 1);
		File aac = new File(Host.recordingFolder(), "b.aac");
		Files.write(aac.toPath(), new byte[] {1, 2, 3});
		Host.mediaLength(aac, 1000);
		Launcher launcher = open();
		// The .aac row offers only send, rename, delete and set-as-ringtone, in that order.
		assertEquals(Arrays.asList(R.id.send, R.id.rename, R.id.delete, R.id.setringtone), ids(menu(launcher, 1)));

		pick(menu(launcher, 0), R.id.send);
		Intent send = Host.sent(launcher);
		assertArrayEquals(new String[] {"a@x.org", "b@x.org"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Text", send.getStringExtra(Intent.EXTRA_TEXT));
		// The attached stream URI carries the file's absolute path.
		assertEquals(wav.getAbsolutePath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

		pick(menu(launcher, 0), R.id.rename);
		Intent rename = shadowOf(launcher).getNextStartedActivityForResult().intent;
		assertEquals(RenameDialogActivity.class.getName(), rename.getComponent().getClassName());
		assertEquals(wav.getAbsolutePath(), rename.getStringExtra("filepath"));
		assertEquals("a.wav", rename.getStringExtra("filename"));

		pick(menu(launcher, 0), R.id.cut);
		Intent cut = shadowOf(launcher).getNextStartedActivityForResult().intent;
		assertEquals(CutActivity.class.getName(), cut.getComponent().getClassName());
		assertEquals(wav.getAbsolutePath(), cut.getStringExtra("filepath"));

		try(RandomAccessFile broken = new RandomAccessFile(wav, "rw"))
		{
			// Zeroes the RIFF size and data size fields and truncates the file to 44 + 1000 bytes.
			broken.seek(4);
			broken.writeInt(0);
			broken.seek(40);
			broken.writeInt(0);
			broken.setLength(44 + 1000);
		}
		pick(menu(launcher, 0), R.id.repairheader);
		byte[] b = bytes(wav);
		// The repair recomputes them from the file: 1044 − 8 = 1036 and 1044 − 44 = 1000.
		assertEquals(1044 - 8, intAt(b, 4));
		assertEquals(1000, intAt(b, 40));
		assertEquals(launcher.getString(R.string.repairsuccess), ShadowToast.getTextOfLatestToast());

		// Registering under MediaStore.AUTHORITY routes the screen's media store insert to this
		// provider.
		MediaStoreOfTheDevice media = Robolectric.buildContentProvider(MediaStoreOfTheDevice.class).create(MediaStore.AUTHORITY).get();
		pick(menu(launcher, 0), R.id.setringtone);
		assertEquals(wav.getAbsolutePath(), media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(media.rows.get(0).getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
		// The default ringtone is set to the URI the insert returned.
		assertEquals(media.uris.get(0), RingtoneManager.getActualDefaultRingtoneUri(launcher, RingtoneManager.TYPE_RINGTONE));

		pick(menu(launcher, 1), R.id.delete);
		assertFalse(aac.exists());
		// Deleting the .aac leaves only the WAV row.
		assertEquals(1, list(launcher).getCount());
	}

	@Test
	public void optionsMenuDeletesAllAfterConfirmingOpensFaqSettingsAndExits() throws Exception
	{
		Host.wav("a.wav", 320, (byte) 1);
		Host.wav("b.wav", 320, (byte) 1);
		Launcher launcher = open();
		// A RoboMenu lets the test inflate the options menu and select its items directly.
		Menu menu = new RoboMenu(launcher);
		assertTrue(launcher.onCreateOptionsMenu(menu));

		launcher.onOptionsItemSelected(menu.findItem(R.id.option_deleteall));
		// The negative button cancels, so both files and both rows remain.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertEquals(2, Host.recordingFolder().list().length);
		assertEquals(2, list(launcher).getCount());
		launcher.onOptionsItemSelected(menu.findItem(R.id.option_deleteall));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(0, Host.recordingFolder().list().length);
		assertEquals(0, list(launcher).getCount());

		launcher.onOptionsItemSelected(menu.findItem(R.id.option_readfaq));
		assertEquals(FAQActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		launcher.onOptionsItemSelected(menu.findItem(R.id.option_settings));
		assertEquals(Settings.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		launcher.onOptionsItemSelected(menu.findItem(R.id.option_exit));
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void volumeKeysStepTheSeekBarAndCameraKeyPausesAndResumes() throws Exception
	{
		ActivityController<Launcher> controller = playing();
		Launcher launcher = controller.get();
		SeekBar seekbar = launcher.findViewById(R.id.seekbar);
		seekbar.setProgress(10);
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
		launcher.dispatchKeyEvent(down);
		// Without the key overwrite preference, volume down leaves the seek bar alone.
		assertEquals(10, seekbar.getProgress());

		prefs().putBoolean("volumekeysoverwrite", true).putBoolean("camerakeyoverwrite", true).commit();
		// Pausing and resuming makes the screen read the newly committed preferences.
		controller.pause().resume();
		Host.idle();
		assertTrue(launcher.dispatchKeyEvent(down));
		assertTrue(launcher.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, down.getEventTime(), 1)));
		assertTrue(launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		// Going by the expected value: a volume-down press adds 1, a repeated press adds 6 and
		// volume up takes 1 away, so 10 becomes 16.
		assertEquals(10 + 1 + 6 - 1, seekbar.getProgress());
		Host.idle();
		// Progress 16 is expected to seek the 10000 ms playback to 1600 ms.
		assertEquals(1600, launcher.mp.getCurrentPosition());
		click(launcher, R.id.stop);

		click(launcher, R.id.record);
		Host.micPeriod(service.get());
		// Memo.wav gets a duration so the pausing below can set up the seek bar for it.
		playable(new File(Host.recordingFolder(), "Memo.wav"), 200);
		KeyEvent camera = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FOCUS);
		// With the camera key preference on, the focus key pauses the recording, and a second
		// press resumes it.
		assertTrue(launcher.dispatchKeyEvent(camera));
		assertTrue(recorder.isPaused());
		assertTrue(launcher.findViewById(R.id.pause).isSelected());
		assertTrue(launcher.dispatchKeyEvent(camera));
		assertFalse(recorder.isPaused());
		assertTrue(recorder.isRecording());
		buttons(launcher, false, true, true);
	}

	@Test
	public void quickSendOpensRenameForTheNewRecording() throws Exception
	{
		Launcher launcher = open();
		click(launcher, R.id.record);
		Host.micPeriod(service.get());
		click(launcher, R.id.stop);
		// Without the popupquicksend preference, stopping opens no rename screen.
		assertNull(shadowOf(launcher).getNextStartedActivityForResult());
		File first = onlyRecording();

		prefs().putBoolean("popupquicksend", true).commit();
		click(launcher, R.id.record);
		Host.micPeriod(service.get());
		click(launcher, R.id.stop);
		Intent rename = shadowOf(launcher).getNextStartedActivityForResult().intent;
		assertEquals(RenameDialogActivity.class.getName(), rename.getComponent().getClassName());
		File second = new File(rename.getStringExtra("filepath"));
		assertEquals(second.getName(), rename.getStringExtra("filename"));
		// Both recordings are listed, the first one above the second.
		assertEquals(Arrays.asList(first.getName(), second.getName()), Arrays.asList(name(list(launcher), 0), name(list(launcher), 1)));
	}

	@Test
	public void settingsChooseBigButtonsOrientationAndScreenOn()
	{
		prefs().putBoolean("bigbuttons", true).putString("orientation", "1").putBoolean("forcescreenon", true).commit();
		ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class).setup();
		Launcher launcher = controller.get();
		// The record button's height is expected to be 120 dp, converted to pixels.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, launcher.getResources().getDisplayMetrics());
		assertEquals(px, launcher.findViewById(R.id.record).getLayoutParams().height);
		// Orientation "1" gives landscape and "2" portrait, and the keep-screen-on flag follows
		// forcescreenon.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, launcher.getRequestedOrientation());
		assertTrue((launcher.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		prefs().putString("orientation", "2").putBoolean("forcescreenon", false).commit();
		controller.pause().resume();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, launcher.getRequestedOrientation());
		assertEquals(0, launcher.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void refusesToRecordWithoutStorageOrMicrophonePermission() throws Exception
	{
		Launcher launcher = open();
		// With external storage unmounted, record shows the error toast and stays ready.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		click(launcher, R.id.record);
		assertEquals(launcher.getString(R.string.toast_error_start_recording), ShadowToast.getTextOfLatestToast());
		assertFalse(recorder.isRecording());
		buttons(launcher, true, false, false);

		// Clearing toasts makes the next assertion see only the toast from the permission case.
		ShadowToast.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Denying RECORD_AUDIO must also refuse recording with the same toast.
		shadowOf(Host.app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
		click(launcher, R.id.record);
		assertEquals(launcher.getString(R.string.toast_error_start_recording), ShadowToast.getTextOfLatestToast());
		assertFalse(recorder.isRecording());
		buttons(launcher, true, false, false);
		// Neither refused attempt leaves a file in the recording folder.
		assertEquals(Arrays.asList(), Arrays.asList(Host.recordingFolder().list()));
	}
}
