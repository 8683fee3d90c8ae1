/*
 * Adapts the settings screen's folder checkboxes to Preference.OnPreferenceClickListener. The
 * constructor captures the preferences and the two storage folders once. Every click then forwards
 * them unchanged, together with the clicked preference, to the static
 * Settings.onDirectoryPreferenceClick.
 */
package app.resources;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;

import java.io.File;

import name.markus.droesser.tapeatalk.Settings;

/**
 * Hands each click on the custom, secondary and old folder checkboxes to
 * Settings.onDirectoryPreferenceClick. The secondary storage folder is the one proposed for a
 * custom folder; without it the primary folder is the fallback.
 */
public class DirectoryClickListener implements Preference.OnPreferenceClickListener
{
	private final Settings settings;
	private final CheckBoxPreference secondaryDirectory;
	private final File secondaryDir;
	private final CheckBoxPreference customDirectory;
	private final EditTextPreference directoryPicker;
	private final File primaryDir;
	private final CheckBoxPreference useOldDirectory;

	/**
	 * Nothing is read or checked here, so a null folder reaches
	 * Settings.onDirectoryPreferenceClick exactly as it was given.
	 */
	public DirectoryClickListener(Settings settings, CheckBoxPreference secondaryDirectory, File secondaryDir, CheckBoxPreference customDirectory,
			EditTextPreference directoryPicker, File primaryDir, CheckBoxPreference useOldDirectory)
	{
		this.settings = settings;
		this.secondaryDirectory = secondaryDirectory;
		this.secondaryDir = secondaryDir;
		this.customDirectory = customDirectory;
		this.directoryPicker = directoryPicker;
		this.primaryDir = primaryDir;
		this.useOldDirectory = useOldDirectory;
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		// The preference framework takes the returned value as whether the click was handled, so
		// that decision rests entirely with Settings.
		return Settings.onDirectoryPreferenceClick(settings, customDirectory, secondaryDir, secondaryDirectory, directoryPicker, primaryDir,
				useOldDirectory, preference);
	}
}
