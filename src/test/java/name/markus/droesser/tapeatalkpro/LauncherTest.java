package name.markus.droesser.tapeatalkpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import name.markus.droesser.tapeatalk.Host;
import name.markus.droesser.tapeatalk.RemoteRecordService;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
	ServiceController<RemoteRecordService> service;

	@Before
	public void setUp()
	{
		Host.device((byte) 7);
		service = Host.recordService();
	}

	@Test
	public void recordsWavAndListsIt() throws Exception
	{
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		Host.idle();
		launcher.findViewById(R.id.record).performClick();
		Host.micPeriod(service.get());
		launcher.findViewById(R.id.stop).performClick();
		Host.idle();

		ListView list = launcher.findViewById(R.id.list);
		assertEquals(1, list.getCount());
		String name = (String) list.getItemAtPosition(0);
		assertTrue(((TextView) launcher.findViewById(R.id.info)).getText().toString().endsWith(name));
		byte[] bytes = Files.readAllBytes(new File(Host.recordingFolder(), name).toPath());
		assertEquals("RIFF", new String(bytes, 0, 4));
		assertEquals(bytes.length - 44, java.nio.ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt(40));
		assertTrue(bytes.length > 44);
		assertEquals(7, bytes[bytes.length - 1]);
	}
}
