/*
 * Receives the cloud client's callbacks and turns them into upload decisions, notifications and
 * broadcasts for the service reached through the shared UploadHandler. A sync listing arrives in
 * onMetaDataList, which compares local recordings with the cloud files and sync records and starts
 * the first upload. Each onUploadComplete then drops the queue head and uploads the next entry, so
 * the head of the active queue is the file in flight. The settings_cloud_autoupload preference
 * picks the active queue: uploadQueue when on, manualQueue when off. Most callbacks reset
 * handler.initCount to 0, which lets the next UploadHandler.init run without stopping the service.
 */
package name.markus.droesser.tapeatalk;

import android.content.Intent;
import android.util.Log;

import com.cloudrail.si.types.CloudMetaData;
import com.cloudrail.si.types.SpaceAllocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cloud.CloudClient;
import cloud.CloudListener;

import sync.CloudSessionStore;
import sync.CloudListing;
import sync.SyncedFile;

import name.markus.droesser.tapeatalkpro.R;

class CloudRailListener implements CloudListener
{
	/**
	 * Shared with UploadHandler and gives access to the service, the preferences and both queues;
	 * this listener rebuilds uploadQueue and drains whichever queue is active.
	 */
	final UploadHandler handler;

	CloudRailListener(UploadHandler uploadHandler)
	{
		this.handler = uploadHandler;
	}

	@Override
	public void onLoginStart(CloudClient cloudHandler, String ownerId)
	{
		Log.d("CloudRail", "Handler - onLoginStart");

		Log.d("CloudRail", "Handler - set loggingIn");
		// Marks a login as running, so UploadHandler.init skips another login call and
		// CloudUploadService counts starts that arrive meanwhile; the failure, no-network and
		// disconnect callbacks clear it again.
		handler.service.setLoggingIn(true);
	}

	@Override
	public void onMetaDataList(CloudClient cloudHandler, CloudListing metaAndSyncList)
	{
		Log.d("CloudRail", "onMetaDataList in Listener");

		// stopSelf only requests the stop, so the rest of this method still runs and the listing
		// is still processed.
		if(!handler.service.bound)
			handler.service.stopSelf();

		handler.initCount = 0;

		List<CloudMetaData> items = metaAndSyncList.getCloudItems();
		List<SyncedFile> synced = metaAndSyncList.getSyncedItems();

		Log.d("CloudRail", "Getting local recordings");
		ArrayList<CloudMetaData> recordings = handler.service.getLocalRecordings();
		HashMap<String, CloudMetaData> hashCloud = new HashMap<String, CloudMetaData>();
		HashMap<String, CloudMetaData> hashLocal = new HashMap<String, CloudMetaData>();
		HashMap<String, SyncedFile> hashSynced = new HashMap<String, SyncedFile>();


		Log.d("CloudRail", "Start hashmap creation");

		// All three maps key on the lowercased name, so names that differ only in case match each
		// other; if two entries of one list share a lowercased name, the later one wins.
		for(int k = 0; k < items.size(); k++)
		{
			hashCloud.put(items.get(k).getName().toLowerCase(), items.get(k));
			Log.d("cloudRail", "hashCloud item " + items.get(k).getName());
		}

		for(int k = 0; k < recordings.size(); k++)
		{
			hashLocal.put(recordings.get(k).getName().toLowerCase(), recordings.get(k));
		}

		for(int k = 0; k < synced.size(); k++)
		{
			hashSynced.put(synced.get(k).getName().toLowerCase(), synced.get(k));
		}

		// Runs before the comparison below, with the same local and synced maps that the
		// comparison reads.
		CloudSessionStore.reconcile(handler.service.getApplicationContext(), hashLocal, hashSynced);

		ArrayList<String> alreadySynced = new ArrayList<String>();
		handler.uploadQueue = new ArrayList<CloudMetaData>();
		for(String localFilename : hashLocal.keySet())
		{
			// A local file is queued when the cloud has no file of that name, or when its sync
			// record is older than its content. Example: memo.wav changed at 2000 and present in
			// the cloud, with a sync record at 1500, gives 1500 < 2000 and is uploaded again; with
			// a record at 2500 it goes to alreadySynced. A cloud file without a sync record counts
			// as synced.
			if(!hashCloud.containsKey(localFilename)
					|| (hashSynced.containsKey(localFilename) && hashSynced.get(localFilename).getSyncedAt() < hashLocal.get(localFilename).getContentModifiedAt()))
			{
				Log.d("CloudRail", "adding " + localFilename + " for upload");

				handler.uploadQueue.add(hashLocal.get(localFilename));
			}
			else
			{
				alreadySynced.add(hashLocal.get(localFilename).getName());
			}
		}

		// With auto-upload the freshly built uploadQueue is sent; otherwise uploadQueue is still
		// built but only the manualQueue filled by enqueueUploadFile is sent. A progress value of
		// -1 shows an indeterminate bar, 0 shows none.
		if(handler.preferences.getBoolean("settings_cloud_autoupload", true))
		{
			if(handler.uploadQueue.size() <= 0)
			{
				handler.service.showNotification(
						handler.service.getString(R.string.taskbar_cloudservice_allsync),
						0);

				handler.service.cloudHandler.finishSync();
			}
			else
			{
				handler.service.showNotification(
						handler.service.getString(R.string.taskbar_cloudservice_newrecordings) + ": " + handler.uploadQueue.size(),
						-1);

				handler.service.uploading = true;
				// Only the head starts here; onUploadComplete removes it and starts the next one,
				// so the queue drains one file at a time.
				handler.service.cloudHandler.upload(handler.uploadQueue.get(0));
			}
		}
		else
		{
			if(handler.manualQueue.size() <= 0)
			{
				handler.service.showNotification(
						handler.service.getString(R.string.taskbar_cloudservice_allsync_manual),
						0);

				handler.service.cloudHandler.finishSync();
			}
			else
			{
				handler.service.uploading = true;

				handler.service.showNotification(
						handler.service.getString(R.string.taskbar_cloudservice_newrecordings_manual) + ": " + handler.manualQueue.size(),
						-1);

				handler.service.cloudHandler.upload(handler.manualQueue.get(0));
			}
		}

		Log.d("BroadcastTAT", "ComponentNameService: ");
		Intent intent = new Intent();
		intent.setAction("tapeatalk.servicecomm").setData(null);
		intent.setPackage(handler.service.getPackageName());
		intent.putExtra("allsync", false);
		// Tells the app which local names the cloud already holds, passing a clone of the list.
		// allsync stays false here even when nothing is queued; true is sent only from
		// onUploadComplete.
		intent.putStringArrayListExtra("insync", (ArrayList<String>) alreadySynced.clone());
		handler.service.getApplicationContext().sendBroadcast(intent);
	}

