/*
 * Robolectric tests that drive the settings screen, the recording service and the upload service
 * end to end, against a file-backed cloud account under the app's files folder. Each test signs in
 * through CloudClient.connect and changes preferences or the network shadow. It then delivers
 * intents and checks uploaded bytes, broadcasts, notification texts and preference summaries. The
 * helpers share state: upload holds the one CloudUploadService that deliver creates on first use,
 * and startId grows so every start command is distinct. Main-thread work queued by a step runs in
 * Host.idle, which each helper calls before the test asserts.
 */
package name.markus.droesser.tapeatalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.format.Formatter;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudClient;
import cloud.CloudListener;
import name.markus.droesser.tapeatalkpro.R;

@RunWith(RobolectricTestRunner.class)
public class CloudTest
{
	/**
	 * The intent extra key that names the operation, used for both CloudUploadService and
	 * RemoteRecordService.
	 */
	static final String OP = "name.markus.droesser.tapeatalk.operation";
	final Application app = Host.app();
	/**
	 * Created by deliver on the first start, or directly by a test. Later intents go to this same
	 * instance.
	 */
	ServiceController<CloudUploadService> upload;
	int startId;

	/** The host's notification log: every notification posted, in order. */
	@Implements(NotificationManager.class)
	public static class NotificationLog extends ShadowNotificationManager
	{
		/**
		 * Static so that the shadow instance and the test read the same list; setUp empties it
		 * before each test.
		 */
		static final List<Notification> posted = new ArrayList<>();

		@Implementation
		@Override
		protected void notify(String tag, int id, Notification notification)
		{
			// Recorded before the real shadow handles it, so every post is kept, even one that a
			// later notify with the same id replaces.
			posted.add(notification);
			super.notify(tag, id, notification);
		}
	}

	@Before
	public void setUp()
	{
		Host.device((byte) 0);
		NotificationLog.posted.clear();
	}

	// ---------------------------------------------------------------- settings (job 20)

	@Test
	public void settingsCloudAsksConsentSignsInAndTurnsOff()
	{
		Settings s = settings();
		CheckBoxPreference enable = (CheckBoxPreference) s.findPreference("settings_cloudenable");
		click(s, "settings_cloudenable");
		AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.cloud_agree), consent.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		press(consent, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(enable.isChecked());
		// Declining must write false, not merely leave the key absent, and reading with a default
		// of true proves it.
		assertFalse(prefs().getBoolean("settings_cloudenable", true));
		click(s, "settings_cloudenable");
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(enable.isChecked());
		// Likewise, a default of false proves that true was stored.
		assertTrue(prefs().getBoolean("settings_cloudenable", false));

		// Choosing the provider signs in on the screen itself, so the status names the account
		// folder's owner.
		chooseDropbox(s);
		assertEquals("Dropbox", prefs().getString("settings_cloudproviderselect", null));
		assertEquals("Dropbox - " + app.getString(R.string.settings_cloudprovider_summary), summary(s, "settings_cloudproviderselect"));
		assertEquals(loggedIn(), summary(s, "settings_cloudprovider_status"));
		File account = new File(app.getFilesDir(), "cloud/Dropbox");
		// An empty account uses 0 bytes, and its total is the space of the volume that holds the
		// account folder.
		assertEquals(app.getString(R.string.cloud_space, Formatter.formatShortFileSize(app, 0), Formatter.formatShortFileSize(app, account.getTotalSpace())),
				summary(s, "settings_cloudprovider_allocated"));

		click(s, "settings_cloudupload_help");
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		TextView tutorial = (TextView) ((ViewGroup) help.findViewById(android.R.id.custom)).getChildAt(0);
		assertEquals(app.getString(R.string.cloudtutorial_text), tutorial.getText().toString());
		press(help, DialogInterface.BUTTON_POSITIVE);
		assertFalse(help.isShowing());

		// Turning cloud off drops the provider choice and returns both summaries to their
		// signed-out texts.
		click(s, "settings_cloudenable");
		assertFalse(prefs().getBoolean("settings_cloudenable", true));
		assertFalse(prefs().contains("settings_cloudproviderselect"));
		assertNull(((ListPreference) s.findPreference("settings_cloudproviderselect")).getValue());
		assertEquals(app.getString(R.string.settings_cloudprovider_status_notloggedin), summary(s, "settings_cloudprovider_status"));
		assertEquals(app.getString(R.string.settings_cloudprovider_status_allocatedsummary), summary(s, "settings_cloudprovider_allocated"));
	}

