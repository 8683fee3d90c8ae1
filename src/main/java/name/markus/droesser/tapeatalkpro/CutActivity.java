/*
 * Lets the user play a recording, set two time markers on a seek bar and remove the audio between
 * them from a WAV file. onCreate wires the views and prepares a MediaPlayer on the path from the
 * launching intent. The seek bar drives the player's position, and ProgressUpdater, posted on
 * mHandler while playing, mirrors playback back onto it. Markers are read from the seek bar
 * position, not from the player. Confirming releases the player and hands the markers and duration
 * to ProgressThread, which writes a trimmed copy next to the source, moves it into place and
 * finishes the activity.
 */
package name.markus.droesser.tapeatalkpro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class CutActivity extends Activity {

	/**
	 * Created when the cut is confirmed; ProgressThread dismisses it before finishing the
	 * activity.
	 */
	ProgressDialog dialog = null;
	
	String filepath = null;
	String filename = null;
	ImageButton playpausebutton = null;
	Button setmarkerone = null;
	Button setmarkertwo = null;
	Button confirmcut = null;
	Button cancelcut = null;
	TextView timertext = null;
	TextView markerone = null;
	TextView markertwo = null;
	CheckBox keeporiginalcheckbox = null;
	
	MediaPlayer mp = null;
	SeekBar seekbar = null;
	
	Handler mHandler = null;
	
	/**
	 * Marker positions in milliseconds. Both stay 0 until set, and ProgressThread only cuts when
	 * the first is below the second, so an unset pair cuts nothing.
	 */
	int millismarkerone = 0;
	int millismarkertwo = 0;
	
	ProgressUpdater pupdater = null;
	/**
	 * Read from preferences in onCreate; when true, onKeyDown and onKeyUp take the volume keys for
	 * moving the seek bar.
	 */
	boolean volumekeysoverwrite = false;
	
	
	final OnSeekBarChangeListener seeklistener = new OnSeekBarChangeListener() {
		public void onStopTrackingTouch (SeekBar seekBar){
			//do nothing
		}
		public void onStartTrackingTouch (SeekBar seekBar){
			//do nothing
		}
		// Runs for every change, including the ones onKeyDown makes, and seeks the player to the
		// same fraction of its duration: with max 100, progress 25 and a 60000 ms file it seeks to
		// 15000 ms.
		public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser){
			try {
				if (mp != null){
					double percentage = (1.0*progress)/seekBar.getMax();
					mp.seekTo((int)(mp.getDuration() * percentage));
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	};
	
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// ProgressUpdater reposts itself every 300 ms, so it must be removed here or it keeps
		// being scheduled after the activity is gone.
		mHandler.removeCallbacks(pupdater);
		try {
			if (mp != null){
				mp.stop();
				mp.release();
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		mp = null;
	}
		
	@Override
    public void onCreate(Bundle savedinstancestate){
		super.onCreate(savedinstancestate);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Both extras are required: getExtras returns null when the intent carries none, and these
		// calls would then throw.
		filepath = bundle.getString("filepath");
		filename = bundle.getString("filename");
		
		setContentView(R.layout.cutlayout);
		setTitle(R.string.cut);
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		
		SharedPreferences prefs = getSharedPreferences("_prefs", MODE_MULTI_PROCESS);
		volumekeysoverwrite = prefs.getBoolean("volumekeysoverwrite", false);
		
		pupdater = new ProgressUpdater();
		mHandler = new Handler();
		keeporiginalcheckbox = (CheckBox)findViewById(R.id.keeporiginalcheckbox);
		// Restores the last choice, which the confirm handler stores under the same key; defaults
		// to keeping the original.
		keeporiginalcheckbox.setChecked(prefs.getBoolean("keeporiginalcheckboxchecked", true));
		
		timertext = (TextView)findViewById(R.id.cuttimer);
		
		seekbar = (SeekBar)findViewById(R.id.cutseekbar);
		seekbar.setOnSeekBarChangeListener(seeklistener);
		playpausebutton = (ImageButton)findViewById(R.id.cutplaypausebutton);
		playpausebutton.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// The updater should only run while playing, so it is posted on start and removed
				// on pause.
				if (mp.isPlaying()){
					mp.pause();
					playpausebutton.setSelected(false);
					mHandler.removeCallbacks(pupdater);
				} else if (mp.isPlaying() == false){
					mp.start();
					playpausebutton.setSelected(true);
					mHandler.post(pupdater);
				}
			}
		});
				
		markerone = (TextView)findViewById(R.id.markerone);
		markertwo = (TextView)findViewById(R.id.markertwo);
		setmarkerone = (Button)findViewById(R.id.setmarkerone);
		setmarkertwo = (Button)findViewById(R.id.setmarkertwo);
		
		setmarkerone.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				try {
					if (mp != null){
						// The marker comes from the seek bar's fraction rather than the player
						// position, so it matches where the user dragged. Example: 75000 ms gives
						// minutes 1 and seconds 15, shown as 1:15; 65000 ms is padded to 1:05.
						int millis = (int)(((1.0*seekbar.getProgress())/seekbar.getMax())*mp.getDuration());
						millismarkerone = millis;
						int minutes = 0;
						int seconds = 0;
						minutes = (int)((1.0*millis)/60000);
						seconds = (int)((1.0*millis) / 1000.0f) % 60;
						if (seconds < 10){
							markerone.setText(String.valueOf(minutes) + ":" + "0" + seconds);
						} else {
							markerone.setText(String.valueOf(minutes) + ":" + seconds);
						}
					}
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		});
		
		setmarkertwo.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				try {
					if (mp != null){
						int millis = (int)(((1.0*seekbar.getProgress())/seekbar.getMax())*mp.getDuration());
						millismarkertwo = millis;
						int minutes = 0;
						int seconds = 0;
						minutes = (int)((1.0*millis)/60000);
						seconds = (int)((1.0*millis) / 1000.0f) % 60;
						if (seconds < 10){
							markertwo.setText(String.valueOf(minutes) + ":" + "0" + seconds);
						} else {
							markertwo.setText(String.valueOf(minutes) + ":" + seconds);
						}
					}
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		});
		
		confirmcut = (Button)findViewById(R.id.cutconfirm);
		cancelcut = (Button)findViewById(R.id.cutcancel);
		
		confirmcut.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// The duration is read first because the player is released and set to null just
				// below.
				final int durationmillis = mp.getDuration();
				
				try {
					mp.stop();
				} catch (Exception e){
					e.printStackTrace();
				}
				try {
					mp.release();
				} catch (Exception e){
					e.printStackTrace();
				}
				mp = null;
				System.gc();
				
				dialog = ProgressDialog.show(CutActivity.this, getString(R.string.cutprogressdialogtitle), 
						getString(R.string.cutprogressdialogtext), true);
				
				
				SharedPreferences preferences = getSharedPreferences("_prefs", MODE_MULTI_PROCESS);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("keeporiginalcheckboxchecked", keeporiginalcheckbox.isChecked());
				// commit writes synchronously, so the choice is stored before the cut starts.
				editor.commit();
				
				// The cut runs on a worker thread with the marker, duration and checkbox values
				// taken at this moment.
				ProgressThread pthread = new ProgressThread(millismarkerone, millismarkertwo, durationmillis, keeporiginalcheckbox.isChecked());
				pthread.start();
			}
		});
		
		cancelcut.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				finish();
			}
		});
		
		mp = new MediaPlayer();
		mp.setOnCompletionListener(new OnCompletionListener(){
			public void onCompletion(MediaPlayer mp){
				// Playback reached the end: stop the updater and show the play state again.
				mHandler.removeCallbacks(pupdater);
				playpausebutton.setSelected(false);
			}
		});
		try {
			// A path that cannot be opened or prepared closes the activity at once.
			mp.setDataSource(filepath);
			mp.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			finish();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			finish();
		} catch (IOException e) {
			e.printStackTrace();
			finish();
		}
	}
	
	
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event){
		// Volume down moves the seek bar forward and volume up moves it back, with a step that
		// grows while the key is held: (repeat*10+2)/2 gives 1, 6 and 11 for repeats 0, 1 and 2.
		// Each change goes through the seek listener and so seeks the player.
		if (volumekeysoverwrite == true){
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
				if (seekbar.isEnabled()){
					int newprogress = seekbar.getProgress() + ((event.getRepeatCount()*10+2)/2);
					if (newprogress > seekbar.getMax()){
						seekbar.setProgress(seekbar.getMax());
					} else {
						seekbar.setProgress(newprogress);
					}
				}
				// Returning true consumes the key, so the system volume does not change.
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP){
				if (seekbar.isEnabled()){
					int newprogress = seekbar.getProgress() - ((event.getRepeatCount()*10+2)/2);
					if (newprogress > seekbar.getMax()){
						seekbar.setProgress(seekbar.getMax());
					} else if (newprogress < 0){
						if (seekbar.getProgress() == 0){
							seekbar.setProgress(1);
						} else {
							seekbar.setProgress(0);
						}
					} else {
						seekbar.setProgress(newprogress);
					}
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event); 
	}
	
	
	@Override
	public boolean onKeyUp (int keyCode, KeyEvent event){
		// Key-up events of the volume keys are consumed as well, matching onKeyDown.
		if (volumekeysoverwrite == true){
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP){
				return true;
			}
		}
		return super.onKeyUp(keyCode, event); 
	}
	
	
	/**
	 * Cuts on a background thread: keeps the source bytes before the left marker and from the
	 * right marker onward, drops the span between, and writes the result to a .tmp file next to
	 * the source.
	 */
	class ProgressThread extends Thread {
		
		int left = -1; //integer
		int right = -1; //integer
		int duration = -1; //integer
		boolean keeporiginal = false;
		
		ProgressThread(final int leftmarker, final int rightmarker, final int totalduration, final boolean keeporiginal){
			left = leftmarker;
			right = rightmarker;
			this.duration = totalduration;
			this.keeporiginal = keeporiginal;
		}
		
		public void run(){
			// Needs a non-empty span and a known duration; otherwise it skips straight to
			// dismissing the dialog and finishing.
			if ((left < right) && (duration > 0)){
				File tmpfilenew = new File(filepath + ".tmp");
				File sourcefile = new File(filepath);
				RandomAccessFile sourceramfile = null;
				RandomAccessFile destramfile = null;
				long sourceramfilelength = -1;
				try {
					sourceramfile = new RandomAccessFile(sourcefile, "r");
					sourceramfilelength = sourceramfile.length();
					destramfile = new RandomAccessFile(tmpfilenew, "rw");
					if ((sourceramfile == null) || (destramfile == null) || (sourceramfilelength == -1)){
						return;
					}
				} catch (FileNotFoundException ioe){
					if (dialog != null){
						dialog.dismiss();
					}
					ioe.printStackTrace();
					try {
						if (sourceramfile != null){
							sourceramfile.close();
						}
						if (destramfile != null){
							destramfile.close();
						}
					} catch (IOException e2) {
						e2.printStackTrace();
					}
					return;
				} catch (IOException ioe){
					ioe.printStackTrace();
					try {
						if (sourceramfile != null){
							sourceramfile.close();
						}
						if (destramfile != null){
							destramfile.close();
						}
					} catch (IOException e2) {
						e2.printStackTrace();
					}
					if (dialog != null){
						dialog.dismiss();
					}
					return;
				}
				try {
					// Markers map to byte offsets into the audio data after the 44-byte header, in
					// proportion to time. Example: duration 10000, left 2000, right 5000 and a
					// 1000044-byte file give bounds 200000 and 500000.
					int leftbytebound = (int)((1.0*left/duration)*(1.0*sourceramfilelength - 44));
					double rightboundexact = ((1.0*right/duration)*(1.0*sourceramfilelength - 44));
					int rightbytebound = (int)rightboundexact;
					
					// The header is copied unchanged here; its size fields are rewritten once the
					// output length is known.
					sourceramfile.seek(0);
					destramfile.seek(0);
					byte[] bufferforheader = new byte[44];
					sourceramfile.read(bufferforheader, 0, 44);
					destramfile.write(bufferforheader);
					// read the channel count and bits per sample from the copied header
					destramfile.seek(16);
					// The header stores values little-endian while RandomAccessFile reads
					// big-endian, so each value is byte-reversed; values that are not kept are
					// read only to advance the pointer.
					Short.reverseBytes(destramfile.readShort());
					Integer.reverseBytes(destramfile.readInt());
					int numchannels = Short.reverseBytes(destramfile.readShort());
					Integer.reverseBytes(destramfile.readInt());
					Integer.reverseBytes(destramfile.readInt());
					Short.reverseBytes(destramfile.readShort());
					int bitspersample = Short.reverseBytes(destramfile.readShort());
					
					destramfile.readByte();
					destramfile.readByte();
					destramfile.readByte();
					destramfile.readByte();
					Integer.reverseBytes(destramfile.readInt());
					
					// Back to the start of the data, so copying continues right after the header.
					destramfile.seek(44);
					
					// Block size for both copy loops; both bounds are met in whole blocks of this
					// size.
					byte[] bigbuffer = new byte[(bitspersample*numchannels)];
					if (leftbytebound != 0){
						// Copies whole blocks until the source has passed the left bound, so the
						// kept head can end up to one block past it.
						while ((sourceramfile.getFilePointer() - 44) < leftbytebound){
							sourceramfile.read(bigbuffer, 0, bigbuffer.length);
							destramfile.write(bigbuffer);
						}
					}
					
					// Rounds the right bound down to a whole block: with a 32-byte block, a bound
					// of 500000 gives 15625 blocks and a seek to 500044.
					int skipfactor = (int)((1.0*rightbytebound)/bigbuffer.length);
					sourceramfile.seek((bigbuffer.length * skipfactor) + 44);
					
					// Copies the tail to the end of the source; the last read may be short, so
					// only the bytes read are written.
					while (sourceramfile.getFilePointer() < sourceramfile.length()){
						int read = sourceramfile.read(bigbuffer, 0, bigbuffer.length);
						destramfile.write(bigbuffer, 0, read);
					}
					
					// reparieren des file headers
					int lengthofrepairablefile = (int)destramfile.length();
					
					destramfile.seek(4);
					// The RIFF size field is the file length minus 8, and the data size at offset
					// 40 is the length minus the header: a 1044-byte result stores 1036 here and
					// 1000 there.
					destramfile.writeInt(Integer.reverseBytes(lengthofrepairablefile + 36 - 44));
					
					destramfile.seek(40);
					destramfile.writeInt(Integer.reverseBytes(lengthofrepairablefile - 44));
					
					destramfile.close();
					sourceramfile.close();
					
					
					// Keeping the original names the cut copy <name>cutN.wav with the smallest
					// free N from 1 up: rec.wav gives reccut1.wav, or reccut2.wav if that exists.
					if (keeporiginal == true){
						String newname = null;
						if (sourcefile.getAbsolutePath().endsWith(".wav")){
							String ending = sourcefile.getAbsolutePath().substring(sourcefile.getAbsolutePath().length()-4, sourcefile.getAbsolutePath().length());
							String name = sourcefile.getAbsolutePath().substring(0, sourcefile.getAbsolutePath().length()-4);
							
							int namecounteradd = 1;
							newname = name + "cut" + namecounteradd;
							while (new File(newname+ending).exists() == true){
								namecounteradd++;
								newname = name + "cut" + namecounteradd;
							}
							newname = newname+ending;
						}
						tmpfilenew.renameTo(new File(newname));
					} else {
						// The source is deleted first, so the temp file can take its name.
						sourcefile.delete();
						tmpfilenew.renameTo(sourcefile);
					}
				} catch (Exception e){
					try {
						if (sourceramfile != null){
							sourceramfile.close();
						}
						if (destramfile != null){
							destramfile.close();
						}
					} catch (IOException e2) {
						e2.printStackTrace();
					}
					e.printStackTrace();
					if (dialog != null){
						dialog.dismiss();
					}
				}
			}
			
			// am ende schließen - damit wird er auch im fallr abgebrochener spulung aktiv
			if (dialog != null){
				dialog.dismiss();
			}
			
			// Runs whether or not a cut was made, so the activity closes in both cases.
			finish();
		}
	}
	
	/**
	 * Posted on the UI handler while playing and removed on pause or completion. Shows the
	 * position as secondary progress and m:ss text. Reschedules itself every 300 ms, even when mp
	 * is null, until onDestroy removes it.
	 */
	class ProgressUpdater implements Runnable {

		public void run(){
			int seconds = 0;
			int minutes = 0;
			
			try {
				if (mp != null){
					int millis = mp.getCurrentPosition();
					// Uses the secondary progress and leaves the primary progress, which the seek
					// listener turns into seeks, untouched.
					seekbar.setSecondaryProgress((int)((millis * 1.0 / mp.getDuration()) * seekbar.getMax()));
					minutes = (int)((1.0*millis)/60000);
					seconds = (int)((1.0*millis) / 1000.0f) % 60;
				}
				// With mp null, the text falls back to 0:00.
				if (seconds < 10){
					timertext.setText(String.valueOf(minutes) + ":" + "0" + seconds);
				} else {
					timertext.setText(String.valueOf(minutes) + ":" + seconds);
				}
			} catch (Exception e){
				e.printStackTrace();
			}
			mHandler.postDelayed(this, 300);
		}
	}
}
