/*
 * Reads the icon resources once in the constructor. When the dialog is built, it wraps the entries
 * in an adapter that places the icon at the same index beside each row. Choosing is a single tap,
 * with no OK button.
 */
package name.markus.droesser.tapeatalk.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import name.markus.droesser.tapeatalkpro.R;

/**
 * A list preference whose dialog shows the icon of entryIcons beside each entry. Tapping an entry
 * stores its value, if the change listener agrees.
 */
public class IconPickerPreference extends ListPreference
{
	private final int[] icons;

	public IconPickerPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconPickerPreference);
		// entryIcons names an array resource, and its items become drawable ids, with 0 where an
		// item is not a resource.
		TypedArray iconArray = context.getResources().obtainTypedArray(a.getResourceId(R.styleable.IconPickerPreference_entryIcons, 0));
		icons = new int[iconArray.length()];
		for(int i = 0; i < icons.length; i++)
			icons[i] = iconArray.getResourceId(i, 0);
		// Both typed arrays are recycled once they have been copied, as the framework requires.
		iconArray.recycle();
		a.recycle();
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getContext(), android.R.layout.select_dialog_singlechoice, getEntries())
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				TextView view = (TextView) super.getView(position, convertView, parent);
				// Entries beyond the icon list get no icon instead of failing.
				view.setCompoundDrawablesWithIntrinsicBounds(position < icons.length ? icons[position] : 0, 0, 0, 0);
				view.setCompoundDrawablePadding(16);
				return view;
			}
		};
		// findIndexOfValue gives -1 for a null or unknown value, so in that case no row starts
		// checked.
		builder.setSingleChoiceItems(adapter, findIndexOfValue(getValue()), (dialog, which) -> {
			String value = getEntryValues()[which].toString();
			if(callChangeListener(value))
				setValue(value);
			// The dialog closes even when the change listener refuses, and the old value then
			// stays.
			dialog.dismiss();
		});
		// With no positive button, a tap on a row is the only way to choose.
		builder.setPositiveButton(null, null);
	}

	/**
	 * Forgets the chosen entry.
	 */
	public void clearSelection()
	{
		setValue(null);
	}
}
