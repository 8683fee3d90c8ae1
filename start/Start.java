/*
 * Runs the app once under Robolectric and reports what its first screen shows. Storage, the
 * permission and the service binding are prepared before Launcher is built, so whatever the
 * activity does while it starts finds them in place. The main looper is then drained, and only
 * after that are the buttons, the list and a screenshot read.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import name.markus.droesser.tapeatalk.Recording;
import name.markus.droesser.tapeatalk.RemoteRecordService;
import name.markus.droesser.tapeatalkpro.Launcher;
import name.markus.droesser.tapeatalkpro.R;

/**
 * Starts the app with Robolectric playing the Android host: storage (the folder -Dsdcard names,
 * target/sdcard by default) is mounted, the microphone permission granted, RemoteRecordService
 * created and handed to binds, and Launcher started through its MAIN intent. Prints the main
 * screen's buttons and listed recordings, and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		File sdcard = new File(System.getProperty("sdcard", "target/sdcard")).getAbsoluteFile();
		// Both the private and the public external directory point at the same folder, and the
		// mounted state lets storage-state checks pass.
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		ShadowEnvironment.setExternalStoragePublicDirectory(sdcard.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

		Intent service = new Intent(app, RemoteRecordService.class);
		IBinder binder = Robolectric.buildService(RemoteRecordService.class, service).create().get().onBind(service);
		// Registers the binder so that a bindService for this component hands it to the caller's
		// ServiceConnection.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RemoteRecordService.class), binder);

		// Resolves the manifest's MAIN/LAUNCHER activity, the same intent a home screen would
		// send.
		Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() drives the activity through create, start, postCreate, resume and visible.
		Activity launcher = Robolectric.buildActivity(Launcher.class, main).setup().get();
		// Runs the tasks still queued on the main thread, such as the service-connection
		// callbacks.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Recording folder: " + RemoteRecordService.getRecordingPath(app));
		for(int id : new int[] {R.id.record, R.id.stop, R.id.pause})
		{
			Button b = launcher.findViewById(id);
			System.out.println("Button " + b.getText() + (b.isEnabled() ? "" : " (disabled)"));
		}
		ListView list = launcher.findViewById(R.id.list);
		System.out.println("Recordings: " + list.getCount());
		for(int i = 0; i < list.getCount(); i++)
		{
			// The cast holds only while the list's adapter yields Recording items.
			Recording recording = (Recording) list.getItemAtPosition(i);
			System.out.println("  " + recording.getName() + "  " + recording.getLength() + "  " + recording.getQuality() + "  " + recording.getSize());
		}

		View decor = launcher.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; NATIVE graphics mode is what makes
		// draw() put real pixels into it.
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		// The path is relative to the working directory, so the target folder must already exist.
		try(FileOutputStream out = new FileOutputStream("target/start.png"))
		{
			// PNG is lossless, so the quality value of 100 has no effect.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
	}
}
