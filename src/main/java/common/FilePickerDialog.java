/*
 * Each show call builds a fresh AlertDialog from the folder held in current. Tapping a folder
 * changes current and calls show again, so a walk is a chain of dialogs sharing one picker state.
 * The listener hears only the final pick.
 */
package common;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import name.markus.droesser.tapeatalkpro.R;

/**
 * A dialog that walks the folders from a start folder (the storage root when null). Tapping a
 * folder opens it, ".." goes up. With pickDirectory the dialog lists folders only and its button
 * picks the open folder; otherwise files are listed too and tapping one picks it.
 */
public class FilePickerDialog
{
	public interface OnFileSelectedListener
	{
		void onFileSelected(File file);
	}

	private final Activity activity;
	private final boolean pickDirectory;
	/**
	 * The folder shown now; in folder mode the choose button hands it to the listener.
	 */
	private File current;
	private OnFileSelectedListener listener;

	public FilePickerDialog(Activity activity, File start, boolean pickDirectory)
	{
		this.activity = activity;
		this.pickDirectory = pickDirectory;
		this.current = start != null ? start : Environment.getExternalStorageDirectory();
	}

	public void setOnFileSelectedListener(OnFileSelectedListener listener)
	{
		this.listener = listener;
	}

	public void show()
	{
		final ArrayList<File> entries = new ArrayList<>();
		ArrayList<String> names = new ArrayList<>();
		// The storage root has no parent, so at the root the list starts without "..".
		if(current.getParentFile() != null)
		{
			entries.add(current.getParentFile());
			names.add("..");
		}
		// An unreadable folder gives null, and the dialog then lists only the way up.
		File[] files = current.listFiles();
		if(files != null)
		{
			// Files compare by path name, so entries sort by character code, with capitals before
			// lower case.
			Arrays.sort(files);
			for(File f : files)
			{
				if(f.isDirectory() || !pickDirectory)
				{
					entries.add(f);
					names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
				}
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(current.getAbsolutePath());
		builder.setItems(names.toArray(new String[0]), (dialog, which) -> {
			File chosen = entries.get(which);
			// The ".." entry is a directory too, so it opens the parent the same way. A folder can
			// therefore be picked only through the choose button, never by a tap.
			if(chosen.isDirectory())
			{
				current = chosen;
				show();
			}
			else if(listener != null)
			{
				listener.onFileSelected(chosen);
			}
		});
		if(pickDirectory)
		{
			builder.setPositiveButton(R.string.filepicker_choose, (dialog, which) -> {
				if(listener != null)
					listener.onFileSelected(current);
			});
		}
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}
}
