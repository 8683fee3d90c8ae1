/*
 * Builds the dialog from the activity's two folder paths and shows it at once; the move itself
 * runs only from the positive button.
 */
package app.resources;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;

import name.markus.droesser.tapeatalk.RemoteRecordService;
import name.markus.droesser.tapeatalkpro.R;

/**
 * Offers to move the recordings of the old folder (storage root plus data folder) into the
 * current recording folder. A file whose name the current folder already holds stays where it
 * is. The listener is called when the dialog closes.
 */
public class MigrationDialog
{
	public static void show(Activity activity, DialogInterface.OnDismissListener listener)
	{
		File oldFolder = new File(RemoteRecordService.getExternalStorageRoot(activity).getAbsolutePath() + "/" + activity.getString(R.string.datafolder));
		File newFolder = new File(RemoteRecordService.getRecordingPath(activity));

		final ArrayList<File> recordings = new ArrayList<>();
		// listFiles gives null when the old folder is missing or unreadable. Then, as when both
		// paths name the same folder, the list stays empty and the nothing-to-move message shows.
		File[] files = oldFolder.listFiles();
		if(files != null && !oldFolder.getAbsoluteFile().equals(newFolder.getAbsoluteFile()))
		{
			for(File f : files)
			{
				// Subfolders are skipped; only files directly inside the old folder count.
				if(f.isFile())
					recordings.add(f);
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.migration_title);
		if(recordings.isEmpty())
		{
			builder.setMessage(activity.getString(R.string.migration_none, oldFolder.getAbsolutePath()));
			builder.setPositiveButton(android.R.string.ok, null);
		}
		else
		{
			builder.setMessage(activity.getString(R.string.migration_message, recordings.size(), oldFolder.getAbsolutePath(), newFolder.getAbsolutePath()));
			builder.setPositiveButton(android.R.string.yes, (dialog, which) -> {
				// The target folder is created first, because renameTo into a folder that does not
				// exist cannot succeed.
				newFolder.mkdirs();
				for(File f : recordings)
				{
					File target = new File(newFolder, f.getName());
					if(!target.exists())
						f.renameTo(target);
				}
			});
			builder.setNegativeButton(android.R.string.no, null);
		}
		// Set in both branches, so the caller hears the close whether the user moved files,
		// declined or only saw the message.
		builder.setOnDismissListener(listener);
		builder.show();
	}
}
