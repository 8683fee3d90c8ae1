/*
 * Builds a long-duration snackbar that asks for a rating and returns it without showing it. The
 * snackbar takes its colours from the context theme and gets a thumbs-down and a thumbs-up icon
 * appended to its layout. Either icon writes show_feedbacksnackbar = false to the "_prefs"
 * preferences and opens a dialog styled with the dialog theme the caller passes in. Thumbs down
 * offers an email with feedback text and device details. Thumbs up offers to open the store link
 * that matches the build flavor.
 */
package name.markus.droesser.tapeatalk;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ExtendedSnackbar {
    public static Snackbar getRateFreeSnackbar(final Context context, View v, final int themeresource_dialog) {
        TypedValue primarycolor;

        primarycolor = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.colorPrimary, primarycolor, true);

        TypedValue snackbarbg = new TypedValue();
        theme.resolveAttribute(R.attr.snackbarbackground, snackbarbg, true);

        TypedValue snackbartextcolor = new TypedValue();
        theme.resolveAttribute(R.attr.snackbartextcolor, snackbartextcolor, true);

        Snackbar snbr = Snackbar.make(v, R.string.ratefreesnackbar, Snackbar.LENGTH_LONG);

        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snbr.getView();

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Converts dp to pixels with the screen density; at density 2.0, 48 dp gives 96 px and 8
        // dp gives 16 px.
        int imagesize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, metrics);
        int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics);

        // The message is expected as the layout's first child; if that child is not a TextView,
        // the text colour is left as it is.
        TextView tv = layout.getChildAt(0) instanceof TextView ? (TextView) layout.getChildAt(0) : null;
        if(tv != null)
            tv.setTextColor(snackbartextcolor.data);

        ImageView but1 = new ImageView(context, null);
        but1.setAdjustViewBounds(true);
        // The right padding is halved (16 px becomes 8 px), which pulls the two icons closer
        // together.
        but1.setPadding(padding, padding, padding / 2, padding);
        but1.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_thumb_down_white_48dp));
        but1.setMaxHeight(imagesize);
        but1.setMaxWidth(imagesize);
        but1.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        ImageView but2 = new ImageView(context, null);
        Drawable thumbsup = context.getResources().getDrawable(R.drawable.ic_thumb_up_white_48dp);
        but2.setImageDrawable(thumbsup);
        but2.setAdjustViewBounds(true);
        but2.setPadding(padding, padding, 0, padding);
        but2.setMaxHeight(imagesize);
        but2.setMaxWidth(imagesize);
        but2.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        but2.setClickable(true);

        layout.setBackgroundColor(snackbarbg.data);

        // The icons are appended after the layout's existing children, so they appear after the
        // message.
        layout.addView(but1);
        layout.addView(but2);

        but1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both icons write the same flag, so the prompt is turned off whichever is picked;
                // apply() saves in the background.
                SharedPreferences sharedpref = context.getSharedPreferences("_prefs", Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor pref_editor = sharedpref.edit();
                pref_editor.putBoolean("show_feedbacksnackbar", false);
                pref_editor.apply();
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(context, themeresource_dialog);
                builder.setTitle(context.getString(R.string.negativeratingdialog_title));
                builder.setMessage(context.getString(R.string.negativeratingdialog_message));
                builder.setPositiveButton(context.getString(R.string.negativeratingdialog_writemail), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Collects the kernel version property, incremental build, release and SDK
                        // level, device name, and manufacturer, model and product for the mail
                        // body.
                        String debuginfo = "Debug-infos:";
                        debuginfo += "\n OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
                        debuginfo += "\n OS API Level: " + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")";
                        debuginfo += "\n Device: " + Build.DEVICE;
                        debuginfo += "\n Model (and Product): " + Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.PRODUCT + ")";

                        String emailaddress = "feedback@mail.example";
                        String[] emails = {emailaddress};
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        // The message/rfc822 type limits the chooser to apps that handle email.
                        sendIntent.setType("message/rfc822");
                        // The subject depends on the flavor; BuildConfig here sets FLAVOR to
                        // "pro", so the second subject is used.
                        if (BuildConfig.FLAVOR.equals("lite"))
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Rating Feedback Tape-a-Talk");
                        else
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Rating Feedback Tape-a-Talk Pro");
                        // Body layout: the feedback text, three blank lines, app name and version,
                        // a blank line, then the debug block.
                        sendIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.feedbackmailcontent) + "\n\n\nApp: " + context.getString(R.string.app_name) + "\nVersion: " + context.getString(R.string.versionname) + "\n\n" + debuginfo);
                        sendIntent.putExtra(Intent.EXTRA_EMAIL, emails);
                        context.startActivity(Intent.createChooser(sendIntent, "Send"));
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(context.getString(R.string.negativeratingdialog_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        but2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedpref = context.getSharedPreferences("_prefs", Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor pref_editor = sharedpref.edit();
                pref_editor.putBoolean("show_feedbacksnackbar", false);
                pref_editor.apply();
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(context, themeresource_dialog);
                builder.setTitle(context.getString(R.string.positiveratingdialog_title));
                builder.setMessage(context.getString(R.string.positiveratingdialog_message));
                builder.setPositiveButton(context.getString(R.string.positiveratingdialog_ratenow), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent ratingintent = null;
                        // Html.fromHtml turns any markup or entities in the link resource into
                        // plain text before it is parsed as a Uri.
                        if (BuildConfig.FLAVOR.equals("lite"))
                            ratingintent = new Intent(Intent.ACTION_VIEW, Uri.parse(Html.fromHtml(context.getString(R.string.tapeatalklink)).toString()));
                        else
                            ratingintent = new Intent(Intent.ACTION_VIEW, Uri.parse(Html.fromHtml(context.getString(R.string.tapeatalkprolink)).toString()));
                        // If the task is reset, the opened store page is cleared from this app's
                        // task.
                        ratingintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        context.startActivity(ratingintent);
                    }
                });
                builder.setNegativeButton(context.getString(R.string.positiveratingdialog_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        return snbr;
    }
}
