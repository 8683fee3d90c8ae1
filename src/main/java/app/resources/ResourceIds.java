/*
 * One attribute, the background, to pass to obtainStyledAttributes on a dialog style.
 */
package app.resources;

/**
 * Attributes read from a theme's alert dialog style.
 */
public class ResourceIds
{
	public static final int[] alertDialogAttrs = {android.R.attr.background};
}