	/** The sticky broadcast at registration is no change; later ones update the status. */
	@Test
	public void settingsConnectivityChangesUpdateStatus()
	{
		// Sent before the screen opens, so the screen's receiver gets it at registration.
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		signIn();
		Settings s = settings();
		assertEquals(loggedIn(), summary(s, "settings_cloudprovider_status"));
		assertEquals(0, ShadowToast.shownToastCount());

		network(false, false);
		connectivityChange();
		assertEquals(app.getString(R.string.settings_cloudprovider_status_nonetwork), summary(s, "settings_cloudprovider_status"));
		assertEquals(app.getString(R.string.settings_cloudprovider_status_nonetwork), summary(s, "settings_cloudprovider_allocated"));
		assertEquals(app.getString(R.string.settings_cloudprovider_statechange_toast_unavailable), ShadowToast.getTextOfLatestToast());
		// A count of 1 over the whole test shows that a single receiver handled the change; a
		// second receiver would toast again.
		assertEquals("one receiver, one toast", 1, ShadowToast.shownToastCount());

		// Only mobile comes back, which is enough to sign in again and restore the logged-in
		// status.
		network(false, true);
		connectivityChange();
		assertEquals(app.getString(R.string.settings_cloudprovider_statechange_toast_available), ShadowToast.getTextOfLatestToast());
		assertEquals(loggedIn(), summary(s, "settings_cloudprovider_status"));

		// cloud turned off on this screen: a returning network signs in nowhere
		click(s, "settings_cloudenable");
		network(false, false);
		connectivityChange();
		network(false, true);
		connectivityChange();
		assertEquals(app.getString(R.string.settings_cloudprovider_status_nonetwork), summary(s, "settings_cloudprovider_status"));
	}

	// ---------------------------------------------------------------- upload service (job 23)

	@Test
	public void stoppingARecordingUploadsTheRecordings() throws Exception
	{
		signIn();
		// A recording made before this session, which must be uploaded as well.
		File earlier = Host.wav("earlier.wav", 3000, (byte) 3);
		ServiceController<RemoteRecordService> recordService = Host.recordService();
		recordService.startCommand(0, 1);
		Recorder recorder = Host.recorder(recordService.get());
		File recording = new File(recorder.startRecording(true, 2, false, 16000));
		Host.micPeriod(recordService.get());
		recorder.stopRecording();

		// Robolectric records started services instead of running them, so the test delivers this
		// intent itself.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(CloudUploadService.class.getName(), started.getComponent().getClassName());
		assertEquals("servicestart", started.getStringExtra(OP));
		deliver(started);

		for(File f : new File[] {earlier, recording})
			assertArrayEquals(f.getName(), bytes(f), bytes(cloud(f.getName())));
		assertTrue(text(), text().startsWith(app.getString(R.string.taskbar_cloudservice_allsync)));
		boolean allSync = false;
		for(Intent i : shadowOf(app).getBroadcastIntents())
			allSync |= "tapeatalk.servicecomm".equals(i.getAction()) && i.getBooleanExtra("allsync", false);
		assertTrue(allSync);
	}

