/*
 * Shows the app's settings screen and keeps every value in the shared "_prefs" file. It applies a
 * stored theme index before building the screen, then loads the preference XML and attaches
 * listeners. These listeners open single-choice dialogs for theme, sample rate and sample format,
 * manage the recording-directory checkboxes, show license, privacy and tutorial text, and send
 * feedback mail. For cloud upload, a consent dialog guards the enable checkbox, and choosing a
 * provider stores it and connects a CloudClient whose callbacks, through MyCloudListener, rewrite
 * the status and space summaries. ConnectivityReceiver is registered in onResume and unregistered
 * in onPause; it reconnects when the network returns and marks the status as offline when it
 * drops.
 */
package name.markus.droesser.tapeatalk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import android.app.AlertDialog;

import app.resources.DirectoryClickListener;
import app.resources.MigrationDialog;
import app.resources.ResourceIds;

import com.cloudrail.si.types.CloudMetaData;
import com.cloudrail.si.types.SpaceAllocation;

import java.io.File;

import cloud.CloudClient;
import cloud.CloudListener;

import session.CloudSession;
import sync.CloudSessionStore;

import name.markus.droesser.tapeatalk.ui.IconPickerPreference;
import name.markus.droesser.tapeatalkpro.Launcher;
import name.markus.droesser.tapeatalkpro.R;

import common.FilePickerDialog;
import common.ThemeHelper;

/**
 * As a PreferenceActivity, preferences loaded from XML save themselves under their keys in the
 * file named in onCreate, so listeners here only add side effects.
 */
public class Settings extends PreferenceActivity {

	// FilePicker
	FilePickerDialog filePicker;

	/**
	 * Set to this activity in onCreate and later used as the context for the directory
	 * FilePickerDialog.
	 */
	Activity activity;

	// Intent Listener for connectivity changes
	BroadcastReceiver connectivityReceiver;

	// Intent Filter for connectivity changes
	IntentFilter connectivityFilter;

	/**
	 * Returning true lets the framework store the new checkbox value; it also sets the activity
	 * result to 9123771, the same code onCloudProviderSelected sets.
	 */
	private boolean onCloudEnabledChange(Preference preference, Object newValue) {

		setResult(9123771);
		return true;
	}

	/**
	 * The dialog pairs names[i] as the shown label with values[i] as the stored value, so both
	 * arrays must line up and hold at least two entries or the item setup throws.
	 */
	private void showSampleFormatDialog(int dialogTheme, Preference preference) {
		final SharedPreferences preferences = getSharedPreferences("_prefs", MODE_MULTI_PROCESS);

		Resources res = getResources();
		final String names[] = res.getStringArray(R.array.sampleformat_names);
		final String values[] = res.getStringArray(R.array.sampleformat_values);

		TypedArray drawables = getApplicationContext().obtainStyledAttributes(null, ResourceIds.alertDialogAttrs, R.attr.alertDialogStyle, 0);


		SampleRateItem[] items;
		items = new SampleRateItem[2];
		items[0] = new SampleRateItem(this, names[0], values[0]);
		items[1] = new SampleRateItem(this, names[1], values[1]);

		// "16" is used when no format has been stored yet.
		String savedFormat = preferences.getString("sampleformat", "16");

		// The preselection starts at index 1, so a stored value that matches neither entry leaves
		// the second row marked; the loop has no break, so if both values matched, index 1 would
		// win.
		int selection = 1;

		for (int i = 0; i <= 1; i++) {
			if (items[i].value.equals(savedFormat)) {
				selection = i;
			}
		}

		// The empty subclass overrides nothing, so each row shows the item's toString() in
		// R.id.item_text.
		final ArrayAdapter<SampleRateItem> adapter = new ArrayAdapter<SampleRateItem>(this, R.layout.dialog_samplerate_row, R.id.item_text, items) {
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this, dialogTheme);
		// Tapping a row saves and closes at once; the dialog has no OK or Cancel button, and the
		// back key closes it without saving.
		builder.setTitle(getString(R.string.settings_sampleformat_title)).setSingleChoiceItems(adapter, selection, (dialog, item) -> saveSampleFormat(preferences, values, dialog, item)).show();

	}

