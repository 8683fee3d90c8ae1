/*
 * Drives the rename, cut and FAQ screens under Robolectric and checks the files they leave in the
 * recording folder. Each screen is started with the "filepath" and "filename" extras, as the main
 * screen passes them. setUp fixes the device byte and the folder before each test. controller and
 * start build a screen for a file, rename and cut push it through its buttons, and data checks a
 * cut WAV's sizes before returning its samples. The cut tests wait for every
 * CutActivity.ProgressThread and then idle the main looper, so they assert only after the cut has
 * finished.
 */
package name.markus.droesser.tapeatalkpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import name.markus.droesser.tapeatalk.Host;

/** The rename, cut and FAQ screens, started with the extras the main screen gives them. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest
{
	/**
	 * Read once per test in setUp; tests count its entries to show that no extra file was left
	 * behind.
	 */
	File folder;

	@Before
	public void setUp()
	{
		Host.device((byte) 1);
		folder = Host.recordingFolder();
	}

	<T extends Activity> ActivityController<T> controller(Class<T> type, File file)
	{
		// The screens read both extras, and rename() compares the edit field against the file name
		// without its extension.
		Intent intent = new Intent(Host.app(), type).putExtra("filepath", file.getPath()).putExtra("filename", file.getName());
		// setup() takes the activity through create, start and resume, so its views exist and
		// accept clicks.
		return Robolectric.buildActivity(type, intent).setup();
	}

	<T extends Activity> T start(Class<T> type, File file)
	{
		// Gives up the controller, so use controller() when a test must later pause or destroy the
		// screen.
		return controller(type, file).get();
	}

	RenameDialogActivity rename(File file, String newName)
	{
		RenameDialogActivity activity = start(RenameDialogActivity.class, file);
		EditText name = activity.findViewById(R.id.editfilename);
		// The pattern strips only a final dot followed by lowercase letters or digits, so
		// "rec.wav" and "rec.aac" both show as "rec".
		assertEquals("the extension is hidden", file.getName().replaceAll("\\.[a-z0-9]+$", ""), name.getText().toString());
		// The new name is typed but not confirmed, so each caller picks which button to press.
		name.setText(newName);
		return activity;
	}

	@Test
	public void renameKeepsExtension() throws Exception
	{
		File file = Host.wav("rec.wav", 100, (byte) 1);
		RenameDialogActivity activity = rename(file, "talk");
		activity.findViewById(R.id.confirmrename).performClick();
		// Typing "talk" gives talk.wav, so the screen adds back the hidden extension.
		assertTrue(new File(folder, "talk.wav").exists());
		assertFalse(file.exists());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void renameAndSendSharesWithPredefinedMail() throws Exception
	{
		// commit() writes the preferences at once, so they are in place before the screen reads
		// them on the send button.
		Host.app().getSharedPreferences("_prefs", 0).edit().putBoolean("usepredefmailinfo", true)
				.putString("predefmailinfo_recipient", "a@x.org,b@x.org").putString("predefmailinfo_subject", "S").putString("predefmailinfo_text", "T").commit();
		RenameDialogActivity activity = rename(Host.wav("rec.wav", 100, (byte) 1), "talk");
		activity.findViewById(R.id.confirmrenameandsend).performClick();
		Intent send = Host.sent(activity);
		// The comma-separated recipient string arrives as two addresses.
		assertArrayEquals(new String[] {"a@x.org", "b@x.org"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("S", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("T", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(new File(folder, "talk.wav").getPath(), send.getParcelableExtra(Intent.EXTRA_STREAM).toString().substring(7));
		assertTrue(new File(folder, "talk.wav").exists());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void renameWithEmptyNameDoesNothingAndCancelFinishes() throws Exception
	{
		File file = Host.wav("rec.wav", 100, (byte) 1);
		RenameDialogActivity activity = rename(file, "");
		activity.findViewById(R.id.confirmrename).performClick();
		activity.findViewById(R.id.confirmrenameandsend).performClick();
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Only the original remains; no file with an empty base name was created.
		assertEquals(1, folder.list().length);
		assertTrue(file.exists());
		activity.findViewById(R.id.cancelrename).performClick();
		assertTrue(activity.isFinishing());
	}

	/** Compressed recordings are .aac files and their menu offers rename too. */
	@Test
	public void renameKeepsCompressedExtension() throws Exception
	{
		File file = new File(folder, "rec.aac");
		// The folder may not exist yet, and Files.write needs the parent directory to be there.
		folder.mkdirs();
		Files.write(file.toPath(), new byte[10]);
		rename(file, "talk").findViewById(R.id.confirmrename).performClick();
		assertTrue(new File(folder, "talk.aac").exists());
	}

	@Test
	public void faqShowsTextAndCloses()
	{
		FAQActivity activity = Robolectric.buildActivity(FAQActivity.class).setup().get();
		assertTrue(((TextView) activity.findViewById(R.id.faqtext)).getText().toString().contains("Where are my recordings?"));
		activity.findViewById(R.id.faqclose).performClick();
		assertTrue(activity.isFinishing());
	}

	/** Leaving the cut screen while it plays ends its progress updates. */
	@Test
	public void leavingTheCutScreenWhilePlayingEndsItsUpdates() throws Exception
	{
		File file = Host.wav("rec.wav", 32000, (byte) 1);
		// MediaInfo(1000, 0) gives the shadow player a 1000 ms duration and no preparation delay
		// for this path.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ActivityController<CutActivity> controller = controller(CutActivity.class, file);
		CutActivity activity = controller.get();
		activity.findViewById(R.id.cutplaypausebutton).performClick();
		// Pressing play must post pupdater on mHandler; otherwise the check after teardown would
		// prove nothing.
		assertTrue(activity.mHandler.hasCallbacks(activity.pupdater));
		controller.pause().stop().destroy();
		assertFalse(activity.mHandler.hasCallbacks(activity.pupdater));
	}

	/** Opens the cut screen on file (played as 1 s long), sets the markers at the given seek bar percentages and cuts. */
	CutActivity cut(File file, int one, int two, boolean keep) throws Exception
	{
		// Registers a 1000 ms duration for this path, so the seek bar percentages fall on times
		// within one second.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		CutActivity activity = start(CutActivity.class, file);
		SeekBar bar = activity.findViewById(R.id.cutseekbar);
		bar.setProgress(one);
		activity.findViewById(R.id.setmarkerone).performClick();
		bar.setProgress(two);
		activity.findViewById(R.id.setmarkertwo).performClick();
		((CheckBox) activity.findViewById(R.id.keeporiginalcheckbox)).setChecked(keep);
		activity.findViewById(R.id.cutconfirm).performClick();
		// The threads are found by enumeration because the test holds no reference to them; each
		// join waits at most 10 s.
		for(Thread thread : Thread.getAllStackTraces().keySet())
			if(thread instanceof CutActivity.ProgressThread)
				thread.join(10000);
		// Runs the main-looper work posted when the cut ends, such as finishing the screen.
		Host.idle();
		assertTrue(activity.isFinishing());
		return activity;
	}

	/** The data of a cut WAV after checking its header sizes. */
	static byte[] data(File file) throws Exception
	{
		byte[] bytes = Files.readAllBytes(file.toPath());
		ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		// Offset 4 holds the RIFF chunk size (total minus 8) and offset 40 the data size (total
		// minus the 44-byte header).
		assertEquals(bytes.length - 8, header.getInt(4));
		assertEquals(bytes.length - 44, header.getInt(40));
		return Arrays.copyOfRange(bytes, 44, bytes.length);
	}

	@Test
	public void cutKeepingOriginalWritesCutFile() throws Exception
	{
		File file = Host.wav("rec.wav", 32000, (byte) 1);
		try(RandomAccessFile middle = new RandomAccessFile(file, "rw"))
		{
			// Zeroes data bytes 8000 to 23999, the span between the 25 % and 75 % markers of the
			// 32000 data bytes.
			middle.seek(44 + 8000);
			middle.write(new byte[16000]);
		}
		// If the markers fall exactly on the zeroed span, only the 16000 bytes of value 1 survive.
		cut(file, 25, 75, true);
		// Keeping the original leaves it at its full 44 + 32000 bytes.
		assertEquals(32044, file.length());
		byte[] data = data(new File(folder, "reccut1.wav"));
		assertEquals(16000, data.length);
		for(byte b : data)
			assertEquals("the marked span is removed", 1, b);
	}

	@Test
	public void cutReplacingOriginalAndMarkersInWrongOrder() throws Exception
	{
		File file = Host.wav("rec.wav", 32000, (byte) 1);
		// With the markers given in reverse, the original must still be its full 32044 bytes
		// afterwards.
		cut(file, 75, 25, false);
		assertEquals(32044, file.length());
		// Cutting 0 to 50 % of the 32000 data bytes removes 16000 of them.
		cut(file, 0, 50, false);
		assertEquals(16000, data(file).length);
		// Replacing the original leaves no reccut file beside it.
		assertEquals(1, folder.list().length);
	}

	/** A tail that is no whole number of copy buffers (a 44.1 kHz recording gives such) is copied once, without stale bytes. */
	@Test
	public void cutCopiesUnalignedTailExactly() throws Exception
	{
		// The 50 % marker of a 1 s playback is 500 ms. At 16000 Hz 16-bit (32000 bytes a second,
		// as the main screen lists such files) that is 16000 bytes, so 32008 − 16000 leaves the
		// 16008 bytes checked below.
		File file = Host.wav("rec.wav", 32008, (byte) 1);
		cut(file, 0, 50, true);
		assertEquals(16008, data(new File(folder, "reccut1.wav")).length);
	}
}