	@Override
	public void onNoNetwork()
	{
		handler.initCount = 0;
		handler.service.showNotification(handler.service.getString(R.string.taskbar_cloudprovider_status_nonetwork), 0);

		// setLoggingIn(false) also zeroes the login-start counter, so a later start can try to log
		// in again.
		handler.service.setLoggingIn(false);
		if(!handler.service.bound)
			handler.service.stopSelf();
	}

	@Override
	public void onLoginFailed()
	{
		handler.service.setLoggingIn(false);
		handler.service.showNotification(handler.service.getString(R.string.taskbar_cloudservice_loginfailed), 0);
	}

	@Override
	public void onSpaceAllocation(CloudClient cloudHandler, SpaceAllocation spaceAllocation)
	{
		handler.initCount = 0;
		Log.d("CloudRail", "space alloc: " + spaceAllocation);
		if(handler.preferences.getBoolean("settings_cloud_autoupload", true))
		{
			handler.service.showNotification(
					handler.service.getString(R.string.taskbar_cloudservice_allsync)
					+ "\n"
					+ CloudClient.formatSpaceAllocation(spaceAllocation, cloudHandler),
					0);
		}
		else
		{
			handler.service.showNotification(
					handler.service.getString(R.string.taskbar_cloudservice_allsync_manual)
					+ "\n"
					+ CloudClient.formatSpaceAllocation(spaceAllocation, cloudHandler),
					0);
		}
		// Stops only when nothing is bound and no upload runs, so a space report that arrives
		// mid-upload keeps the service alive.
		if(!handler.service.bound && !handler.service.uploading)
			handler.service.stopSelf();
	}

