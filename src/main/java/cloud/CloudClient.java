/*
 * Wraps a CloudRail CloudStorage for one provider name, and sends every result to the
 * CloudListener. init, login and connect restore or start a sign-in, sync lists the recordings
 * folder, and upload streams one local file. All work funnels through one main-thread Handler, so
 * calls never overlap and a later call sees what an earlier one stored. The shared state is the
 * storage's session, reloaded from CloudSessionStore before each sign-in, and the cancelled flag
 * that send, cancelUpload and stop share with ProgressStream. stop empties the queue, so calls
 * still waiting never run.
 */
package cloud;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.util.Log;

import com.cloudrail.si.exceptions.ParseException;
import com.cloudrail.si.interfaces.CloudStorage;
import com.cloudrail.si.types.CloudMetaData;
import com.cloudrail.si.types.SpaceAllocation;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import session.CloudSession;
import sync.CloudListing;
import sync.CloudSessionStore;
import sync.SyncedFile;

import name.markus.droesser.tapeatalkpro.R;

/**
 * Signs in to the chosen provider, lists the cloud folder of the recordings, uploads recordings
 * and reports each step to its listener. Each call is queued on the main thread and runs after its
 * caller returns, in the order of the calls; the listener hears from the main thread.
 */
public class CloudClient
{
	private final Context context;
	private final String providerName;
	private final CloudListener listener;
	private final CloudStorage storage;
	private final String folder;
	/**
	 * Every public call posts here, so provider work and listener calls run one at a time, in
	 * posting order.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Written by cancelUpload and stop and read by ProgressStream on every read. It is volatile so
	 * that a write from another thread is seen.
	 */
	private volatile boolean cancelled = false;

	public CloudClient(Context context, String providerName, CloudListener listener)
	{
		this.context = context.getApplicationContext();
		this.providerName = providerName;
		this.listener = listener;
		// No provider's own service can be reached here: every provider name is served by the
		// folder stand-in (stubs/).
		this.storage = new FolderCloudStorage(this.context, providerName);
		String datafolder = context.getString(R.string.datafolder);
		// Turns the data folder name into an absolute cloud path without a trailing slash. For
		// example, both Rec/ and Rec give /Rec.
		this.folder = "/" + (datafolder.endsWith("/") ? datafolder.substring(0, datafolder.length() - 1) : datafolder);
	}

	public String getProviderName()
	{
		return providerName;
	}

	/**
	 * Restores the stored session when it belongs to this provider.
	 */
	public void init()
	{
		handler.post(() -> {
			restoreSession();
			listener.onClientReady(this);
		});
	}

	private boolean restoreSession()
	{
		// The stored session is reloaded on every call, so a session saved since init, by this or
		// another client, is picked up.
		CloudSession session = CloudSessionStore.loadSession(context);
		// A session saved for another provider is ignored. Returning false leads signIn either to
		// a fresh interactive sign-in or to a refusal.
		if(session == null || !session.getProviderName().equals(providerName))
			return false;
		try
		{
			storage.loadAsString(session.getData());
			return true;
		} catch(ParseException e)
		{
			Log.d("CloudClient", "stored session unusable: " + e.getMessage());
			return false;
		}
	}

