/*
 * Drives the Settings preference activity as a user would, by tapping rows and answering its
 * dialogs. Each test checks both the preferences stored in _prefs and their effect on recordings
 * started through RemoteRecordService. click, choose and press run pending main-looper work after
 * each tap, so dialogs and preference listeners have acted before the asserts. record starts a
 * fresh service with the recordstart intent and returns the file it opened. The tests cover sample
 * rate and format, theme, storage folders and migration, file names, and the community entries.
 */
package name.markus.droesser.tapeatalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.TypedValue;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.security.Permission;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import name.markus.droesser.tapeatalkpro.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	static final String OP = "name.markus.droesser.tapeatalk.operation";
	Settings settings;

	@Before
	public void setUp()
	{
		Host.device((byte) 5);
	}

	SharedPreferences prefs()
	{
		// The same preference file from which the service reads its recording options.
		return Host.app().getSharedPreferences("_prefs", Context.MODE_MULTI_PROCESS);
	}

	Settings open()
	{
		// Each call builds a new activity through its full start and keeps it in settings for the
		// helpers below.
		return settings = Robolectric.buildActivity(Settings.class).setup().get();
	}

	/** A tap on the preference's row, as PreferenceScreen passes it on (checkboxes toggle first). */
	<T extends Preference> T click(String key)
	{
		T p = (T) settings.findPreference(key);
		// idle afterwards lets any dialog, toast or listener work the tap posted take effect.
		p.performClick(settings.getPreferenceScreen());
		Host.idle();
		return p;
	}

	AlertDialog dialog()
	{
		// Returns the latest alert dialog shown, so call it only after the tap that opens the
		// wanted dialog.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void press(int button)
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		Host.idle();
	}

	String title(AlertDialog d)
	{
		return shadowOf(d).getTitle().toString();
	}

	/** Starts a recording as a widget does, through the service's start intent. */
	File record()
	{
		Intent start = new Intent(Host.app(), RemoteRecordService.class).putExtra(OP, "recordstart");
		// A new service per call reads the current preferences at start; start id 1 is enough
		// because each service is fresh.
		RemoteRecordService service = Robolectric.buildService(RemoteRecordService.class, start).create().startCommand(0, 1).get();
		File f = Host.recorder(service).currentFile;
		assertTrue(f.isFile());
		return f;
	}

	/**
	 * Opens the list dialog for key, checks its title, item count and preselected position, then
	 * taps item tap.
	 */
	AlertDialog choose(String key, String title, int count, int checked, int tap)
	{
		click(key);
		AlertDialog d = dialog();
		assertEquals(title, title(d));
		assertEquals(count, d.getListView().getAdapter().getCount());
		assertEquals(checked, d.getListView().getCheckedItemPosition());
		shadowOf(d).clickOnItem(tap);
		return d;
	}

	@Test
	public void sampleRateAndFormatChoicesAreRecordedWith() throws Exception
	{
		open();
		// Six rates with the third preselected; tapping the fifth stores 44100.
		AlertDialog d = choose("samplerate", "Sample rate", 6, 2, 4);
		assertEquals("44100 Hz", d.getListView().getAdapter().getItem(4).toString());
		// Tapping an item closes the dialog.
		assertFalse(d.isShowing());
		d = choose("sampleformat", "Sample format", 2, 1, 0);
		assertEquals("8 bit", d.getListView().getAdapter().getItem(0).toString());
		assertEquals("44100", prefs().getString("samplerate", null));
		assertEquals("8", prefs().getString("sampleformat", null));

		// the dialogs preselect the stored choice
		choose("samplerate", "Sample rate", 6, 4, 4);

		// Sample rate at byte 24 and bits per sample at byte 34 are little-endian in a WAV, hence
		// reverseBytes on RandomAccessFile's big-endian reads.
		try(RandomAccessFile wav = new RandomAccessFile(record(), "r"))
		{
			wav.seek(24);
			assertEquals(44100, Integer.reverseBytes(wav.readInt()));
			wav.seek(34);
			assertEquals(8, Short.reverseBytes(wav.readShort()));
		}
	}

	@Test
	public void themePickerStoresTheThemeTheSettingsAndDialogsThenUse()
	{
		open();
		click("settings_interface_theme");
		AlertDialog d = dialog();
		assertEquals("Choose a theme", title(d));
		ListAdapter themes = d.getListView().getAdapter();
		assertEquals(8, themes.getCount());
		TextView dark = themes.getView(7, null, d.getListView()).findViewById(R.id.set_theme_text1);
		assertEquals("Dark", dark.getText().toString());
		// Each theme row carries a drawable on its left.
		assertNotNull(dark.getCompoundDrawables()[0]);

		// the tap stores the theme and ends the process, which the test host must refuse
		SecurityManager host = System.getSecurityManager();
		// The empty checkPermission lets every other action through, including putting the host's
		// manager back in finally, while checkExit turns the exit into a SecurityException the
		// test can catch.
		System.setSecurityManager(new SecurityManager()
		{
			@Override
			public void checkPermission(Permission perm)
			{
			}

			@Override
			public void checkExit(int status)
			{
				throw new SecurityException("exit " + status);
			}
		});
		try
		{
			shadowOf(d).clickOnItem(7);
			// Reached only if the tap attempted no exit.
			fail("the theme change must restart the app");
		}
		catch(SecurityException exit)
		{
			assertEquals("exit 0", exit.getMessage());
		}
		finally
		{
			System.setSecurityManager(host);
		}
		// The tapped index 7 is stored as an int.
		assertEquals(7, prefs().getInt("settings_interface_theme", 0));

		// the next start of the settings shows the dark theme, and so do its dialogs
		open();
		// The attribute resolves to the dark theme's colour both in the activity and in a dialog
		// it opens.
		assertEquals(0xFFFFB300, color(settings.getTheme()));
		click("samplerate");
		assertEquals(0xFFFFB300, color(dialog().getContext().getTheme()));
	}

	int color(android.content.res.Resources.Theme theme)
	{
		TypedValue v = new TypedValue();
		// Passing true follows references to the final value, whose data is the colour.
		assertTrue(theme.resolveAttribute(R.attr.colorEqualizerAnimation, v, true));
		return v.data;
	}

	@Test
	public void folderOptionsShowTheirFolderAndFallBackWithoutSdCard()
	{
		String recordings = RemoteRecordService.getRecordingPath(Host.app());
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		String primary = Environment.getExternalStoragePublicDirectory("Recordings") + "/VoiceRecorder";
		// The default folder is VoiceRecorder under the public Recordings directory; the path
		// carries a trailing slash, and the summary shows it without one.
		assertEquals(primary + "/", recordings);
		open();
		Preference folder = settings.findPreference("customdirectory");
		assertEquals(primary, folder.getSummary());

		CheckBoxPreference custom = click("enablecustomdirectory");
		// Without a secondary SD card, the checkbox is refused and stays off, and the stored
		// folder keeps the default.
		assertEquals("No SD card found", ShadowToast.getTextOfLatestToast());
		assertFalse(custom.isChecked());
		assertEquals(primary, prefs().getString("customdirectory", null));
		assertEquals(primary, folder.getSummary());

		// a folder typed into the folder entry; its summary drops the trailing slash
		click("customdirectory");
		((EditTextPreference) folder).getEditText().setText(root + "/Memos/");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(root + "/Memos", folder.getSummary());
		CheckBoxPreference secondary = click("enablesecondarydirectory");
		assertTrue(secondary.isChecked());
		assertEquals(root + "/Memos", folder.getSummary());
		// Turning the secondary folder on keeps the typed folder as the recording path and
		// explains it in a dialog.
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Recordings on the secondary storage"));
		assertEquals(new File(root, "Memos"), new File(RemoteRecordService.getRecordingPath(Host.app())));
		click("enablesecondarydirectory");
		// Turning it off again brings back the default folder.
		assertEquals(primary, folder.getSummary());

		CheckBoxPreference old = click("useolddirectory");
		assertTrue(old.isChecked());
		// The old-folder option records into VoiceRecorder at the storage root.
		assertEquals(new File(root, "VoiceRecorder"), new File(folder.getSummary().toString()));
		assertEquals(new File(root, "VoiceRecorder"), record().getParentFile());
	}

	@Test
	public void pickedFolderTakesMigratedAndNewRecordings() throws Exception
	{
		File root = Environment.getExternalStorageDirectory();
		File memos = new File(root, "Memos");
		memos.mkdirs();
		File oldRecording = new File(root, "VoiceRecorder/old.wav");
		oldRecording.getParentFile().mkdirs();
		oldRecording.createNewFile();
		// a name the new folder already holds stays in the old folder
		File clash = new File(oldRecording.getParent(), "clash.wav");
		clash.createNewFile();
		new File(memos, "clash.wav").createNewFile();
		// An earlier custom folder is stored up front, and its summary shows it as stored.
		prefs().edit().putBoolean("enablecustomdirectory", true).putString("customdirectory", "/sdcard/earlier").commit();
		open();
		Preference folder = settings.findPreference("customdirectory");
		assertEquals("/sdcard/earlier", folder.getSummary());

		click("dirpicker");
		AlertDialog picker = dialog();
		assertEquals(root.getAbsolutePath(), title(picker));
		// The picker lists subfolders with a trailing slash; tapping one opens a new picker inside
		// that folder.
		int i = Arrays.asList(shadowOf(picker).getItems()).indexOf("Memos/");
		shadowOf(picker).clickOnItem(i);
		picker = dialog();
		assertEquals(memos.getAbsolutePath(), title(picker));
		assertEquals("Choose this folder", picker.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Cancel", picker.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(memos.getAbsolutePath(), prefs().getString("customdirectory", null));
		assertEquals(memos.getAbsolutePath(), folder.getSummary());

		click("settings_migratedialog_init");
		AlertDialog migration = dialog();
		assertEquals("Move recordings", title(migration));
		assertEquals(settings.getString(android.R.string.no), migration.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// Both old files are counted, though the clashing one is not moved.
		assertEquals("Move 2 recordings from " + oldRecording.getParent() + " to " + memos.getAbsolutePath() + "?",
				shadowOf(migration).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(new File(memos, "old.wav").isFile());
		assertFalse(oldRecording.exists());
		assertTrue(clash.exists());

		// New recordings then go into the picked folder.
		assertEquals(memos, record().getParentFile());
	}

	@Test
	public void fileNameOptionsAreExclusiveAndNameTheRecordings() throws Exception
	{
		open();
		CheckBoxPreference datetime = click("enablefilename_datetime");
		CheckBoxPreference custom = (CheckBoxPreference) settings.findPreference("enablecustomfilename");
		assertTrue(datetime.isChecked());
		// Date-time names disable the custom pattern, so tapping it stores nothing.
		assertFalse(custom.isEnabled());
		click("enablecustomfilename");
		assertFalse(prefs().getBoolean("enablecustomfilename", false));
		assertTrue(record().getName().matches("Rec_20\\d{6}_\\d{6}\\.wav"));

		click("enablefilename_datetime");
		assertTrue(custom.isEnabled());
		prefs().edit().putString("customfilename", "Talk *YY*-*hh*h").commit();
		click("enablecustomfilename");
		assertTrue(prefs().getBoolean("enablecustomfilename", false));
		// *YY* and *hh* in the pattern each become two digits in the name.
		assertTrue(record().getName().matches("Talk \\d\\d-\\d\\dh\\.wav"));

		// turning date-time on again turns the custom pattern off
		click("enablefilename_datetime");
		assertFalse(prefs().getBoolean("enablecustomfilename", true));

		// a clash gets a counter
		click("enablefilename_datetime");
		Host.wav("Memo.wav", 2, (byte) 0);
		// With both naming options off, the name collides with Memo.wav and gets the counter _2.
		assertEquals("Memo_2.wav", record().getName());
	}

	@Test
	public void communityEntriesOpenTheirMailDialogsAndStorePage()
	{
		open();
		click("settings_contact");
		Intent mail = Host.sent(settings);
		// The contact entry offers a mail intent through a chooser.
		assertEquals("message/rfc822", mail.getType());
		assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Your feedback:"));
		assertNotNull(mail.getStringExtra(Intent.EXTRA_SUBJECT));

		click("freesoftware_licenses");
		assertMessageDialog("Licences", "NanoHTTPD, BSD 3-Clause License");
		click("settings_data_privacy");
		assertMessageDialog("Data privacy", "Recordings stay on this device.");

		click("settings_update_check");
		Intent store = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The update check opens the store page through a view intent.
		assertEquals("market://details?id=org.example.tapeatalkpro", store.getDataString());
	}

	void assertMessageDialog(String title, String text)
	{
		AlertDialog d = dialog();
		assertEquals(title, title(d));
		assertTrue(shadowOf(d).getMessage().toString().contains(text));
		// The positive button closes the dialog.
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(d.isShowing());
	}
}
