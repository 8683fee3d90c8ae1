/*
 * Tests the list adapter that shows recordings. Rows built from Launcher.getRecording give each
 * file's name, length, date, quality and size, and the selected row's icon follows playback and
 * recording state. adapter() builds the Recording list and attaches the adapter to a ListView in a
 * themed context. setUp mounts storage first so that files can be written to the recording folder.
 */
package name.markus.droesser.tapeatalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaMetadataRetriever;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import common.ThemeHelper;
import name.markus.droesser.tapeatalkpro.Launcher;
import name.markus.droesser.tapeatalkpro.R;

@RunWith(RobolectricTestRunner.class)
public class RecordingsAdapterTest
{
	ContextThemeWrapper context;
	ListView list;
	DoubleRowSelectableArrayAdapter adapter;

	@Before
	public void setUp()
	{
		Host.device((byte) 0);
		// The ListView and the adapter's rows are built in a context carrying activity theme 0.
		context = new ContextThemeWrapper(Host.app(), ThemeHelper.getActivityTheme(0));
		list = new ListView(context);
	}

	DoubleRowSelectableArrayAdapter adapter(String... paths)
	{
		ArrayList<Recording> recordings = new ArrayList<>();
		for(String path : paths)
			recordings.add(Launcher.getRecording(context, path));
		adapter = new DoubleRowSelectableArrayAdapter(context, R.layout.rowoflistview, recordings, list);
		list.setAdapter(adapter);
		return adapter;
	}

	String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void rowsShowNameLengthDateQualityAndSize() throws Exception
	{
		// 96000 data bytes at 32000 bytes a second give the row length 0:03, and the size shows as
		// 96 kB.
		File wav = Host.wav("Talk.wav", 96000, (byte) 1);
		// Calendar months count from zero, so month 2 shows as 3 in the row's date.
		wav.setLastModified(new GregorianCalendar(2024, 2, 5, 14, 30).getTimeInMillis());
		File aac = new File(Host.recordingFolder(), "Walk.aac");
		aac.createNewFile();
		// The compressed file itself is empty; its 65000 ms duration from the media framework
		// shows as 1:05.
		ShadowMediaMetadataRetriever.addMetadata(aac.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
		File broken = new File(Host.recordingFolder(), "Broken.wav");
		try(FileOutputStream out = new FileOutputStream(broken))
		{
			out.write(new byte[100]);
		}

		// A file of 100 zero bytes has no WAV header and yields no Recording.
		assertNull(Launcher.getRecording(context, broken.getPath()));
		adapter(wav.getPath(), aac.getPath());
		View row = adapter.getView(0, null, list);
		assertEquals("Talk.wav", text(row, R.id.label));
		assertEquals("0:03", text(row, R.id.length));
		// The dot accepts whatever character the time format puts between the minutes and PM.
		assertTrue(text(row, R.id.date).matches("3/5/24 2:30.PM"));
		assertEquals("16000 Hz, 16 bit", text(row, R.id.quality));
		assertEquals("96 kB", text(row, R.id.size));

		// a recycled row shows the compressed recording, its length from the media's duration
		row = adapter.getView(1, row, list);
		assertEquals("Walk.aac", text(row, R.id.label));
		assertEquals("1:05", text(row, R.id.length));
		assertEquals("AAC", text(row, R.id.quality));
	}

	@Test
	public void selectedRowShowsPlayingPausedOrRecordingIcon() throws Exception
	{
		adapter(Host.wav("A.wav", 32000, (byte) 1).getPath(), Host.wav("B.wav", 32000, (byte) 1).getPath());
		adapter.setSelection(1);
		ImageView idle = adapter.getView(0, null, list).findViewById(R.id.musicicon);
		ImageView selected = adapter.getView(1, null, list).findViewById(R.id.musicicon);
		// Unselected rows show the idle mic, while the selected row's equalizer animation runs.
		assertSame(adapter.mic_idle, idle.getDrawable());
		assertSame(adapter.equalizer_animation, selected.getDrawable());
		assertTrue(((AnimationDrawable) selected.getDrawable()).isRunning());

		adapter.pauseAnimation();
		assertSame(adapter.pause, selected.getDrawable());
		assertFalse(adapter.equalizer_animation.isRunning());
		// a row bound again keeps the state
		assertSame(adapter.pause, ((ImageView) adapter.getView(1, selected.getRootView(), list).findViewById(R.id.musicicon)).getDrawable());

		adapter.recordAnimation();
		assertSame(adapter.record, selected.getDrawable());

		// a new selection turns the old row back to idle
		adapter.setSelection(0);
		// The ImageView handed out earlier changes without a new getView, so the adapter also
		// updates rows it has already bound.
		assertSame(adapter.mic_idle, selected.getDrawable());
	}
}