	private boolean isOnline()
	{
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and a missing active network both count as offline.
		NetworkInfo info = conn != null ? conn.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	/**
	 * Returns the account's login, or null after reporting why signing in failed. Only an
	 * interactive sign-in may start without a stored session.
	 */
	private String signIn(boolean interactive, boolean saveSession)
	{
		// The network is checked first, so an offline device reports onNoNetwork even when no
		// session is stored.
		if(!isOnline())
		{
			listener.onNoNetwork();
			return null;
		}
		// When interactive is set, a missing or unusable session is not an error: login below
		// starts a new sign-in instead.
		if(!restoreSession() && !interactive)
		{
			listener.onLoginFailed();
			return null;
		}
		try
		{
			storage.login();
			String user = storage.getUserLogin();
			// The session is saved after login, so it holds the signed-in state. It is written to
			// the store before onSession, so a listener that reads the store already finds it.
			if(saveSession)
			{
				CloudSession session = new CloudSession(providerName, storage.saveAsString());
				CloudSessionStore.saveSession(context, session);
				listener.onSession(this, session);
			}
			return user;
		} catch(RuntimeException e)
		{
			Log.d("CloudClient", "login refused: " + e.getMessage());
			listener.onLoginFailed();
			return null;
		}
	}

	/**
	 * The upload service's sign-in: onLoginStart, then onDisconnected once signed in.
	 */
	public void login(boolean interactive, boolean saveSession)
	{
		handler.post(() -> {
			listener.onLoginStart(this, providerName);
			String user = signIn(interactive, saveSession);
			if(user != null)
				listener.onDisconnected(this, user);
		});
	}

	/**
	 * The settings screen's sign-in: onLoggedIn with the account's login.
	 */
	public void connect(boolean interactive, boolean saveSession)
	{
		handler.post(() -> {
			String user = signIn(interactive, saveSession);
			if(user != null)
				listener.onLoggedIn(this, user);
		});
	}

	/**
	 * Lists the cloud folder, creating it first if needed, with the stored sync records.
	 */
	public void sync()
	{
		// The folder is created on the first sync; later passes only list it.
		whenOnline(() -> {
			if(!storage.exists(folder))
				storage.createFolder(folder);
			listener.onMetaDataList(this, new CloudListing(storage.getChildren(folder), CloudSessionStore.getSyncedFiles(context)));
		});
	}

	/**
	 * Queues a call to the provider: without a network it reports onNoNetwork, and a failing call
	 * reports its message.
	 */
	private void whenOnline(Runnable call)
	{
		handler.post(() -> {
			if(!isOnline())
			{
				listener.onNoNetwork();
				return;
			}
			try
			{
				call.run();
			} catch(RuntimeException e)
			{
				listener.onMessage(this, e.getMessage());
			}
		});
	}

	/**
	 * Sends the local file at the item's path into the cloud folder, reporting progress, and
	 * records its upload time so that the next sync skips it until it changes.
	 */
	public void upload(final CloudMetaData item)
	{
		handler.post(() -> send(item));
	}

	private void send(CloudMetaData item)
	{
		// The flag is reset as this upload starts. A cancel that arrived before it began therefore
		// does not stop it; only a cancel during its reads does.
		cancelled = false;
		try(InputStream in = new ProgressStream(item))
		{
			// The content time travels with the file, and true lets a newer local copy overwrite
			// the one already in the cloud.
			storage.uploadWithContentModifiedDate(folder + "/" + item.getName(), in, item.getSize(), true, item.getContentModifiedAt());
		} catch(IOException | RuntimeException e)
		{
			// A cancelled upload ends silently, and any other failure is reported. In both cases
			// no sync record is written.
			if(!cancelled)
				listener.onMessage(this, e.getMessage());
			return;
		}
		// The record holds the moment the upload ended, which is later than the file's modified
		// time unless the file changes again afterwards.
		CloudSessionStore.putSyncedFile(context, new SyncedFile(item.getName(), System.currentTimeMillis()));
		listener.onUploadComplete(this, item);
	}

	/**
	 * Makes a running upload stop at its next block.
	 */
	public void cancelUpload()
	{
		cancelled = true;
	}

	/**
	 * Ends a running upload and drops the queued calls.
	 */
	public void stop()
	{
		cancelled = true;
		// Drops only this client's pending posts, then queues onStopped so that it follows
		// whatever call is running now.
		handler.removeCallbacksAndMessages(null);
		handler.post(() -> listener.onStopped(this));
	}

	/**
	 * Ends a sync pass by reporting the space used.
	 */
	public void finishSync()
	{
		loadSpaceAllocation();
	}

	public void loadSpaceAllocation()
	{
		whenOnline(() -> listener.onSpaceAllocation(this, storage.getAllocation()));
	}

	/**
	 * For example "1.2 MB of 15 GB used".
	 */
	public static String formatSpaceAllocation(SpaceAllocation spaceAllocation, CloudClient client)
	{
		return client.context.getString(R.string.cloud_space, Formatter.formatShortFileSize(client.context, spaceAllocation.getUsed()),
				Formatter.formatShortFileSize(client.context, spaceAllocation.getTotal()));
	}

	/**
	 * Reads the local file, reporting each whole percent to the listener; a cancelled upload
	 * fails its next read.
	 */
	private class ProgressStream extends FilterInputStream
	{
		final String name;
		final long total;
		long done = 0;
		/**
		 * Starts at -1, so the first read that returns bytes always reports.
		 */
		long percent = -1;

		ProgressStream(CloudMetaData item) throws IOException
		{
			super(new FileInputStream(item.getPath()));
			this.name = item.getName();
			this.total = item.getSize();
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException
		{
			if(cancelled)
				throw new IOException("upload cancelled");
			int n = super.read(b, off, len);
			if(n > 0)
			{
				done += n;
				// Reports only when the whole percent changes. For example, with a total of 200,
				// reads of 50, 1 and 49 bytes give 25, 25 and 50, so the second read is silent. A
				// total of zero or less reports every read as 100 and never divides.
				if(total <= 0 || done * 100 / total != percent)
				{
					percent = total > 0 ? done * 100 / total : 100;
					listener.onProgress(CloudClient.this, name, done, total);
				}
			}
			return n;
		}
	}
}
