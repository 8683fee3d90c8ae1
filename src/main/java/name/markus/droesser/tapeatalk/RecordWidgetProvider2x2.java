/*
 * Fills each 2x2 home-screen widget instance with four click targets: one opens the Launcher
 * activity, and three send RemoteRecordService an operation extra of recordstart, recordstop or
 * recordpause. The same PendingIntents are built for every widget id, then RemoteViews pushes each
 * layout through the AppWidgetManager.
 */
package name.markus.droesser.tapeatalk;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import name.markus.droesser.tapeatalkpro.Launcher;
import name.markus.droesser.tapeatalkpro.R;

public class RecordWidgetProvider2x2 extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;

        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];

            // The three service intents name the same component and differ only in their operation
            // extra.
            Intent servicestartintent = new Intent(context, RemoteRecordService.class);
            Intent activitystartintent = new Intent(context, Launcher.class);

            Intent servicestopintent = new Intent(context, RemoteRecordService.class);

            Intent servicepauseintent = new Intent(context, RemoteRecordService.class);

            servicestartintent.putExtra("name.markus.droesser.tapeatalk.operation", "recordstart");
            servicestopintent.putExtra("name.markus.droesser.tapeatalk.operation", "recordstop");
            servicepauseintent.putExtra("name.markus.droesser.tapeatalk.operation", "recordpause");

            // PendingIntent matching ignores extras, so the distinct request codes (2, 3, 8) stop
            // the service intents from resolving to one shared PendingIntent that carries a single
            // operation.
            PendingIntent activitystart = PendingIntent.getActivity(context, 1, activitystartintent, 0);
            PendingIntent servicestart = PendingIntent.getService(context, 2, servicestartintent, 0);
            PendingIntent servicestop = PendingIntent.getService(context, 3, servicestopintent, 0);
            PendingIntent servicepause = PendingIntent.getService(context, 8, servicepauseintent, 0);

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_layout2x2);

            views.setOnClickPendingIntent(R.id.widget_activitystart, activitystart);
            views.setOnClickPendingIntent(R.id.widget_servicestart, servicestart);
            views.setOnClickPendingIntent(R.id.widget_servicestop, servicestop);
            views.setOnClickPendingIntent(R.id.widget_servicepause, servicepause);

            // An empty appWidgetIds array means the loop does nothing and no widget is updated.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
