/*
 * Runs cloud uploads as a foreground service. onStartCommand reads the requested operation and the
 * stored pause flag, then either stops the cloud client, hands a file to
 * UploadHandler.enqueueUploadFile, or calls UploadHandler.init, which creates the CloudClient and
 * registers NetworkReceiver. The package-private flags (bound, uploading, loggingIn, the
 * connection flags and loginAttempts) are state shared with UploadHandler and CloudRailListener,
 * which read and write them directly. Status text reaches the user through showNotification, which
 * reposts one foreground notification. The service stops itself once it is idle and unbound,
 * checked in onUnbind and in several listener callbacks.
 */
package name.markus.droesser.tapeatalk;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import android.support.v4.app.NotificationCompat;

import com.cloudrail.si.types.CloudMetaData;

import java.io.File;
import java.util.ArrayList;

import cloud.CloudClient;

import name.markus.droesser.tapeatalkpro.Launcher;
import name.markus.droesser.tapeatalkpro.R;

/**
 * Foreground service that owns the cloud client, the network receiver and the upload state flags.
 * Bound clients use the binder. Started intents carry an operation in the
 * "name.markus.droesser.tapeatalk.operation" extra.
 */
public class CloudUploadService extends Service
{
	/**
	 * Created by UploadHandler.init and registered on the application context; onDestroy
	 * unregisters it.
	 */
	NetworkReceiver receiver;
	/**
	 * Null until the first init; onUnbind stops and clears it when idle, so the next init builds a
	 * new client and a new manualQueue.
	 */
	CloudClient cloudHandler = null;
	/**
	 * Set by onBind and cleared by onUnbind; the listener callbacks stop the service only while
	 * this is false.
	 */
	boolean bound = false;
	/**
	 * Connection state from the last network broadcast or init; NetworkReceiver compares new state
	 * against these two flags to spot a network that has just come up.
	 */
	boolean wifiConnected = false;
	boolean mobileConnected = false;
	/**
	 * Set while an upload is queued or running; it suppresses init in onStartCommand and holds
	 * back the direct upload in enqueueUploadFile.
	 */
	boolean uploading = false;
	boolean loggingIn = false;
	/**
	 * Reloaded from settings_cloudsync_wifionly on each non-paused start and on each network
	 * broadcast.
	 */
	boolean wifiOnlySync = false;
	IntentFilter intentFilter;
	String providerName = "";
	/**
	 * Starts that arrived while a login was running, persisted as logginginstarts; a value above 1
	 * makes onStartCommand declare the login failed.
	 */
	int loginAttempts = 0;

	/**
	 * One handler serves both bound clients and this service's own start commands, so both paths
	 * share its queues and initCount.
	 */
	private final CloudUploadInterface.Stub binder = new UploadHandler(this);


	/**
	 * Creates the recording directory if needed, lists it, and turns each .wav, .3gp or .aac file
	 * that Launcher.getRecording can read into upload metadata; suffixes match case-sensitively.
	 * Both timestamps are set to the recording date, which onMetaDataList compares with the sync
	 * record, and the size is narrowed to int.
	 */
	ArrayList<CloudMetaData> getLocalRecordings()
	{
		File dirRecordings = new File(RemoteRecordService.getRecordingPath(getBaseContext()));
		dirRecordings.mkdirs();

		if(dirRecordings.exists())
		{
			String[] files = dirRecordings.list();
			if(files == null || files.length == 0)
				return new ArrayList<CloudMetaData>();

			ArrayList<CloudMetaData> result = new ArrayList<CloudMetaData>();
			for(String f : files)
			{
				if(f.endsWith(".wav") || f.endsWith(".3gp") || f.endsWith(".aac"))
				{
					Recording rec = Launcher.getRecording(getBaseContext(), dirRecordings.getAbsolutePath() + "/" + f);
					if(rec != null)
					{
						CloudMetaData cmd = new CloudMetaData();
						cmd.setModifiedAt(rec.getDate_millis());
						cmd.setName(rec.getName());
						cmd.setContentModifiedAt(rec.getDate_millis());
						cmd.setSize((int) rec.getSize_bytes());
						cmd.setPath(rec.getPath());
						result.add(cmd);
					}
				}
			}
			return result;
		}
		else
		{
			return new ArrayList<CloudMetaData>();
		}
	}

