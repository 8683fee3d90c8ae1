/*
 * A plain holder whose toString returns the label, so an ArrayAdapter shows the name while the
 * value is kept for storing.
 */
package name.markus.droesser.tapeatalk;

import android.content.Context;

/**
 * One entry of the sample rate and sample format dialogs: the list shows its name, and value is
 * what gets stored.
 */
class SampleRateItem
{
	final String name;
	final String value;

	SampleRateItem(Context context, String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