	/** New files go, synced ones stay, changed ones go again; a cloud file with no record counts as synced. */
	@Test
	public void syncSendsOnlyNewOrChangedRecordings() throws Exception
	{
		signIn();
		File old = Host.wav("old.wav", 1000, (byte) 1);
		File fresh = Host.wav("new.wav", 1000, (byte) 2);
		// A cloud copy with other bytes and no sync record. old.wav must count as synced, so it is
		// not sent and its cloud bytes stay.
		File cloudOld = cloud("old.wav");
		cloudOld.getParentFile().mkdirs();
		Files.write(cloudOld.toPath(), "cloud copy".getBytes());

		start("servicestart");
		assertEquals(Arrays.asList("new.wav"), sent());
		assertArrayEquals("cloud copy".getBytes(), bytes(cloudOld));

		start("servicestart");
		// The records from the first pass hold both files back.
		assertEquals(Collections.emptyList(), sent());

		// A minute ahead of now is later than any sync time recorded so far, so both files count
		// as changed.
		long later = System.currentTimeMillis() + 60000;
		old.setLastModified(later);
		fresh.setLastModified(later);
		start("servicestart");
		assertEquals(Arrays.asList("new.wav", "old.wav"), sent());
		// The changed old.wav now overwrites the cloud copy.
		assertArrayEquals(bytes(old), bytes(cloudOld));
	}

	/** Issue 11: two recordings queued back to back go once each, to a fresh service and to one with a client; nothing else goes. */
	@Test
	public void autoUploadOffSendsQueuedRecordingsOnceEach() throws Exception
	{
		signIn();
		// With automatic upload off, only recordings queued through enqueueUpload go.
		prefs().edit().putBoolean("settings_cloud_autoupload", false).commit();
		// Present locally but never queued, so it must stay out of the cloud.
		Host.wav("c.wav", 1000, (byte) 3);
		ServiceController<RemoteRecordService> recordService = Host.recordService();
		// Created before the loop, so round 1 reaches a fresh service and round 2 reaches one that
		// already has a client.
		upload = Robolectric.buildService(CloudUploadService.class).create();
		for(byte round = 1; round <= 2; round++)
		{
			// Each round passes its own number to Host.wav, and the byte comparison below checks
			// that the cloud holds this round's files.
			File[] files = {Host.wav("a.wav", 1000, round), Host.wav("b.wav", 2000, round)};
			List<Intent> requests = new ArrayList<>();
			for(File f : files)
			{
				recordService.withIntent(new Intent(app, RemoteRecordService.class).putExtra(OP, "enqueueUpload").putExtra("relevant", true)
						.putExtra("name.markus.droesser.tapeatalk.uploadfile", f.getPath())).startCommand(0, ++startId);
				// Taking the next started intent and then clearing the list keeps the two requests
				// apart.
				requests.add(shadowOf(app).getNextStartedService());
				shadowOf(app).clearStartedServices();
			}
			// The host delivers both before the main thread runs on (a controller's startCommand would run it).
			for(Intent i : requests)
				upload.get().onStartCommand(i, 0, ++startId);
			Host.idle();
			// sent sorts the names, so this checks only that each file went exactly once.
			assertEquals(Arrays.asList("a.wav", "b.wav"), sent());
			for(File f : files)
				assertArrayEquals(f.getName(), bytes(f), bytes(cloud(f.getName())));
		}
		assertFalse(cloud("c.wav").exists());
		assertTrue(text().startsWith(app.getString(R.string.taskbar_cloudservice_allsync_manual)));
	}