	private void saveSampleFormat(final SharedPreferences preferences, final String[] values, DialogInterface dialog, int which) {
		// apply() updates the in-memory prefs immediately and writes to disk in the background, so
		// reopening the dialog already preselects the new value.
		preferences.edit().putString("sampleformat", values[which]).apply();
		dialog.dismiss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		SharedPreferences defaultPrefs = getSharedPreferences("_prefs", MODE_MULTI_PROCESS);
		// Index 0 is used when no theme has been chosen; the same key is written by applyTheme
		// below.
		int theme = defaultPrefs.getInt("settings_interface_theme", 0);
		int mainTheme = ThemeHelper.getActivityTheme(theme);
		int dialogTheme = ThemeHelper.getDialogTheme(theme);

		// Set the theme
		setTheme(mainTheme);

		// setTheme has to run before super.onCreate and before any view is inflated, or the
		// preference list would be drawn with the manifest theme.
		super.onCreate(savedInstanceState);
		activity = this;

		// The preference manager opens the same "_prefs" file, in the same mode, as the direct
		// getSharedPreferences calls in this class, so both see each other's writes.
		getPreferenceManager().setSharedPreferencesMode(MODE_MULTI_PROCESS);
		getPreferenceManager().setSharedPreferencesName("_prefs");


		// The name and mode must be set before this call so the XML preferences read and write
		// "_prefs" instead of the default preferences file.
		addPreferencesFromResource(R.xml.settings_layout);

		findPreference("settings_update_check").setOnPreferenceClickListener(preference -> {

			// Html.fromHtml strips markup and entities from the resource string so the remaining
			// text parses as a Uri.
			Uri googlePlayStoreApp = Uri.parse(Html.fromHtml(getString(R.string.tapeatalkprolink)).toString());
			
			Intent intent = new Intent(Intent.ACTION_VIEW, googlePlayStoreApp);
			// NEW_DOCUMENT opens the target as its own entry in the recents list instead of
			// stacking it on this task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			startActivity(intent);

			return true;
		});

		// Kept so the consent-reset entry can be removed from it further down.
		PreferenceCategory mCommunityCategory = (PreferenceCategory) findPreference("settings_cat_community");

		findPreference("settings_contact").setOnPreferenceClickListener(preference -> sendFeedbackMail(preference));

		findPreference("freesoftware_licenses").setOnPreferenceClickListener(preference -> showLicenses(preference));

		findPreference("settings_data_privacy").setOnPreferenceClickListener(preference -> showDataPrivacy(preference));

		// These casts assume the XML declares each key with this exact type; a mismatch throws
		// ClassCastException, and a missing key returns null and fails on first use.
		CheckBoxPreference customDirectory = (CheckBoxPreference) findPreference("enablecustomdirectory");
		CheckBoxPreference secondaryDirectory = (CheckBoxPreference) findPreference("enablesecondarydirectory");
		EditTextPreference directoryPicker = (EditTextPreference) findPreference("customdirectory");
		CheckBoxPreference useOldDirectory = (CheckBoxPreference) findPreference("useolddirectory");

		File primaryDir = RemoteRecordService.getRecordingsDirectory(getApplicationContext());
		// The secondary directory can be null, which the summary logic below handles.
		File secondaryDir = RemoteRecordService.getSecondaryStorageDir(getApplicationContext());
		RemoteRecordService.getExternalStorageRoot(getApplicationContext());

		String strPath;

		// The summary follows a priority order: a custom directory shows the stored text, a
		// secondary one shows its absolute path, otherwise the recording path is shown. For
		// example, "/storage/Recordings/" becomes "/storage/Recordings".
		if (customDirectory.isChecked()) {
			strPath = directoryPicker.getText();
			directoryPicker.setSummary(strPath);
		} else if (secondaryDirectory.isChecked()) {
			if (secondaryDir == null) {
				// With no secondary storage, the checkbox is cleared and saved, so the next start
				// falls through to the recording-path branch; this time the summary keeps its XML
				// value.
				secondaryDirectory.setChecked(false);
			} else {
				strPath = "" + secondaryDir.getAbsolutePath();
				directoryPicker.setSummary(strPath);
			}
		} else {
			strPath = RemoteRecordService.getRecordingPath(getBaseContext());

			if (strPath.endsWith("/")) {
				strPath = strPath.substring(0, strPath.length() - 1);
			}

			directoryPicker.setSummary(strPath);
		}

		// Only the summary loses the trailing slash; returning true stores the raw text, so
		// "/a/b/" is saved as typed and shown as "/a/b".
		directoryPicker.setOnPreferenceChangeListener((preference, newValue) -> {

			String thisString = (String) newValue;
			if (thisString.endsWith("/")) {
				directoryPicker.setSummary(thisString.substring(0, thisString.length() - 1));
			} else {
				directoryPicker.setSummary(thisString);
			}
			return true;
		});

		// One listener instance serves all three directory checkboxes and gets the directories
		// computed above.
		DirectoryClickListener directoryClickListener = new DirectoryClickListener(this, secondaryDirectory, secondaryDir, customDirectory, directoryPicker, primaryDir,
				useOldDirectory);

		customDirectory.setOnPreferenceClickListener(directoryClickListener);
		secondaryDirectory.setOnPreferenceClickListener(directoryClickListener);
		useOldDirectory.setOnPreferenceClickListener(directoryClickListener);


		// The dismiss listener is empty, so closing the migration dialog triggers nothing here;
		// returning true marks the click as handled.
		findPreference("settings_migratedialog_init").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				// Show the migration dialog
				MigrationDialog.show(Settings.this, new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {

					}
				});

