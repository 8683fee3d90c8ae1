/*
 * Hosts the Recorder binder as a foreground service and drives it both from start intents and from
 * bound clients. onStartCommand combines the operation extra ("recordstart", "recordstop",
 * "recordpause" or none) with the recorder's current state to start, resume, stop or pause. It
 * posts a matching ongoing notification through startForeground under a single shared id.
 * Recording settings and the folder come from the "_prefs" shared preferences. With uploads
 * enabled it starts and binds a separate upload service through cloudConnection, and unbinds it
 * again on unbind, on destroy or at the next recording start.
 */
package name.markus.droesser.tapeatalk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;

import logging.DebugLog;
import name.markus.droesser.tapeatalkpro.Launcher;
import name.markus.droesser.tapeatalkpro.R;

public class RemoteRecordService extends Service {

    final int defaultBitDepth = 16;
    final int defaultChannelConfig = 12;
    final int defaultEncoder = 4;
    final int defaultAudioFormatConfig = 12;


    /**
     * Last intent used to start the upload service; Recorder.startRecording stops the service with
     * it.
     */
    Intent cloudIntent;
    /**
     * Set by cloudConnection once bound; Recorder.startRecording unbinds when it is non-null.
     */
    CloudUploadInterface cloudService=null;
    boolean cloudBound=false;
    /**
     * Re-read from preferences on every onStartCommand; Recorder.stopRecording reads it too.
     */
    boolean cloudEnabled=false;

    /**
     * Picks the folder in priority order: the legacy folder under the storage root, then the
     * custom directory, then the datafolder under the public Recordings directory. Callers append
     * the file name directly to this string. The custom branches add a trailing "/" and, as their
     * fallback, use the default path minus its last character.
     */
    public static String getRecordingPath(Context context)
    {
        SharedPreferences prefs=context.getSharedPreferences("_prefs",MODE_MULTI_PROCESS|MODE_PRIVATE);

        String result="";
        String foldername="";

        foldername=getRecordingsDirectory(context).getAbsolutePath()+"/"+context.getString(R.string.datafolder);

        if (prefs.getBoolean("useolddirectory",false))
        {
            result = getExternalStorageRoot(context).getAbsolutePath()+"/"+context.getString(R.string.datafolder);
        }
        else if (prefs.getBoolean("enablecustomdirectory",false))
        {
            result=prefs.getString("customdirectory", foldername.substring(0, foldername.length()-1))+"/";
        }
        else if (prefs.getBoolean("enablesecondarydirectory",false))
        {
            // The secondary-directory option reads the same "customdirectory" key as the custom
            // option.
            result=prefs.getString("customdirectory", foldername.substring(0, foldername.length()-1))+"/";
        }
        else
        {
            result=foldername;
        }

        return result;
    }

    public static File getRecordingsDirectory(Context context)
    {
        return Environment.getExternalStoragePublicDirectory("Recordings");
    }

    public static File getExternalStorageRoot(Context context)
    {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Returns the directory on the secondary storage volume intended to be used for external files, or null if there is none.
     */
    public static File getSecondaryStorageDir(Context context)
    {
        // Entry 0 is primary storage; entries can be null for a volume that is not available,
        // hence the check on entry 1.
        File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(context, null);

        //make sure that a secondary dir was returned
        if (externalFilesDirs.length > 1 && externalFilesDirs[1] != null)
        {
            //return directory on secondary storage
            return externalFilesDirs[1];
        }
        else
        {
            //return null if there is none
            return null;
        }
    }


    /**
     * One Recorder per service instance, handed to every binding client and also called directly
     * by onStartCommand.
     */
    private final RemoteRecordInterface.Stub recorder=new Recorder(this);



    public RemoteRecordService() {
    }

    /**
     * Replaces the foreground notification for the given status through startForeground under id
     * 120012, the same id onStartCommand uses, so the latest call wins. statusNone and unknown
     * values set icon 0; a tap always opens Launcher with the taskbarlaunch extra.
     */
    public void updateNotification(int status)
    {
        Intent tapeintent;
        Notification notification;
        PendingIntent pendingInfoIntent;
        String title,content;
        int icon;
        int notificationId=120012;

        tapeintent=new Intent(getApplicationContext(),Launcher.class);
        tapeintent.putExtra("name.markus.droesser.tapeatalk.operation","taskbarlaunch");
        tapeintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        pendingInfoIntent=PendingIntent.getActivity(getApplicationContext(),4,tapeintent,PendingIntent.FLAG_IMMUTABLE);

        title="";
        content="";
        icon=R.drawable.ic_silhuette_notification;
        switch (status)
        {
            case statusNone:
                icon=0;
                break;
            case statusRecord:
                title=getString(R.string.taskbarnotifyrecordstring);
                content = getString(R.string.taskbarnotifyrecordstringsummary);
                break;
            case statusPause:
                title=getString(R.string.taskbarnotifypausestring);
                content = getString(R.string.taskbarnotifypausestringsummary);
                icon = R.drawable.widget_pause_72x72;
                break;
            case statusRunning:
                title=getString(R.string.taskbarnotifyrunningstring);
                content = getString(R.string.taskbarnotifyrunningstringsummary);
                break;
            default:
                icon=0;
                break;
        }

        // On API 26 and later the channel id must already be registered; onStartCommand creates
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder builder=new Notification.Builder(RemoteRecordService.this, getString(R.string.notification_channel_id))
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(icon)
                    .setContentIntent(pendingInfoIntent)
                    .setVibrate(null)
                    .setAutoCancel(false)
                    .setOngoing(true);

            notification = builder.build();
        }
        else
        {
            NotificationCompat.Builder builder=new NotificationCompat.Builder(getApplicationContext())
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(icon)
                    .setContentIntent(pendingInfoIntent)
                    .setVibrate(null)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    ;

            notification=builder.build();
        }

        startForeground(notificationId, notification); //so that service is not shutdown by OS

    }