	/** Issue 3: title, text, progress and the two actions; stop holds uploads back until continue. */
	@Test
	@Config(shadows = NotificationLog.class)
	public void notificationShowsProgressAndItsStopAndContinueActionsWork() throws Exception
	{
		signIn();
		Host.wav("a.wav", 150000, (byte) 1);
		start("servicestart");

		// The first posted notification whose text starts with the uploading label is taken as a
		// progress one from the middle of the upload.
		Notification progress = null;
		for(Notification n : NotificationLog.posted)
			if(progress == null && String.valueOf(shadowOf(n).getContentText()).startsWith(app.getString(R.string.taskbar_cloudservice_uploading)))
				progress = n;
		int percent = shadowOf(progress).getProgress();
		assertTrue(percent > 0 && percent < 100);
		assertEquals(100, shadowOf(progress).getMax());
		assertFalse(shadowOf(progress).isIndeterminate());
		// The text joins the uploading label, the file name and the percent that the bar shows.
		assertEquals(app.getString(R.string.taskbar_cloudservice_uploading) + " a.wav - " + percent + "%", shadowOf(progress).getContentText().toString());
		assertEquals(app.getString(R.string.taskbar_cloudservice_running), shadowOf(progress).getContentTitle().toString());

		Notification last = shadowOf(upload.get()).getLastForegroundNotification();
		assertEquals(2, last.actions.length);
		assertEquals(app.getString(R.string.taskbar_cloudservice_stop), last.actions[0].title.toString());
		assertEquals(app.getString(R.string.taskbar_cloudservice_reinit), last.actions[1].title.toString());

		// The stop action's PendingIntent is delivered as the host would deliver it on a tap.
		deliver(shadowOf(last.actions[0].actionIntent).getSavedIntent());
		assertEquals(app.getString(R.string.taskbar_cloudprovider_stoppedupload), text());
		File b = Host.wav("b.wav", 1000, (byte) 2);
		start("servicestart");
		// While stopped, a new start keeps the stopped text and sends nothing.
		assertEquals(app.getString(R.string.taskbar_cloudprovider_stoppedupload), text());
		assertFalse(cloud("b.wav").exists());

		// The continue action is second on the notification posted after the stop, and delivering
		// it sends the waiting b.wav.
		deliver(shadowOf(shadowOf(upload.get()).getLastForegroundNotification().actions[1].actionIntent).getSavedIntent());
		assertArrayEquals(bytes(b), bytes(cloud("b.wav")));
		assertTrue(text().startsWith(app.getString(R.string.taskbar_cloudservice_allsync)));
	}

	@Test
	public void wifiOnlyWaitsForWifi() throws Exception
	{
		signIn();
		prefs().edit().putBoolean("settings_cloudsync_wifionly", true).commit();
		File a = Host.wav("a.wav", 1000, (byte) 1);
		start("servicestart");
		// With Wi-Fi only on, the pass waits instead of sending.
		assertEquals(app.getString(R.string.taskbar_cloudservice_waitingwifi), text());
		assertFalse(cloud("a.wav").exists());

		// Wi-Fi becomes the active network, and the connectivity broadcast is what resumes the
		// waiting upload.
		network(true, false);
		connectivityChange();
		assertArrayEquals(bytes(a), bytes(cloud("a.wav")));
		assertTrue(text(), text().startsWith(app.getString(R.string.taskbar_cloudservice_allsync)));
	}

	/** A non-interactive sign-in without a stored session is refused; no network is reported. */
	@Test
	public void signInProblemsAreReported() throws Exception
	{
		// Preferences alone, with no connect, leave no stored session, so the service's
		// non-interactive sign-in is refused.
		prefs().edit().putBoolean("settings_cloudenable", true).putString("settings_cloudproviderselect", "Dropbox").commit();
		Host.wav("a.wav", 1000, (byte) 1);
		start("servicestart");
		assertEquals(app.getString(R.string.taskbar_cloudservice_loginfailed), text());
		assertFalse(cloud("a.wav").exists());

		signIn();
		// Now a session exists, but the network check comes first.
		network(false, false);
		start("servicestart");
		assertEquals(app.getString(R.string.taskbar_cloudprovider_status_nonetwork), text());
		assertFalse(cloud("a.wav").exists());
	}

	// ---------------------------------------------------------------- the host and the device

	SharedPreferences prefs()
	{
		// The preferences file that the tests share with the app's settings, opened multi-process
		// like CloudSessionStore's.
		return app.getSharedPreferences("_prefs", Context.MODE_MULTI_PROCESS);
	}

	Settings settings()
	{
		// setup takes the activity through create, start, resume and visible, so its preferences
		// are in the list view before any click.
		Settings s = Robolectric.buildActivity(Settings.class).setup().get();
		Host.idle();
		return s;
	}

	/** Taps the preference's row in the settings list. */
	static void click(Settings s, String key)
	{
		Preference p = s.findPreference(key);
		ListAdapter rows = s.getListView().getAdapter();
		for(int i = 0; i < rows.getCount(); i++)
			if(rows.getItem(i) == p)
				s.getListView().performItemClick(null, i, rows.getItemId(i));
		Host.idle();
	}

