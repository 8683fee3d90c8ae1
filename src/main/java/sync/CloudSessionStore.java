/*
 * All methods are static and open the same preferences file on each call. The provider and session
 * strings live under fixed keys, and each sync record is a long under a prefixed key. Both kinds
 * share one file, so clear removes them together.
 */
package sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.cloudrail.si.types.CloudMetaData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import session.CloudSession;

/**
 * Keeps the session of the chosen provider and the sync records of the recordings uploaded to
 * it, in one preferences file.
 */
public class CloudSessionStore
{
	/**
	 * Prefix of every sync record key. For example, synced:a.wav holds the time for a.wav, which
	 * keeps records apart from the provider and session keys.
	 */
	private static final String SYNCED = "synced:";

	private static SharedPreferences prefs(Context context)
	{
		// MODE_MULTI_PROCESS makes the file be reread after another process has written it.
		return context.getSharedPreferences("cloudsession", Context.MODE_MULTI_PROCESS);
	}

	public static CloudSession loadSession(Context context)
	{
		SharedPreferences p = prefs(context);
		String provider = p.getString("provider", null);
		// The provider key alone decides whether there is a session.
		return provider == null ? null : new CloudSession(provider, p.getString("session", null));
	}

	public static void saveSession(Context context, CloudSession session)
	{
		prefs(context).edit().putString("provider", session.getProviderName()).putString("session", session.getData()).apply();
	}

	public static List<SyncedFile> getSyncedFiles(Context context)
	{
		ArrayList<SyncedFile> result = new ArrayList<>();
		for(Map.Entry<String, ?> e : prefs(context).getAll().entrySet())
		{
			if(e.getKey().startsWith(SYNCED))
				result.add(new SyncedFile(e.getKey().substring(SYNCED.length()), (Long) e.getValue()));
		}
		return result;
	}

	public static void putSyncedFile(Context context, SyncedFile file)
	{
		// There is one record per name, so a new upload overwrites the earlier time.
		prefs(context).edit().putLong(SYNCED + file.getName(), file.getSyncedAt()).apply();
	}

	/**
	 * Gives each local recording that has no sync record one at its content time, in the map and
	 * in the store. Such a file counts as synced when the cloud holds it, and a later change to it
	 * is then uploaded.
	 */
	public static void reconcile(Context context, Map<String, CloudMetaData> local, Map<String, SyncedFile> synced)
	{
		// All new records go through one editor and are applied once, at the end.
		SharedPreferences.Editor editor = prefs(context).edit();
		for(Map.Entry<String, CloudMetaData> e : local.entrySet())
		{
			if(!synced.containsKey(e.getKey()))
			{
				SyncedFile file = new SyncedFile(e.getValue().getName(), e.getValue().getContentModifiedAt());
				editor.putLong(SYNCED + file.getName(), file.getSyncedAt());
				synced.put(e.getKey(), file);
			}
		}
		editor.apply();
	}

	/**
	 * Forgets the session and the sync records, as when another provider is chosen.
	 */
	public static void clear(Context context)
	{
		prefs(context).edit().clear().apply();
	}
}
