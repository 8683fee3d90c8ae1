/*
 * Serves the CloudUploadInterface binder for bound clients and for the service's own start
 * commands, with each of its methods synchronized on this handler. init registers the network
 * receiver, creates the CloudClient with a CloudRailListener that points back here, and starts a
 * login. The listener then rebuilds uploadQueue from the sync listing, while enqueueUploadFile
 * feeds manualQueue. initCount counts init calls that no listener callback has answered yet.
 */
package name.markus.droesser.tapeatalk;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.cloudrail.si.types.CloudMetaData;

import java.util.ArrayList;

import cloud.CloudClient;

import name.markus.droesser.tapeatalkpro.Launcher;

class UploadHandler extends CloudUploadInterface.Stub
{
	SharedPreferences preferences = null;
	final CloudUploadService service;
	ArrayList<CloudMetaData> uploadQueue;
	/**
	 * Reset to 0 by most CloudRailListener callbacks; a value above 0 at init means an earlier
	 * init has had no callback yet.
	 */
	int initCount = 0;
	/**
	 * Replaced with an empty list whenever init creates a new client; holds files from
	 * enqueueUploadFile, and its head is uploaded first.
	 */
	ArrayList<CloudMetaData> manualQueue;

	UploadHandler(CloudUploadService cloudUploadService)
	{
		this.service = cloudUploadService;
	}

	@Override
	public synchronized boolean init(String providerName)
	{
		preferences = service.getSharedPreferences("_prefs", Context.MODE_MULTI_PROCESS);

		String provider = preferences.getString("settings_cloudproviderselect", null);
		if(service.receiver == null)
			service.receiver = service.new NetworkReceiver();

		ConnectivityManager conn = (ConnectivityManager) service.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = conn != null ? conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
		NetworkInfo mobileInfo = conn != null ? conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) : null;

		service.wifiConnected = networkInfo != null && networkInfo.isConnected();
		service.mobileConnected = mobileInfo != null && mobileInfo.isConnected();

		// A repeated init before any callback requests a stop, though the rest of init still runs.
		if(initCount > 0)
			service.stopSelf();

		Log.d("CloudRail", "CloudRailHandler init " + initCount);
		initCount++;

		if(service.cloudHandler == null)
		{
			Log.d("CloudRail", "Instantiate new CloudRailHandler");
			manualQueue = new ArrayList<>();

			service.intentFilter = new IntentFilter();
			service.intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			service.intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

			Context ctx = service.getApplicationContext();
			ctx.registerReceiver(service.receiver, service.intentFilter);

			service.cloudHandler = new CloudClient(service.getApplicationContext(), provider, new CloudRailListener(this));
		}
		else
		{
			Log.d("CloudRail", "Reusing CloudRailHandler");
		}

		// Skips login while one is in progress, as flagged by onLoginStart.
		if(!service.isLoggingIn())
			service.cloudHandler.login(false, true);

		return true;
	}

	@Override
	public synchronized String restartSync()
	{
		service.cloudHandler.sync();
		return "";
	}

	/**
	 * Unreadable files are ignored. The file joins manualQueue, whose head is the file being
	 * uploaded. When idle, it is uploaded at once. Without a client, init creates one and its sync
	 * pass sends the queue.
	 */
	@Override
	public synchronized void enqueueUploadFile(String filePath)
	{
		Log.d("CloudRail", "enqueueUploadFile " + filePath);
		Recording rec = Launcher.getRecording(service.getBaseContext(), filePath);
		if(rec == null)
			return;
		CloudMetaData cmd = new CloudMetaData();
		cmd.setModifiedAt(rec.getDate_millis());
		cmd.setName(rec.getName());
		cmd.setContentModifiedAt(rec.getDate_millis());
		cmd.setSize((int) rec.getSize_bytes());
		cmd.setPath(rec.getPath());

		// init returns true, so uploading becomes true and the isUploading check below skips the
		// direct upload.
		if(service.cloudHandler == null)
			service.uploading = init(service.providerName);
		manualQueue.add(cmd);
		if(!isUploading())
		{
			service.uploading = true;
			Log.d("CloudRail", "uploadRecording Call");
			service.cloudHandler.upload(cmd);
		}
	}

	@Override
	public synchronized boolean isUploading()
	{
		return service.uploading;
	}
}