	@Override
	public void onProgress(CloudClient cloudHandler, String recording, long progress, long total)
	{
		handler.initCount = 0;
		handler.service.uploading = true;
		Log.d("CloudRail", "progress " + progress);
		// The percentage is progress*100/total, rounded: 512 of 2048 bytes gives 25%. A total of 0
		// shows 100 in the text. The queue line counts uploadQueue entries behind the head, so
		// with 3 queued it reads 2.
		handler.service.showNotification(
				handler.service.getString(R.string.taskbar_cloudservice_uploading)
				+ " " + recording + " - "
				+ (total > 0 ? Math.round((progress * 100.0) / total) : "100") + "%"
				+ (handler.uploadQueue.size() > 1 ? ("\n" + (handler.uploadQueue.size() - 1) + " " + handler.service.getString(R.string.taskbar_cloudprovider_inqueue)) : ""),
				(int) Math.round((progress * 100.0) / total));

		// Cancels when Wi-Fi is down under the Wi-Fi-only setting, or when neither Wi-Fi nor
		// mobile is connected; these flags come from NetworkReceiver and UploadHandler.init.
		// uploading is cleared so that a later start can call init again.
		if((!handler.service.wifiConnected && handler.service.wifiOnlySync)
				|| (!handler.service.wifiConnected && !handler.service.mobileConnected))
		{
			Log.d("cloudrail", "onprogress  wificonnect " + handler.service.wifiConnected + ", wifionlysync " + handler.service.wifiOnlySync);
			handler.service.uploading = false;
			cloudHandler.cancelUpload();
		}
	}

	@Override
	public void onDisconnected(CloudClient cloudHandler, String ownerId)
	{
		// A disconnect ends the login, so both the in-memory and the stored login-start counters
		// are reset.
		handler.service.setLoggingIn(false);
		handler.service.loginAttempts = 0;
		handler.preferences.edit().putInt("logginginstarts", 0).apply();

		// With Wi-Fi-only sync and no Wi-Fi, the service only waits, and NetworkReceiver can start
		// the sync once Wi-Fi connects; otherwise a sync starts at once if any network is up.
		if(handler.service.wifiOnlySync && !handler.service.wifiConnected)
		{
			handler.service.showNotification(handler.service.getString(R.string.taskbar_cloudservice_waitingwifi), 0);
		}
		else
		{
			if(handler.service.wifiConnected || handler.service.mobileConnected)
				cloudHandler.sync();
		}
		handler.initCount = 0;

		if(!handler.service.bound)
			handler.service.stopSelf();
	}

	@Override
	public void onStopped(CloudClient cloudHandler)
	{
		handler.initCount = 0;
		handler.service.showNotification(handler.service.getString(R.string.taskbar_cloudprovider_stoppedupload), 0);
		if(!handler.service.bound)
			handler.service.stopSelf();
	}

	@Override
	public void onUploadComplete(CloudClient cloudHandler, CloudMetaData cmd)
	{
		handler.initCount = 0;

		boolean autoUpload = handler.preferences.getBoolean("settings_cloud_autoupload", true);

		try
		{
			// Drops the head, which is the file just finished; on an empty queue remove throws and
			// the exception is ignored.
			if(autoUpload)
				handler.uploadQueue.remove(0);
			else
				handler.manualQueue.remove(0);
		} catch(Exception e)
		{
		}

		Intent intent = new Intent();
		intent.setAction("tapeatalk.servicecomm").setData(null);
		intent.setPackage(handler.service.getPackageName());
		// Tells the app which file has finished uploading.
		intent.putExtra("filename", cmd.getName());
		handler.service.getApplicationContext().sendBroadcast(intent);

		if(handler.preferences.getBoolean("settings_cloud_autoupload", true))
		{
			// Uploads the next head and returns, so the finishing steps below run only once the
			// queue is empty.
			if(handler.uploadQueue.size() > 0)
			{
				cloudHandler.upload(handler.uploadQueue.get(0));
				return;
			}
			else
			{
				handler.service.uploading = false;
				handler.service.showNotification(
						handler.service.getString(R.string.taskbar_cloudservice_allsync),
						0);

				Intent allSyncIntent = new Intent();
				allSyncIntent.setAction("tapeatalk.servicecomm").setData(null);
				allSyncIntent.setPackage(handler.service.getPackageName());
				// Only the auto-upload path broadcasts allsync as true.
				allSyncIntent.putExtra("allsync", true);
				handler.service.getApplicationContext().sendBroadcast(allSyncIntent);
			}
		}
		else
		{
			if(handler.manualQueue.size() > 0)
			{
				cloudHandler.upload(handler.manualQueue.get(0));
				return;
			}
			else
			{
				handler.service.uploading = false;
				handler.service.showNotification(
						handler.service.getString(R.string.taskbar_cloudservice_allsync_manual),
						0);
			}
		}

		// Reached only when the active queue is empty: the sync is finished and the stop is
		// requested whether or not a client is bound.
		handler.service.cloudHandler.finishSync();
		handler.service.stopSelf();
	}
}