	/**
	 * percentage selects the bar: 0 hides it, -1 shows an indeterminate bar, any other value a bar
	 * out of 100, so 40 fills 40%.
	 */
	void showNotification(String text, int percentage)
	{
		Context ctx = getApplicationContext();
		Intent mainIntent = new Intent(ctx, Launcher.class);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent mIntent = PendingIntent.getActivity(ctx, 4, mainIntent,  PendingIntent.FLAG_IMMUTABLE);

		// The stop and reinit actions start this service with servicestop or servicecontinue,
		// which onStartCommand stores as pauseUploads. Distinct request codes keep the two
		// PendingIntents apart, and FLAG_CANCEL_CURRENT replaces the previous ones on each call.
		Intent stopIntent = new Intent(getClass().getName());
		stopIntent.putExtra("name.markus.droesser.tapeatalk.operation", "servicestop");
		stopIntent.setAction("stopIntent");
		stopIntent.setClass(getApplicationContext(), getClass());
		PendingIntent stopPIntent = PendingIntent.getService(getApplicationContext(), 12344321, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Intent continueIntent = new Intent(getClass().getName());
		continueIntent.putExtra("name.markus.droesser.tapeatalk.operation", "servicecontinue");
		continueIntent.setAction("startIntent");
		continueIntent.setClass(getApplicationContext(), CloudUploadService.class);
		PendingIntent continuePIntent = PendingIntent.getService(getApplicationContext(), 12344322, continueIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder mBuilder;
		// From Android O on, the builder needs the notification channel id.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			mBuilder = (new NotificationCompat.Builder(this, getString(R.string.notification_channel_id)))
					.setContentTitle(getString(R.string.taskbar_cloudservice_running))
					.setContentText(text)
					.addAction(new NotificationCompat.Action(0, getString(R.string.taskbar_cloudservice_stop), stopPIntent))
					.addAction(new NotificationCompat.Action(0, getString(R.string.taskbar_cloudservice_reinit), continuePIntent))
					.setSmallIcon(R.drawable.ic_stat_cloud_queue)
					.setContentIntent(mIntent)
					.setProgress(percentage == 0 ? 0 : 100, percentage == 0 ? 0 : percentage, percentage == -1);
		}
		else
		{
			mBuilder = new NotificationCompat.Builder(ctx)
					.setContentTitle(getString(R.string.taskbar_cloudservice_running))
					.setContentText(text)
					.addAction(new NotificationCompat.Action(0, getString(R.string.taskbar_cloudservice_stop), stopPIntent))
					.addAction(new NotificationCompat.Action(0, getString(R.string.taskbar_cloudservice_reinit), continuePIntent))
					.setVibrate(null)
					.setSmallIcon(R.drawable.ic_stat_cloud_queue)
					.setContentIntent(mIntent)
					.setProgress(percentage == 0 ? 0 : 100, percentage == 0 ? 0 : percentage, percentage == -1)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
		}

		// Reusing id 812345 replaces the running notification instead of adding another; onUnbind
		// cancels this id when idle.
		startForeground(812345, mBuilder.setAutoCancel(false)
									.setOngoing(true)
									.build());
	}

	public boolean isLoggingIn()
	{
		Log.d("CloudRail", "loggingin is " + loggingIn);
		return loggingIn;
	}

	public void setLoggingIn(boolean b)
	{
		Log.d("CloudRail", "loggingin set to " + b);
		SharedPreferences settings = getSharedPreferences("_prefs", MODE_MULTI_PROCESS);
		loggingIn = b;
		// Ending a login, successful or not, clears the start counter in memory and in
		// preferences, so the failure check in onStartCommand starts again from 0.
		if(!b)
		{
			loginAttempts = 0;
			settings.edit().putInt("logginginstarts", 0).apply();
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		bound = true;
		Log.d("CloudRail", "uploadService onBind");
		return binder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.d("CloudRail", "uploadService onCreate");
	}

	@Override
	public void onDestroy()
	{
		Log.d("CloudRail", "uploadService onDestroy");
		try
		{
			getApplicationContext().unregisterReceiver(receiver);
			unregisterReceiver(receiver);
		} catch(Exception e)
		{}
		super.onDestroy();
	}

	@SuppressLint("ApplySharedPref")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Restores the counter saved by earlier starts, which may have run in an earlier instance
		// of the service.
		SharedPreferences settings = getSharedPreferences("_prefs", MODE_MULTI_PROCESS);
		loginAttempts = settings.getInt("logginginstarts", 0);
		Log.d("CloudRailService", "onStartCommand flags: " + flags);
		Log.d("CloudRailService", "onStartCommand startId: " + startId);
		Log.d("CloudRailService", "onStartCommand intent: " + (intent != null ? intent.toString() : null));

		String operation = null;
		if(intent != null)
		{
			operation = intent.getStringExtra("name.markus.droesser.tapeatalk.operation");
			Log.d("CloudRailService", "onStartCommand operation: " + operation);
		}

		if(operation != null && operation.equals("servicestop"))
		{
			// commit writes synchronously, so the pauseUploads check below already sees the new
			// value.
			settings.edit().putBoolean("pauseUploads", true).commit();
		}
		if(operation != null && operation.equals("servicecontinue"))
		{
			settings.edit().putBoolean("pauseUploads", false).commit();
		}

		// A stored pause outlasts this intent: every later start, including a sticky restart with
		// a null intent, ends here until servicecontinue clears the flag.
		if((operation != null && operation.equals("servicestop")) || settings.getBoolean("pauseUploads", false))
		{
			if(cloudHandler != null)
			{
				cloudHandler.stop();
			}

			if(!bound)
				stopSelf();

			loggingIn = false;
			uploading = false;
			showNotification(getString(R.string.taskbar_cloudprovider_stoppedupload), 0);
			// START_STICKY lets the system recreate the service after it is killed, calling this
			// method again with a null intent.
			return Service.START_STICKY;
		}

		showNotification(getString(R.string.taskbar_cloudservice_initializing), -1);

		// count starts that happen while a login is still running
		if(loggingIn)
		{
			loginAttempts++;
			settings.edit().putInt("logginginstarts", loginAttempts).apply();
		}
		Log.d("CloudRailService", "logginginstarts = " + loginAttempts);

		// Example: the first start finds no login running and leaves 0; a start during the login
		// it began makes 1 and proceeds; a third start during that same login makes 2, and the
		// login is declared failed, which also resets the counter.
		if(loginAttempts > 1)
		{
			Toast toast = Toast.makeText(getApplicationContext(), "Cloud initialization failed, please check settings.", Toast.LENGTH_LONG);
			toast.show();
			showNotification(getString(R.string.taskbar_cloudservice_loginfailed), 0);
			setLoggingIn(false);
		}
		else
		{
			wifiOnlySync = settings.getBoolean("settings_cloudsync_wifionly", false);
			providerName = settings.getString("settings_cloudsync_provider", "");

			if(operation != null && operation.equals("recordstop"))
			{
				try
				{
					if(binder.isUploading())
					{
						binder.isUploading();
					}
				} catch(RemoteException e)
				{
					e.printStackTrace();
				}

				stopSelf();
			}
			else if(operation != null && operation.equals("enqueue_upload"))
			{
				Log.d("CloudRail", "received enqueueUpload request");
				try
				{
					// The path comes from the uploadfile extra; enqueueUploadFile returns without
					// queueing when the file cannot be read as a recording.
					binder.enqueueUploadFile(intent.getStringExtra("name.markus.droesser.tapeatalk.uploadfile"));
				} catch(RemoteException e)
				{
					e.printStackTrace();
				}
			}
			else if(!uploading)
			{
				// A start that arrives during an upload skips init, so the running queue is left
				// alone.
				try
				{
					binder.init(providerName);
				} catch(RemoteException e)
				{
					e.printStackTrace();
					showNotification(getString(R.string.upload_not_possible_generic), 0);
				}
			}
		}
		return Service.START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		bound = false;

		Log.d("CloudRail", "uploadService onUnbind");

		Log.d("CloudRail", "unbinduploading " + uploading);
		Log.d("CloudRail", "Logging in " + loggingIn);
		// Stops only when idle; otherwise the listener callbacks stop the service after the work
		// ends, since bound is now false.
		if((!uploading) && (!loggingIn))
		{
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if(mNotificationManager != null)
			{
				mNotificationManager.cancel(812345);
			}

			if(cloudHandler != null)
			{
				cloudHandler.stop();
				// Clearing the client makes the next init create a new client and manualQueue and
				// register the receiver again.
				cloudHandler = null;
			}
			stopSelf();
		}

		// Returning true asks Android to call onRebind for a later bind.
		return true;
	}

	/**
	 * Starts a sync when an allowed network comes up, or posts a waiting or no-network notice, by
	 * comparing each broadcast's Wi-Fi and mobile state with the flags saved from the one before.
	 */
	class NetworkReceiver extends BroadcastReceiver
	{
		@Override
		public synchronized void onReceive(Context context, Intent intent)
		{

			SharedPreferences settings = getSharedPreferences("_prefs", MODE_MULTI_PROCESS);
			wifiOnlySync = settings.getBoolean("settings_cloudsync_wifionly", false);

			Log.d("Cloudrail", "onReceive " + (intent != null ? intent.getAction() + intent + intent.getDataString() : null));
			ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo networkInfo = conn != null ? conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
			NetworkInfo mobileInfo = conn != null ? conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) : null;

			// The sticky broadcast delivered at registration only seeds the connection flags at
			// the end, without starting a sync.
			if(!isInitialStickyBroadcast())
			{
				// Wi-Fi has just come up under Wi-Fi-only sync. The loginAttempts limit of 1
				// matches the failure threshold in onStartCommand.
				if(!wifiConnected && (networkInfo != null && networkInfo.isConnected()) && wifiOnlySync)
				{
					Log.d("CloudRail", "onReceive 1");
					if(loginAttempts <= 1)
					{
						showNotification(getString(R.string.taskbar_cloudservice_initializing), -1);
						cloudHandler.sync();
					}
				}
				else if(!(networkInfo != null && networkInfo.isConnected()) && wifiOnlySync)
				{
					// Wi-Fi-only sync without Wi-Fi: only a notice, and none while an upload is
					// showing its progress.
					Log.d("CloudRail", "onReceive 2");
					if(!uploading)
						showNotification(getString(R.string.taskbar_cloudservice_waitingwifi), 0);
				}
				else if(!(mobileInfo != null && mobileInfo.isConnected()) && !(networkInfo != null && networkInfo.isConnected()))
				{
					Log.d("CloudRail", "onReceive - no network");
					showNotification(getString(R.string.settings_cloudprovider_status_nonetwork), 0);
					Log.d("CloudRail", "onReceive 3");
				}
				else if(!mobileConnected && mobileInfo != null && mobileInfo.isConnected() && !wifiOnlySync && !(networkInfo != null && networkInfo.isConnected()))
				{
					// Mobile data has just come up without Wi-Fi, and mobile sync is allowed.
					Log.d("CloudRail", "onReceive 4");
					if(loginAttempts <= 1)
					{
						showNotification(getString(R.string.taskbar_cloudservice_initializing), -1);
						cloudHandler.sync();
					}
				}
				else if(!mobileConnected && !(mobileInfo != null && mobileInfo.isConnected()) && !wifiConnected && (networkInfo != null && networkInfo.isConnected()))
				{
					// Wi-Fi has just come up without mobile data and without the Wi-Fi-only
					// setting; if mobile is also up, none of the branches starts a sync.
					Log.d("CloudRail", "onReceive 5");
					if(loginAttempts <= 1)
					{
						showNotification(getString(R.string.taskbar_cloudservice_initializing), -1);
						cloudHandler.sync();
					}
				}
			}
			// Saved after the branches, so the next broadcast can tell a network that has just
			// connected.
			wifiConnected = networkInfo != null && networkInfo.isConnected();
			mobileConnected = mobileInfo != null && mobileInfo.isConnected();
		}
	}
}