    @Override
    public IBinder onBind(Intent intent) {
        return recorder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    /**
     * Status values for updateNotification; Recorder passes them in through owner.
     */
    final int statusNone=-1;
    final int statusRecord=0;
    final int statusPause=1;
    final int statusRunning=2;

    @Override
    public void onDestroy() {
        // unbindService throws IllegalArgumentException for a connection that is not registered,
        // so the error is swallowed.
        try
        {
            // A stop without clients leaves the upload service bound; onUnbind never ran.
            unbindService(cloudConnection);
        }
        catch (Exception ex)
        {

        }
        super.onDestroy();

    }

    /**
     * Runs for every start intent, including a null intent when the system restarts this sticky
     * service. With no operation, state decides: idle posts the running notification, a running
     * recording goes through the start branch and keeps going, and a paused one goes through the
     * pause branch. Returns START_STICKY on every path.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Intent launchintent;
        String operation = null;
        if (intent != null) {
            operation = intent.getStringExtra("name.markus.droesser.tapeatalk.operation");
        }

        int audioFormat=defaultEncoder;

        SharedPreferences prefs = this.getSharedPreferences("_prefs", Context.MODE_MULTI_PROCESS);

        cloudEnabled=prefs.getBoolean("settings_cloudenable",false);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = getString(R.string.notification_channel_name);
            String description = getString(R.string.notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW; // Prevent sound, vibration, and peeking
            NotificationChannel mChannel = new NotificationChannel(getString(R.string.notification_channel_id), name, importance);
            mChannel.enableVibration(false);
            mChannel.setDescription(description);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null)
            {
                notificationManager.createNotificationChannel(mChannel);
            }
        }

        // State snapshot taken before acting; the branches below query the recorder again where it
        // matters.
        boolean recording=false,paused=false;
        try
        {
            recording=recorder.isRecording();
            paused=recorder.isPaused();
        }
        catch (RemoteException ex)
        {
            ex.printStackTrace();
        }

        Notification notification;
        PendingIntent pendingIntent;

        // Idle and no operation: only the running notification is posted so that the service
        // enters the foreground.
        if (operation==null && !recording && !paused)
        {
            launchintent=new Intent(getApplicationContext(),Launcher.class);
            launchintent.putExtra("name.markus.droesser.tapeatalk.operation","taskbarlaunch");
            launchintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            pendingIntent=PendingIntent.getActivity(getApplicationContext(),4,launchintent,PendingIntent.FLAG_IMMUTABLE);

            int notificationId=120012;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder builder=new Notification.Builder(RemoteRecordService.this, getString(R.string.notification_channel_id))
                        .setContentTitle(getString(R.string.taskbarnotifyrunningstring))
                        .setContentText(getString(R.string.taskbarnotifyrunningstringsummary))
                        .setVibrate(null)
                        .setSmallIcon(R.drawable.ic_silhuette_notification)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(false)
                        .setOngoing(true);
                notification=builder.build();
            }
            else
            {
                NotificationCompat.Builder builder=new NotificationCompat.Builder(getApplicationContext()).setContentTitle(getString(R.string.taskbarnotifyrunningstring)).setContentText(getString(R.string.taskbarnotifyrunningstringsummary)).setSmallIcon(R.drawable.ic_silhuette_notification).setContentIntent(pendingIntent).setVibrate(null).setAutoCancel(false).setOngoing(true);
                notification=builder.build();
            }
            startForeground(notificationId, notification); //so that service is not shutdown by OS
        }

        if ((operation != null && operation.equals("recordstart")) || (operation==null && recording && !paused))
        {
            //Explicitly calling startRecording resumes
            try
            {
                // After a resume, startRecording below finds a recording in progress and returns
                // "-1", which the check there ignores.
                if (recorder.isRecording() && recorder.isPaused())
                {
                    recorder.resumeRecording();
                }
            }
            catch (RemoteException ex)
            {
                return Service.START_STICKY;
            }

            Intent tapeintent=new Intent(getApplicationContext(),Launcher.class);
            tapeintent.putExtra("name.markus.droesser.tapeatalk.operation","taskbarlaunch");
            tapeintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingInfoIntent=PendingIntent.getActivity(getApplicationContext(),4,tapeintent, PendingIntent.FLAG_IMMUTABLE);

            int notificationId=120012;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder builder=new Notification.Builder(RemoteRecordService.this, getString(R.string.notification_channel_id))
                        .setContentTitle(getString(R.string.taskbarnotifyrecordstring))
                        .setContentText(getString(R.string.taskbarnotifyrecordstringsummary))
                        .setSmallIcon(R.drawable.ic_silhuette_notification)
                        .setContentIntent(pendingInfoIntent)
                        .setVibrate(null)
                        .setAutoCancel(false)
                        .setOngoing(true)
                        ;
                notification=builder.build();
            }
            else
            {
                NotificationCompat.Builder builder=new NotificationCompat.Builder(getApplicationContext())
                        .setContentTitle(getString(R.string.taskbarnotifyrecordstring))
                        .setContentText(getString(R.string.taskbarnotifyrecordstringsummary))
                        .setSmallIcon(R.drawable.ic_silhuette_notification)
                        .setContentIntent(pendingInfoIntent)
                        .setVibrate(null)
                        .setAutoCancel(false)
                        .setOngoing(true)
                        ;

                notification=builder.build();
            }

            startForeground(notificationId,notification); //so that service is not shutdown by OS

            //Resume or start record
            int frequency=Integer.parseInt(prefs.getString("samplerate","16000"));
            int audiofmt=Integer.parseInt(prefs.getString("sampleformat","16"));
            if (audiofmt==16)
            {
                audioFormat=AudioFormat.ENCODING_PCM_16BIT;
            }
            else
            {
                audioFormat=AudioFormat.ENCODING_PCM_8BIT;
            }

            // hqmodeenabled chooses WAV (the default) over compressed; stereo is always false from
            // here.
            boolean hqmodeenabled=prefs.getBoolean("hqmodeenabled",true);

            try
            {
                String newpath;
                // A negative code counts as failure only while nothing is recording, so the "-1"
                // from an already running recording is ignored. A failed start shows a toast and
                // stops the service.
                if ((newpath=recorder.startRecording(hqmodeenabled, audioFormat, false, frequency)) == null || (newpath.startsWith("-") && !recorder.isRecording()))
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.toast_error_start_recording), Toast.LENGTH_LONG).show();
                    if (!recorder.isRecording())
                    {
                        stopSelf();
                    }
                }
            }
            catch (RemoteException ex)
            {

                ex.printStackTrace();
                return Service.START_STICKY;
            }
        }

        else if (operation!=null && operation.equals("recordstop"))
        {
            // Stops only a running recording, then stops the service in either case; stopRecording
            // may itself start the upload service.
            try
            {
                if (recorder.isRecording())
                {
                    recorder.stopRecording();
                }
            }
            catch (RemoteException ex)
            {
                ex.printStackTrace();
            }

            stopSelf();
        }

        else if ((operation!=null && operation.equals("recordpause")) || (operation==null && paused) )
        {
            // Pauses a running, unpaused recording; when nothing is recording the service stops,
            // yet the pause notification below is still posted.
            try
            {
                if (recorder.isRecording() && !recorder.isPaused())
                {
                    recorder.pauseRecording();
                }
                else if (!recorder.isRecording())
                {
                    DebugLog.log("recordpause","stopSelf()");
                    stopSelf();
                }
            }
            catch (Exception ex)
            {

            }
            Intent tapeintent=new Intent(getApplicationContext(),Launcher.class);
            tapeintent.putExtra("name.markus.droesser.tapeatalk.operation","taskbarlaunch");
            tapeintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingInfoIntent=PendingIntent.getActivity(getApplicationContext(),4,tapeintent,PendingIntent.FLAG_IMMUTABLE);

            int notificationId=120012;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(notificationId, new Notification.Builder(RemoteRecordService.this, getString(R.string.notification_channel_id))
                        .setContentTitle(getString(R.string.taskbarnotifypausestring))
                        .setContentText(getString(R.string.taskbarnotifypausestringsummary))
                        .setSmallIcon(R.drawable.widget_pause_72x72)
                        .setContentIntent(pendingInfoIntent)
                        .setVibrate(null)
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .build());
            }
            else
            {
                startForeground(notificationId, new NotificationCompat.Builder(getApplicationContext())
                        .setContentTitle(getString(R.string.taskbarnotifypausestring))
                        .setContentText(getString(R.string.taskbarnotifypausestringsummary))
                        .setSmallIcon(R.drawable.widget_pause_72x72)
                        .setContentIntent(pendingInfoIntent)
                        .setVibrate(null)
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .build());
            }

        }

        // Upload handling runs only for intents carrying relevant=true. It starts the upload
        // service when idle or on recordstop, enqueues one file on enqueueUpload, and only shows a
        // toast while recording.
        if (intent != null && intent.getBooleanExtra("relevant",false))
        {
            try

            {
                DebugLog.log("CloudRail", "CloudRail: RemoteRecordService onStartCommand " + operation);

                if (cloudEnabled && ((operation == null && !recorder.isRecording()) || "recordstop".equals(operation)))
                {
                    cloudIntent = new Intent(CloudUploadInterface.class.getName());
                    cloudIntent.putExtra("name.markus.droesser.tapeatalk.operation","servicestart_1");
                    cloudIntent.setClass(getApplicationContext(), CloudUploadService.class);
                    // From API 26 a background start needs startForegroundService, which obliges
                    // the started service to call startForeground soon after.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(cloudIntent);
                    } else {
                        startService(cloudIntent);
                    }

                    bindService(cloudIntent, cloudConnection, Context.BIND_AUTO_CREATE);
                } else if (cloudEnabled && "enqueueUpload".equals(operation) && !recorder.isRecording()) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.upload_start),
                            Toast.LENGTH_SHORT).show();

                    cloudIntent = new Intent(CloudUploadInterface.class.getName());
                    cloudIntent.putExtra("name.markus.droesser.tapeatalk.operation", "enqueue_upload");
                    cloudIntent.putExtra("name.markus.droesser.tapeatalk.uploadfile", intent.getStringExtra("name.markus.droesser.tapeatalk.uploadfile"));
                    cloudIntent.setClass(getApplicationContext(), CloudUploadService.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(cloudIntent);
                    } else {
                        startService(cloudIntent);
                    }

                    bindService(cloudIntent, cloudConnection, Context.BIND_AUTO_CREATE);
                } else if (cloudEnabled && recorder.isRecording()) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.upload_not_possible_during_recording),
                            Toast.LENGTH_SHORT).show();
                }
            }
            catch (Exception ex)
            {

            }

        }

        return Service.START_STICKY;
    }

    /**
     * When a client unbinds and nothing is recording, the notification is cancelled and the
     * service stops; the upload connection is unbound either way. Returning true makes the system
     * call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        boolean stopService=true;
        try
        {
            // If the query throws, stopService stays true and the service stops.
            stopService=!recorder.isRecording();
        }
        catch (Exception ex)
        {

        }

        if (stopService) {
            NotificationManager notificationManager=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(120012);
            stopSelf();
        }

        try
        {
            unbindService(cloudConnection);
        }
        catch (Exception ex)
        {

        }

        super.onUnbind(intent);
        return true;
    }


    /**
     * Shared by this service and Recorder for every bind of the upload service; cloudService is
     * non-null only while connected.
     */
    final ServiceConnection cloudConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cloudService = CloudUploadInterface.Stub.asInterface(service);
            cloudBound=true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            DebugLog.log("CloudRail", "onServiceDisconnected");
            cloudService = null;
            cloudBound=false;
        }
    };


}
