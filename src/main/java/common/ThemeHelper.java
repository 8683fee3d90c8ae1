/*
 * Two parallel arrays of style resources, looked up by the same bounds-checked index.
 */
package common;

import name.markus.droesser.tapeatalkpro.R;

/**
 * Maps the stored theme number (the index in theme_names) to its activity and dialog theme. An
 * unknown number gives the first theme.
 */
public class ThemeHelper
{
	private static final int[] activityThemes = {R.style.ThemeBlue, R.style.ThemeRed, R.style.ThemeGreen, R.style.ThemeOrange,
			R.style.ThemePurple, R.style.ThemeTeal, R.style.ThemeGrey, R.style.ThemeDark};
	/**
	 * Must keep the order and length of activityThemes, so that one number picks matching styles.
	 */
	private static final int[] dialogThemes = {R.style.DialogBlue, R.style.DialogRed, R.style.DialogGreen, R.style.DialogOrange,
			R.style.DialogPurple, R.style.DialogTeal, R.style.DialogGrey, R.style.DialogDark};

	public static int getActivityTheme(int theme)
	{
		// For example, theme 8 or -1 falls outside the eight entries and gives ThemeBlue.
		return activityThemes[theme >= 0 && theme < activityThemes.length ? theme : 0];
	}

	public static int getDialogTheme(int theme)
	{
		return dialogThemes[theme >= 0 && theme < dialogThemes.length ? theme : 0];
	}
}
