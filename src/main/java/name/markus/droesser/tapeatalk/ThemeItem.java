/*
 * A plain holder whose toString returns the name, which an ArrayAdapter shows as the row text.
 */
package name.markus.droesser.tapeatalk;

import android.content.Context;

/**
 * One entry of the theme dialog: the list shows its name beside its icon drawable.
 */
class ThemeItem
{
	final String name;
	final int icon;

	ThemeItem(Context context, String name, int icon)
	{
		this.name = name;
		this.icon = icon;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