				return true;
			}
		});

		CheckBoxPreference datetimePref = (CheckBoxPreference) findPreference("enablefilename_datetime");
		CheckBoxPreference customFilenamePref = (CheckBoxPreference) findPreference("enablecustomfilename");

		// Turning date-time names on clears and disables the custom-filename box; turning them off
		// only re-enables it, leaving it unchecked. This runs only when the user changes the box.
		datetimePref.setOnPreferenceChangeListener((preference, newValue) -> {
			if ((boolean) newValue) {
				customFilenamePref.setChecked(false);
				customFilenamePref.setEnabled(false);
			} else {
				customFilenamePref.setEnabled(true);
			}
			return true;
		});

		CheckBoxPreference usePredefinedRecipientDataPref = (CheckBoxPreference) findPreference("usepredefmailinfo");		

		// A new picker is built on every click. The chosen path goes straight into the summary
		// without slash trimming, and setText stores it under "customdirectory" without calling
		// the change listener above.
		findPreference("dirpicker").setOnPreferenceClickListener((Preference preference) -> {

            filePicker = new FilePickerDialog(activity, null, true);
			
            filePicker.setOnFileSelectedListener(file -> {
                directoryPicker.setSummary(file.toString());
                directoryPicker.setText(file.toString());
            });

            filePicker.show();
			
			return true;
		});

		findPreference("settings_interface_theme").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            private void applyTheme(final DialogInterface dialog, final int item) {
                // Reopened by name here rather than captured, so it is the same "_prefs" file read
                // at startup.
                SharedPreferences p = getSharedPreferences("_prefs", MODE_MULTI_PROCESS);

                Log.d("Change Theme", "to theme number " + item);

                // commit() writes synchronously, so the new index is on disk before System.exit
                // ends the process; the next launch reads it back in onCreate.
                p.edit().putInt("settings_interface_theme", item).commit();
                System.exit(0);
            }

            @SuppressLint("ResourceType")
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Both the name array and the drawable array must hold at least eight entries, one
                // per item below.
                Resources res = getResources();
                final String options[] = res.getStringArray(R.array.theme_names);
                final TypedArray drawables = res.obtainTypedArray(R.array.theme_drawables);

                TypedArray drawables2 = getApplicationContext().obtainStyledAttributes(null, ResourceIds.alertDialogAttrs, R.attr.alertDialogStyle, 0);


                ThemeItem[] items;
                items = new ThemeItem[8];
                // Each drawable entry must reference a resource, since the -1 fallback is passed
                // unchanged to getDrawable in getView.
                items[0] = new ThemeItem(Settings.this, options[0], drawables.getResourceId(0, -1));
                items[1] = new ThemeItem(Settings.this, options[1], drawables.getResourceId(1, -1));
                items[2] = new ThemeItem(Settings.this, options[2], drawables.getResourceId(2, -1));
                items[3] = new ThemeItem(Settings.this, options[3], drawables.getResourceId(3, -1));
                items[4] = new ThemeItem(Settings.this, options[4], drawables.getResourceId(4, -1));
                items[5] = new ThemeItem(Settings.this, options[5], drawables.getResourceId(5, -1));
                items[6] = new ThemeItem(Settings.this, options[6], drawables.getResourceId(6, -1));
					items[7] = new ThemeItem(Settings.this, options[7], drawables.getResourceId(7, -1));
                // Recycled once the ids are copied into the items, which keep plain ints and no
                // longer need the TypedArray.
                drawables.recycle();
                drawables2.recycle();


                // Rows use the theme name as text and draw the theme icon to its left.
                final ArrayAdapter<ThemeItem> themes = new ArrayAdapter<ThemeItem>(Settings.this, R.layout.setting_in_theme, R.id.set_theme_text1, items) {
                    @Override
                    public View getView(int position, View v, ViewGroup parent) {
                        View view = super.getView(position, v, parent);
                        TextView textView = (TextView) view.findViewById(R.id.set_theme_text1);
                        Drawable image = getBaseContext().getResources().getDrawable(items[position].icon);
                        // setCompoundDrawables draws nothing unless bounds are set; 48 here is in
                        // pixels, not density-independent units.
                        image.setBounds(new Rect(0, 0, 48, 48));
                        textView.setCompoundDrawables(image, null, null, null);
                        // Converts 5dp to pixels with rounding: at density 2.0 it gives 10.5, cast
                        // to 10; at 1.5 it gives 8.0, cast to 8.
                        textView.setCompoundDrawablePadding((int) (5.0f * getResources().getDisplayMetrics().density + 0.5f));
                        return view;
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this, dialogTheme);
                // A checked index of -1 leaves no row preselected, and a tap restarts the app
                // through applyTheme.
                builder.setTitle(getString(R.string.settings_interface_selecttheme)).setSingleChoiceItems(themes, -1, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int item) {
                        applyTheme(dialog, item);
                    }
                }).show();
                // Returning false reports the click as not consumed, so the framework's own click
                // handling for this preference still runs.
                return false;
            }
        });
		
		findPreference("samplerate").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			private void saveSampleRate(final SharedPreferences preferences, final String[] values, DialogInterface dialog, int which) {
				// Unlike the sample format, the rate is saved with commit(), which writes
				// synchronously on this thread.
				preferences.edit().putString("samplerate", values[which]).commit();
				dialog.dismiss();
			}

			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences preferences = getSharedPreferences("_prefs", MODE_MULTI_PROCESS);

				Resources res = getResources();
				final String names[] = res.getStringArray(R.array.samplerate_names);
				// Both arrays need at least six entries, matching the six items built below.
				final String values[] = res.getStringArray(R.array.samplerate_values);

				TypedArray drawables = getApplicationContext().obtainStyledAttributes(null, ResourceIds.alertDialogAttrs, R.attr.alertDialogStyle, 0);

				SampleRateItem[] items;
				items = new SampleRateItem[6];
				items[0] = new SampleRateItem(Settings.this, names[0], values[0]);
				items[1] = new SampleRateItem(Settings.this, names[1], values[1]);
				items[2] = new SampleRateItem(Settings.this, names[2], values[2]);
				items[3] = new SampleRateItem(Settings.this, names[3], values[3]);
				items[4] = new SampleRateItem(Settings.this, names[4], values[4]);
				items[5] = new SampleRateItem(Settings.this, names[5], values[5]);

				// "16000" is the fallback when no rate is stored.
				String savedRate = preferences.getString("samplerate", "16000");
				// Index 2 stays preselected when the stored rate matches none of the six values;
				// otherwise the last matching index is used.
				int selection = 2;
				for (int i = 0; i <= 5; i++) {
					if (items[i].value.equals(savedRate)) {
						selection = i;
					}
				}

				final ArrayAdapter<SampleRateItem> adapter = new ArrayAdapter<SampleRateItem>(Settings.this, R.layout.dialog_samplerate_row, R.id.item_text, items) {
					@Override
					public View getView(int position, View v, ViewGroup parent) {
						View view = super.getView(position, v, parent);
						TextView textView = (TextView) view.findViewById(R.id.item_text);
						// Clears any compound drawables the row text may carry from its layout, so
						// sample-rate rows show text only.
						textView.setCompoundDrawables(null, null, null, null);
						return view;
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this, dialogTheme);
				builder.setTitle(getString(R.string.settings_samplerate_title)).setSingleChoiceItems(adapter, selection, (dialog, item) -> saveSampleRate(preferences, values, dialog, item)).show();
				return false;

			}
		});

		findPreference("sampleformat").setOnPreferenceClickListener(preference -> {
			// Show List Dialog for choosing a sampleformat
			showSampleFormatDialog(dialogTheme, preference);
			return false;
		});

		findPreference("settings_upgrade");

		PreferenceScreen mPreferenceScreen = (PreferenceScreen) findPreference("settings_layout");
		// Removes the upgrade category from the root screen at runtime, so it never appears even
		// though the XML declares it.
		mPreferenceScreen.removePreference(findPreference("settings_upgrade_category"));

		findPreference("settings_rate");

		// +++++++++++ CloudRail Integration +++++++++++++++
		CheckBoxPreference cloudEnabledPref = (CheckBoxPreference) findPreference("settings_cloudenable");

		Preference cloudStatusPref = findPreference("settings_cloudprovider_status");
		Preference cloudSpacePref = findPreference("settings_cloudprovider_allocated");

		Preference cloudProviderPref = findPreference("settings_cloudproviderselect");

		// The change listener runs first and stores the new state; the click listener then sees
		// isChecked() already showing the new value.
		cloudEnabledPref.setOnPreferenceChangeListener((preference, newValue) -> onCloudEnabledChange(preference, newValue));

		cloudEnabledPref.setOnPreferenceClickListener(preference -> onCloudServiceToggled(cloudEnabledPref, cloudProviderPref, cloudStatusPref, cloudSpacePref, preference));

		// One listener is shared by the startup connect, provider selection and the connectivity
		// receiver, so every client updates the same summaries.
		CloudListener cListener = new MyCloudListener(cloudStatusPref, cloudSpacePref, cloudProviderPref);

		String cloudproviderName = defaultPrefs.getString("settings_cloudproviderselect", null);

		// Connects only when cloud use is on and a provider is stored; the first login result
		// arrives later through cListener.
		if (cloudEnabledPref.isChecked() && cloudproviderName != null) {
			cloudProviderPref.setSummary(cloudproviderName + " - " + getString(R.string.settings_cloudprovider_summary));
			CloudClient provider = new CloudClient(getApplicationContext(), cloudproviderName, cListener);
			provider.connect(false, false);
		}

        // The provider preference's own change event drives reselection; see
        // onCloudProviderSelected for the reset it performs.
        cloudProviderPref.setOnPreferenceChangeListener((preference, newValue) -> onCloudProviderSelected(cloudProviderPref, cListener, preference, newValue));

        findPreference("settings_cloudupload_help").setOnPreferenceClickListener(preference -> showCloudTutorial(preference));

		Preference erasePref = findPreference("settings_thirdparty_consent_reset");
		// The consent-reset entry is removed from the community category and never shown.
		mCommunityCategory.removePreference(erasePref);

		// The receiver reads the stored provider again on each change.
		connectivityReceiver = new ConnectivityReceiver(cloudStatusPref, cloudSpacePref, cListener, cloudproviderName);
        // Both Wi-Fi state and connectivity actions are received, but onReceive acts only on
        // CONNECTIVITY_ACTION; Wi-Fi state broadcasts pass through both branches without effect.
        connectivityFilter = new IntentFilter();
		connectivityFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// onResume, which always follows, registers the receiver.
	}

	/**
	 * When enabled, a privacy consent dialog opens: agree keeps the box checked and disagree
	 * clears it. Dismissing it by back or outside tap leaves it checked. When disabled, the stored
	 * provider is removed and the summaries return to their logged-out texts.
	 */
	private boolean onCloudServiceToggled(CheckBoxPreference cloudEnabledPref, Preference cloudProviderPref, Preference cloudStatusPref, Preference cloudSpacePref, Preference preference) {
		if (cloudEnabledPref.isChecked()) {
			SpannableString paragraph;
			SpannableStringBuilder fullMessage;
			paragraph = new SpannableString(Html.fromHtml(getString(R.string.cloudfeature_data_privacy)));
			fullMessage = new SpannableStringBuilder();
			fullMessage.append(paragraph);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(fullMessage);
			builder.setPositiveButton(R.string.cloud_agree, (dialog, which) ->
					checkPreference(cloudEnabledPref, dialog, which));
			builder.setNegativeButton(R.string.cloud_disagree, (dialog, which) ->
					uncheckPreference(cloudEnabledPref, dialog, which));

			AlertDialog dialog = builder.show();

			try {
				// Links in the message only respond to taps with LinkMovementMethod; the try block
				// leaves them inert if the message view can't be found.
				TextView textView = (TextView) dialog.findViewById(android.R.id.message);
				textView.setMovementMethod(LinkMovementMethod.getInstance());
			} catch (Exception e) {
			}
		} else {
			// Removing the key through the preference's editor deletes the stored provider; the
			// cast requires this preference to be an IconPickerPreference.
			cloudProviderPref.getEditor().remove(cloudProviderPref.getKey()).apply();
			((IconPickerPreference) cloudProviderPref).clearSelection();

			cloudStatusPref.setSummary(R.string.settings_cloudprovider_status_notloggedin);
			cloudSpacePref.setSummary(R.string.settings_cloudprovider_status_allocatedsummary);
		}
		return true;
	}

	/**
	 * The tutorial is a fixed layout with a single OK button; returning true consumes the click.
	 */
	private boolean showCloudTutorial(Preference preference) {
		AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
		builder.setView(R.layout.dialog_cloudtutorial);
		builder.setPositiveButton("OK", (dialog, which) -> dismissTutorialDialog(dialog, which));
		builder.show();
		return true;
	}

	private boolean showLicenses(Preference preference) {

		SpannableString nineoldandroids = new SpannableString(Html.fromHtml(getString(R.string.license_nineoldandroids)));
		// Linkify.ALL turns web URLs, email addresses, phone numbers and map addresses in the
		// license text into links, next to any anchors the HTML already had.
		Linkify.addLinks(nineoldandroids, Linkify.ALL);

		SpannableString holoseekbar = new SpannableString(Html.fromHtml(getString(R.string.license_holoseekbar)));
		Linkify.addLinks(holoseekbar, Linkify.ALL);

		SpannableString androidWebServer = new SpannableString(Html.fromHtml(getString(R.string.license_androidwebserver_mikhaellopez)));
		Linkify.addLinks(androidWebServer, Linkify.ALL);

		SpannableString NanoHTTPD = new SpannableString(Html.fromHtml(getString(R.string.license_nanohttpd)));
		Linkify.addLinks(NanoHTTPD, Linkify.ALL);
		
		SpannableString GDPRDialog = new SpannableString(Html.fromHtml(getString(R.string.license_mflisar_gdprdialog)));
		Linkify.addLinks(GDPRDialog, Linkify.ALL);
		
		SpannableStringBuilder fullMessage = new SpannableStringBuilder();

		SpannableString paragraph;

		// This separator goes between license texts only, so nothing follows the last one.
		paragraph = new SpannableString(Html.fromHtml("<br><p align=\"justify\">-</p></center><br>"));

		fullMessage.append(nineoldandroids);
		fullMessage.append(paragraph);

		fullMessage.append(holoseekbar);
		fullMessage.append(paragraph);

		fullMessage.append(androidWebServer);
		fullMessage.append(paragraph);

		fullMessage.append(NanoHTTPD);
		fullMessage.append(paragraph);
		
		fullMessage.append(GDPRDialog);

		AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
		builder.setTitle(getString(R.string.freesoftware_licenses));
		builder.setMessage(fullMessage);
		builder.setPositiveButton("OK", (dialog, which) -> dismissPrivacyDialog(dialog, which));

		AlertDialog dialog = builder.show();

		try {
			TextView textView = (TextView) dialog.findViewById(android.R.id.message);
			textView.setMovementMethod(LinkMovementMethod.getInstance());
		} catch (Exception e) {
		}

		return true;

	}

	/**
	 * No Linkify here, so only links written as anchors in the privacy HTML are clickable.
	 */
	private boolean showDataPrivacy(Preference preference) {

		SpannableString privacy = new SpannableString(Html.fromHtml(getString(R.string.data_privacy)));
		SpannableStringBuilder fullMessage = new SpannableStringBuilder();

		SpannableString paragraph;

		paragraph = new SpannableString(Html.fromHtml("<br><p align=\"justify\">-</p></center><br>"));

		// The separator is appended after the text, giving the message trailing space before the
		// button.
		fullMessage.append(privacy);
		fullMessage.append(paragraph);

		AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
		builder.setTitle(getString(R.string.settings_data_privacy));
		builder.setMessage(fullMessage);
		builder.setPositiveButton("OK", (dialog, which) -> dismissPrivacyDialog(dialog, which));

		AlertDialog dialog = builder.show();

		try {
			TextView textView = (TextView) dialog.findViewById(android.R.id.message);
			textView.setMovementMethod(LinkMovementMethod.getInstance());
		} catch (Exception e) {
		}

		return true;

	}

	/**
	 * Builds a plain-text mail from a resource message, the app name and version, and device build
	 * details, then lets the user choose a mail app.
	 */
	private boolean sendFeedbackMail(Preference preference) {

		String debuginfos = "Debug-infos:";

		// On Android, "os.version" returns the kernel version, shown next to the build's
		// incremental id.
		debuginfos = debuginfos + "\n OS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
		debuginfos = debuginfos + "\n OS API Level: " + android.os.Build.VERSION.RELEASE + "(" + android.os.Build.VERSION.SDK_INT + ")";
		debuginfos = debuginfos + "\n Device: " + android.os.Build.DEVICE;
		debuginfos = debuginfos + "\n Model (and Product): " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";

		String[] recipients = { "feedback@mail.example" };

		Intent email = new Intent(Intent.ACTION_SEND);
		// The "message/rfc822" type narrows the chooser mostly to mail clients.
		email.setType("message/rfc822");
		email.putExtra(Intent.EXTRA_SUBJECT, "Feedback Mail Tape-a-Talk Pro");
		email.putExtra(Intent.EXTRA_TEXT, getString(R.string.feedbackmailcontent) + "\n\n\n" + "App: " + getString(R.string.app_name) + "\nVersion: " + getString(R.string.versionname) + "\n\n"
				+ debuginfos);
		email.putExtra(Intent.EXTRA_EMAIL, recipients);

		// createChooser always shows the picker, even when a default app is set for this intent.
		startActivity(Intent.createChooser(email, "Send"));
		return true;
	}

	/**
	 * Only login, space, no-network and login-failure callbacks change the screen; the other
	 * callbacks are left empty.
	 */
	private class MyCloudListener implements CloudListener {
		Preference cloudStatusPref;
		Preference cloudSpacePref;
		private Preference cloudProviderPref;

		MyCloudListener(Preference cloudStatusPref, Preference cloudSpacePref, Preference cloudProviderPref) {
			this.cloudStatusPref = cloudStatusPref;
			this.cloudSpacePref = cloudSpacePref;
			this.cloudProviderPref = cloudProviderPref;
		}

		@Override
		public void onClientReady(CloudClient cloudClient) {

		}

		@Override
		public void onLoggedIn(CloudClient cloudClient, String username) {
			String summary;
			// A null username is shown with the no-network text from the taskbar strings.
			if (username != null) {
				summary = getString(R.string.settings_cloudprovider_status_loggedinas) + " " + username;
			} else {
				summary = getString(R.string.taskbar_cloudprovider_status_nonetwork);
			}

			this.cloudStatusPref.setSummary(summary);
			this.cloudProviderPref.setSummary(cloudClient.getProviderName() + " - " + getString(R.string.settings_cloudprovider_summary));

			// Requests the quota after login; the answer comes back through onSpaceAllocation
			// below.
			cloudClient.loadSpaceAllocation();
		}

		@Override
		public void onSpaceAllocation(CloudClient cloudClient, SpaceAllocation values) {
			Log.d("CloudRail", "space alloc: " + values);
			// Formatting is delegated to CloudClient so the text depends on the client that
			// reported it.
			cloudSpacePref.setSummary(CloudClient.formatSpaceAllocation(values, cloudClient));
		}

		@Override
		public void onNoNetwork() {
			cloudStatusPref.setSummary(getString(R.string.settings_cloudprovider_status_nonetwork));
			cloudSpacePref.setSummary(getString(R.string.settings_cloudprovider_status_nonetwork));
		}

		@Override
		public void onLoginFailed() {
			cloudStatusPref.setSummary(getString(R.string.taskbar_cloudservice_loginfailed));
			cloudSpacePref.setSummary(getString(R.string.taskbar_cloudservice_loginfailed));
		}

		@Override
		public void onMessage(CloudClient cloudClient, String message) {

		}

		@Override
		public void onSession(CloudClient cloudClient, CloudSession session) {

		}

		@Override
		public void onProgress(CloudClient cloudClient, String msg, long progress, long total) {
		}

		@Override
		public void onFileInfo(CloudClient cloudClient, CloudMetaData newFile) {

		}
	}

	/**
	 * Holds the same preferences and listener as the screen; the provider name field is
	 * overwritten on each connected broadcast.
	 */
	private class ConnectivityReceiver extends BroadcastReceiver {
		Preference cloudStatusPref;
		Preference cloudSpacePref;
		CloudListener cListener;
		String cloudproviderName;

		ConnectivityReceiver(Preference cloudStatusPref, Preference cloudSpacePref, CloudListener cListener, String cloudproviderName) {
			this.cloudStatusPref = cloudStatusPref;
			this.cloudSpacePref = cloudSpacePref;
			this.cListener = cListener;
			this.cloudproviderName = cloudproviderName;

		}

		@Override
		public void onReceive(Context context, Intent intent) {

			// Registering for CONNECTIVITY_ACTION immediately delivers its last sticky broadcast;
			// skipping it stops every onResume from reconnecting and showing a toast.
			if (this.isInitialStickyBroadcast()) {
				if (Launcher.debugMode) {
					Log.d("CloudRail", "initial sticky broadcast");
				}
				return;
			}
			if (Launcher.debugMode) {
				Log.d("Cloudrail", "onReceive " + intent.getAction());
			}
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			// Devices without Wi-Fi or mobile radio return no info for that type
			boolean internetAvailable = (wifiInfo != null && wifiInfo.isConnected()) || (mobileInfo != null && mobileInfo.isConnected());

			// If connected, the stored settings are reread and a client is started when allowed;
			// the "available" toast shows even when no client is started.
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) && internetAvailable) {
				SharedPreferences prefs = getSharedPreferences("_prefs", MODE_MULTI_PROCESS);
				cloudproviderName = prefs.getString("settings_cloudproviderselect", null);
				// As at creation, the client connects only when cloud use is on and a provider is stored.
				if (prefs.getBoolean("settings_cloudenable", false) && cloudproviderName != null)
					(new CloudClient(getApplicationContext(), cloudproviderName, this.cListener)).connect(false, false);

				Toast.makeText(Settings.this, R.string.settings_cloudprovider_statechange_toast_available, Toast.LENGTH_SHORT).show();
				return;
			} else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

				// Without any connection, both summaries switch to the no-network text until a
				// later login rewrites them.
				this.cloudStatusPref.setSummary(getString(R.string.settings_cloudprovider_status_nonetwork));
				this.cloudSpacePref.setSummary(getString(R.string.settings_cloudprovider_status_nonetwork));

				Toast.makeText(Settings.this, R.string.settings_cloudprovider_statechange_toast_unavailable, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onPause() {
		// Unregisters through the application context because it must match the context used to
		// register in onResume; calls are paired one to one.
		getApplicationContext().unregisterReceiver(connectivityReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Registered on every resume, so the screen reacts to network changes only while it is
		// visible.
		getApplicationContext().registerReceiver(connectivityReceiver, connectivityFilter);
		super.onResume();
	}

	/**
	 * Example: choosing "X" shows "X - " plus the summary text. The new name is stored,
	 * "logginginstarts" is reset to 0, stored sessions are cleared, and a new client starts.
	 */
	private boolean onCloudProviderSelected(Preference cloudProviderPref, CloudListener cListener, Preference preference, Object newValue) {
		Log.d("CloudRail - Settings", "select new provider");

		cloudProviderPref.setSummary(newValue + " - " + getString(R.string.settings_cloudprovider_summary));

		SharedPreferences preferences = getSharedPreferences("_prefs", MODE_MULTI_PROCESS);

		preferences.edit().putString("settings_cloudproviderselect", (String) newValue)
											.putInt("logginginstarts", 0)
											.apply();

		// Clearing stored sessions first keeps the new provider's client from picking up the
		// previous provider's login.
		CloudSessionStore.clear(getApplicationContext());

		CloudClient provider = new CloudClient(getApplicationContext(), (String) newValue, cListener);
		provider.init();
		// init() must come before connect; this connect passes true, true, while startup and
		// reconnects pass false, false.
		provider.connect(true, true);
		
		// Returning true lets the framework store the same value under the same key in "_prefs" as
		// well.
		setResult(9123771);

		return true;
	}

	/**
	 * Static entry point that lets code outside this class reach handleDirectoryChange for a given
	 * Settings instance.
	 */
	public static boolean onDirectoryPreferenceClick(Settings settings, CheckBoxPreference customDirectory, File primaryDir, CheckBoxPreference secondaryDirectory,
			EditTextPreference directoryPicker, File fallbackDir, CheckBoxPreference useOldDirectory, Preference preference) {
		return settings.handleDirectoryChange(customDirectory, primaryDir, secondaryDirectory, directoryPicker, fallbackDir, useOldDirectory, preference);
	}

	/**
	 * Dispatches on which checkbox was clicked and returns that branch's result; clicks on any
	 * other preference return false.
	 */
	private boolean handleDirectoryChange(CheckBoxPreference customDirectory, File primaryDir, CheckBoxPreference secondaryDirectory, EditTextPreference directoryPicker, File fallbackDir,
			CheckBoxPreference useOldDirectory, Preference preference) {
		String strPath;

		if (preference.equals(customDirectory)) {
			
				// Enabling a custom directory proposes primaryDir plus the data folder name as
				// both text and summary, and turns the secondary box off.
				if (((CheckBoxPreference) preference).isChecked()) {

					if (primaryDir != null) {
						secondaryDirectory.setChecked(false);
						
						String summary = primaryDir.getAbsolutePath() + "/" + preference.getContext().getString(R.string.datafolder);
						directoryPicker.setSummary(summary);

						summary = primaryDir.getAbsolutePath() + "/" + preference.getContext().getString(R.string.datafolder);
						directoryPicker.setText(summary);

					} else {
						// Without a primary directory, the path falls back to fallbackDir plus the
						// data folder, trimmed of a final slash, and the box is unchecked again.
						// For example, "/data/x" plus "Rec/" becomes "/data/x/Rec".
						Toast.makeText(preference.getContext(), this.getString(R.string.settings_nosdcardfound), Toast.LENGTH_LONG).show();

						String spath = preference.getContext().getString(R.string.datafolder);
						strPath = fallbackDir.getAbsolutePath() + "/" + spath;

						if (strPath.endsWith("/")) {
							strPath = strPath.substring(0, strPath.length() - 1);
						}

						directoryPicker.setText(strPath);
						directoryPicker.setSummary(strPath);
						((CheckBoxPreference) preference).setChecked(false);

						return false;
					}
					return true;

				} else {
					// Disabling the custom directory resets the stored text to the recording path,
					// trimmed of a trailing slash.
					String spath = RemoteRecordService.getRecordingPath(getBaseContext());
					
					if (spath.endsWith("/")) {
						spath = spath.substring(0, spath.length() - 1);
					}
					
					directoryPicker.setText(spath);
					directoryPicker.setSummary(spath);
					return false;
				}

		} else if (preference.equals(secondaryDirectory)) {

			// Clicking the secondary box always clears the custom one, whichever way the secondary
			// box ended up.
			customDirectory.setChecked(false);
			
			if (((CheckBoxPreference) preference).isChecked()) {

				String spath = directoryPicker.getText();
				
				// A null stored path falls into the else branch and gives a null summary.
				if (spath != null && spath.endsWith("/")) {
					spath = directoryPicker.getText().substring(0, directoryPicker.getText().length() - 1);
				} else {
					spath = directoryPicker.getText();
				}
				
				directoryPicker.setSummary(spath);

				// Enabling the secondary directory also shows a warning dialog whose OK button
				// only dismisses it.
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(Html.fromHtml(getString(R.string.warningcustomdirectory)));
				builder.setPositiveButton("OK", (dialog, which) -> dismissWarningDialog(dialog, which));
				builder.show();

				return true;

			} else {
				String spath = RemoteRecordService.getRecordingPath(getBaseContext());
				// Same trailing-slash trim as elsewhere: "/a/b/" is shown as "/a/b".
				directoryPicker.setSummary(spath.endsWith("/") ? spath.substring(0, spath.length() - 1) : spath);

				return false;
			}
		} else if (preference.equals(useOldDirectory)) {
			// In either state the summary shows the recording path as returned, trailing slash
			// kept.
			if (((CheckBoxPreference) preference).isChecked()) {

				String spath = RemoteRecordService.getRecordingPath(getBaseContext());
				directoryPicker.setSummary(spath);

			} else {
				String spath = RemoteRecordService.getRecordingPath(getBaseContext());
				directoryPicker.setSummary(spath);
			}
			return true;
		}

		return false;
	}

	/**
	 * setChecked stores the value but does not call the change listener, so onCloudEnabledChange
	 * doesn't run from this button.
	 */
	private static void checkPreference(CheckBoxPreference cloudEnabledPref, DialogInterface dialog, int which) {
		cloudEnabledPref.setChecked(true);
	}

	/**
	 * Unchecking here stores false without running the click listener, so the stored provider and
	 * summaries stay as they were.
	 */
	private static void uncheckPreference(CheckBoxPreference cloudEnabledPref, DialogInterface dialog, int which) {
		cloudEnabledPref.setChecked(false);
	}

	/**
	 * Shared by the license and privacy dialogs as the OK handler.
	 */
	private static void dismissPrivacyDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	private static void dismissTutorialDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	private static void dismissWarningDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	@Override
	public void onDestroy() {
		finish();
		super.onDestroy();

	}
}