	static void press(AlertDialog dialog, int button)
	{
		dialog.getButton(button).performClick();
		Host.idle();
	}

	static void chooseDropbox(Settings s)
	{
		click(s, "settings_cloudproviderselect");
		// Position 0 of the provider list is taken to be Dropbox, and the tests check the stored
		// value afterwards.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		Host.idle();
	}

	static String summary(Settings s, String key)
	{
		return String.valueOf(s.findPreference(key).getSummary());
	}

	String loggedIn()
	{
		try
		{
			// The account folder's owner is expected as the login, so the status text is built
			// from it.
			String user = Files.getOwner(new File(app.getFilesDir(), "cloud/Dropbox").toPath()).getName();
			return app.getString(R.string.settings_cloudprovider_status_loggedinas) + " " + user;
		} catch(IOException e)
		{
			// A failing owner lookup fails the test with its cause attached.
			throw new AssertionError(e);
		}
	}

	/** Cloud on, Dropbox chosen and signed in as the settings screen does it. */
	void signIn()
	{
		prefs().edit().putBoolean("settings_cloudenable", true).putString("settings_cloudproviderselect", "Dropbox").commit();
		// Interactive and saving, so the session lands in CloudSessionStore for the services to
		// restore. The empty listener ignores every report.
		new CloudClient(app, "Dropbox", new CloudListener() {}).connect(true, true);
		Host.idle();
	}

	void network(boolean wifi, boolean mobile)
	{
		org.robolectric.shadows.ShadowConnectivityManager cm = shadowOf(app.getSystemService(ConnectivityManager.class));
		NetworkInfo w = info(ConnectivityManager.TYPE_WIFI, wifi);
		NetworkInfo m = info(ConnectivityManager.TYPE_MOBILE, mobile);
		// Wi-Fi wins as the active network when both are up; with neither up, there is no active
		// network and the device counts as offline.
		cm.setActiveNetworkInfo(wifi ? w : mobile ? m : null);
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, w);
		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, m);
	}

	static NetworkInfo info(int type, boolean up)
	{
		// The detailed state and the state always agree with up.
		return ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
				up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	void connectivityChange()
	{
		// A plain, non-sticky broadcast, unlike the one in the connectivity test.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idle();
	}

	void start(String operation)
	{
		deliver(new Intent(app, CloudUploadService.class).putExtra(OP, operation));
	}

	/** The host delivers a start intent: to the running upload service, or to a new one whose binder serves binds. */
	void deliver(Intent intent)
	{
		if(upload == null)
		{
			// The first intent creates the service, and its binder is registered so that a
			// bindService call from the app reaches this instance.
			upload = Robolectric.buildService(CloudUploadService.class, intent).create();
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CloudUploadService.class), upload.get().onBind(intent));
		}
		// Each start gets a new id, as the system would give one.
		upload.withIntent(intent).startCommand(0, ++startId);
		Host.idle();
	}

	String text()
	{
		// String.valueOf turns a missing text into "null" instead of failing, so the assert
		// message shows it.
		return String.valueOf(shadowOf(shadowOf(upload.get()).getLastForegroundNotification()).getContentText());
	}

	/** The recordings the service reported as uploaded since the last call. */
	List<String> sent()
	{
		List<String> names = new ArrayList<>();
		for(Intent i : shadowOf(app).getBroadcastIntents())
			if(i.hasExtra("filename"))
				names.add(i.getStringExtra("filename"));
		shadowOf(app).clearBroadcastIntents();
		// Sorted so that the order of the uploads does not matter.
		Collections.sort(names);
		return names;
	}

	File cloud(String name)
	{
		// The recordings folder inside the account folder, where the upload puts each file by
		// name.
		return new File(app.getFilesDir(), "cloud/Dropbox/VoiceRecorder/" + name);
	}

	static byte[] bytes(File f) throws IOException
	{
		return Files.readAllBytes(f.toPath());
	}
}
