/*
 * Binds the buttons of each home-screen widget instance. One button opens the Launcher activity,
 * and three send RemoteRecordService a start, stop or pause request through an operation extra.
 * Each update rebuilds the same RemoteViews for every widget id passed in.
 */
package name.markus.droesser.tapeatalkpro;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import name.markus.droesser.tapeatalk.RemoteRecordService;

public class RecordWidgetProvider extends AppWidgetProvider {
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds){
     
    	final int N = appWidgetIds.length;
    	
        Log.d("Widget", "onUpdate");
     
        // Perform this loop procedure for each App Widget that belongs to this provider  
        for (int i=0; i<N; i++) {
         
        	int appWidgetId = appWidgetIds[i];
         
        	Intent servicestart = new Intent(context, RemoteRecordService.class);
        	Intent activitystart = new Intent(context, Launcher.class);
        	Intent servicestop = new Intent(context, RemoteRecordService.class);
        	Intent servicepause = new Intent(context, RemoteRecordService.class);
        
        	servicestart.putExtra("name.markus.droesser.tapeatalk.operation", "recordstart");
            servicestop.putExtra("name.markus.droesser.tapeatalk.operation", "recordstop");
            servicepause.putExtra("name.markus.droesser.tapeatalk.operation", "recordpause");
        
            // Each PendingIntent gets its own request code. The three service intents differ only
            // in their extras, which PendingIntent matching ignores, so a shared code would make
            // the buttons share one intent.
            PendingIntent activitystartintent = PendingIntent.getActivity(context, 1, activitystart, 0);
            PendingIntent servicestartintent = PendingIntent.getService(context, 2, servicestart, 0);
            PendingIntent servicestopintent = PendingIntent.getService(context, 3, servicestop, 0);
            PendingIntent servicepauseintent = PendingIntent.getService(context, 8, servicepause, 0);
            
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_layout);
        
            views.setOnClickPendingIntent(R.id.widget_activitystart, activitystartintent);
            views.setOnClickPendingIntent(R.id.widget_servicestart, servicestartintent);
            views.setOnClickPendingIntent(R.id.widget_servicestop, servicestopintent);
            views.setOnClickPendingIntent(R.id.widget_servicepause, servicepauseintent);
            
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
