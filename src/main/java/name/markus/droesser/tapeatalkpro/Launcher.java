/*
 * Main screen of an audio recorder: it lists the files in the service's recording folder, plays
 * them with a MediaPlayer, and starts, pauses, resumes and stops recordings through a bound
 * RemoteRecordInterface. The int uimode decides which of the record, stop and pause buttons are
 * enabled, and only the updateInterface*Mode methods assign it. Each click, key press or
 * connection callback picks one of those methods after asking the service and the player for their
 * state. Two Handler runnables on the main thread keep the display current: mUpdateTimeTask
 * redraws the elapsed time from mStartTime, and progressthread copies the playback position into
 * the seek bar. The seek bar's position also decides where a paused recording continues.
 */
package name.markus.droesser.tapeatalkpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import name.markus.droesser.tapeatalk.BuildConfig;
import name.markus.droesser.tapeatalk.DoubleRowSelectableArrayAdapter;
import name.markus.droesser.tapeatalk.Recording;
import name.markus.droesser.tapeatalk.RemoteRecordInterface;
import name.markus.droesser.tapeatalk.RemoteRecordService;
import name.markus.droesser.tapeatalk.Settings;

/**
 * In onCreate the activity starts and binds the recording service. onPause unbinds it and clears
 * mRemoteRecordService, and onStart or onResume bind again while the field is null. Because the
 * field can be null at any time between those callbacks, service calls in this class are preceded
 * by null checks.
 */
public class Launcher extends Activity {

	// debug lines are logged only in debug builds
	public static boolean debugMode = BuildConfig.DEBUG;

	/**
	 * The five ui_ values are the states stored in uimode. This class only reads them and compares
	 * them with ==. Before the first updateInterface call, uimode is -1, which matches none of
	 * them.
	 */
	static int ui_disabledmode = 0; //noch nichts gemacht
	static int ui_playmode = 1; //play
	static int ui_idlemode = 2; //keine aktion
	static int ui_recordmode = 3; // aufnahme
	static int ui_pausemode = 4; // pause
	/**
	 * Read in updatePrefs. It is passed to startRecording, and it also decides whether the pause
	 * button is enabled while a recording runs.
	 */
	boolean hqmodeenabled; // qualität
	View infoview;//info
	Intent intent;
	Button pause; //button
	View pausebuttonview;//button
	Button record;//button
	View recordbuttonview;//button
	/**
	 * Holds an AudioFormat encoding constant chosen in updatePrefs, not a bit count.
	 */
	int sampleformat_recording;//format
	int samplerate;//recording rate
	Button stop;//button
	View stopbuttonview;//button
	int sumofrecordings = 0;

				
	boolean enabledratereminder = false; // enabledratereminder
	
	boolean bigbuttonmode = false; // bigbuttons
	
	TextView timertextview = null; // text anzeigen
	
	TextView infotext = null;  // text anzeigen
	
	/**
	 * Set only in onServiceConnected, and cleared in onPause and onServiceDisconnected. Null means
	 * no connection is available.
	 */
	RemoteRecordInterface mRemoteRecordService = null;

	/**
	 * Icon of the list row whose file was last started. It is switched back to the music icon when
	 * that playback ends, is stopped, or another row starts.
	 */
	ImageView oldview = null;
	SeekBar seekbar = null; // player
	/**
	 * Path of the file last loaded into a player. In pause mode the record button continues
	 * recording onto this file at the seek position.
	 */
	String currentlyplayedpath = null; // aktuelle datei

	boolean connected = false;
	 
	boolean gotworktodo = true;

	boolean forcescreenon = false; // bildschirm an schalten
	
	boolean volumekeysoverwrite = false; //lautstärketast
	boolean camerakeyoverwrite = false; // kamera taste

	
	// 0: disabled
	// 1: playmode
	// 2: nichts ist zu tun (idlemode)
	// 3: aufnahmemodus (aufnahme läuft)
	// 4: paused (pause)
	int uimode = -1;

	/**
	 * Suffixes are compared with endsWith, so matching is case-sensitive: "x.wav" matches, "x.WAV"
	 * does not.
	 */
	String[] supportedFormats= {".wav", ".3gp", ".aac"};
	
	/**
	 * The one player shared by the list, the buttons and the seek bar. It is null whenever no file
	 * is loaded, and callers release the old instance before assigning a new one.
	 */
	MediaPlayer mp = null;

	/**
	 * Created in onCreate on the main thread. mUpdateTimeTask and progressthread are posted to it,
	 * so they run on the UI thread and may touch views directly.
	 */
	private Handler mHandler = null;//uhr
	//our clock: 
	long mStartTime = 0; //uhr
	/**
	 * stopTimer records the stop moment here, and the start methods reset both fields to 0.
	 * mUpdateTimeTask reads only mStartTime.
	 */
	long mPauseTime = 0;//uhr
	long mResumeTime = 0;//uhr
	
	/**
	 * Mirrors the seek bar's secondary progress, in seek bar units rather than milliseconds.
	 */
	int seekstatus = 0; //seekbar
	int seekfactor = 100; // seekbar
	
	/**
	 * Length in ms of the file a recording continues onto, read from a temporary player. It stays
	 * -1 until first read, and it feeds the timer offset when leaving pause mode.
	 */
	int globaldurationmillis = -1;//uhr
	
	/**
	 * Progress updates are cancelled first so progressthread cannot write the old position back.
	 * setProgress(0) also fires onProgressChanged, which seeks any loaded player to its start.
	 */
	private void seekbarSetToStart()
	{
		mHandler.removeCallbacks(progressthread);
		seekbar.setSecondaryProgress(0);
		seekbar.setProgress(0);
		seekstatus = 0;
	}
	
	/**
	 * Same as seekbarSetToStart but at the maximum. When the app reattaches to a paused recording,
	 * this makes a later resume send the service a fraction of 1.0, the end of the file.
	 */
	private void seekbarSetToEnd()
	{
		mHandler.removeCallbacks(progressthread);
		seekbar.setSecondaryProgress(0);
		seekbar.setProgress(seekbar.getMax());
		seekstatus = seekbar.getMax();
	}
	
	/**
	 * Used when playback continues after a pause. The uimode check must run before uimode is set
	 * at the end: only when coming from pause mode does resumePlayTimer rebase the clock on the
	 * player's current position.
	 */
	private void updateInterfaceResumeMode()
	{
		record.setEnabled(false);
		stop.setEnabled(true);
		pause.setEnabled(true);
		
		pause.setSelected(false);
		
		infotext.setText(getString(R.string.infoplaying));
		
		if (uimode == ui_pausemode)
		{
			resumePlayTimer();
		}
		
		try 
		{
			// Restarts the 300 ms loop that pause mode cancelled.
			mHandler.post(progressthread); 
			seekbar.setEnabled(true);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		uimode = ui_playmode;
	}
	
	/**
	 * Unlike updateInterfaceResumeMode, it leaves the clock alone. Callers call startTimer
	 * themselves after it.
	 */
	private void updateInterfacePlayMode()
	{
		record.setEnabled(false);
		stop.setEnabled(true);
		pause.setEnabled(true);
		
		pause.setSelected(false);
		
		infotext.setText(getString(R.string.infoplaying));
		
		try 
		{
			seekbar.setEnabled(true);
			mHandler.post(progressthread);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		uimode = ui_playmode;
	}

	/**
	 * Disables the seek bar and resets it to the start. Setting progress 0 also moves a
	 * still-loaded player back to its beginning.
	 */
	private void updateInterfaceIdleMode()
	{
		record.setEnabled(true);
		stop.setEnabled(false);
		pause.setEnabled(false);
		
		pause.setSelected(false);
		seekbar.setEnabled(false);
		seekbarSetToStart(); // setze slider auf anfang
		
		uimode = ui_idlemode;
	}
	
	/**
	 * Pause is only offered for high-quality recordings. The seek bar is disabled because the
	 * position only matters while paused.
	 */
	private void updateInterfaceRecordMode()
	{
		record.setEnabled(false);
		stop.setEnabled(true);
		
		pause.setSelected(false);
		
		if (hqmodeenabled) // pause button only available in hq mode
		{
			pause.setEnabled(true);
		} 
		else
		{
			pause.setEnabled(false);
		}
		
		infotext.setText(getString(R.string.inforecording));
		
		// Coming from pause, the clock resumes at the seek position scaled to the file length. For
		// example, 60000 ms with progress 25 of max 100 gives 15000, and the display continues at
		// 0:15.
		if (uimode == ui_pausemode)
		{
			// resume pause timer offset
			startTimerCustomOffset((long)(globaldurationmillis * seekbar.getProgress() * 1.0 / seekbar.getMax()));
		}
		
		seekbar.setEnabled(false); // enable only in pause mode
		
		uimode = ui_recordmode;
	}
	
	/**
	 * Stops the clock and the progress loop, then enables the seek bar so the user can choose
	 * where playback or recording continues.
	 */
	private void updateInterfacePauseMode(boolean partofplaying) 
	{
		record.setEnabled(true);
		stop.setEnabled(true);
		pause.setEnabled(true);

		pause.setSelected(true);
		
		infotext.setText(getString(R.string.infopaused));
		stopTimer();

		seekbar.setEnabled(true);
		mHandler.removeCallbacks(progressthread);
		
		uimode = ui_pausemode;
	}
	

	/**
	 * updatePrefs runs before setContentView because bigbuttonmode picks the layout and the
	 * requested orientation is set there. The listeners are built as locals, then attached once
	 * the views are found. Last, the service is started and bound.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		updatePrefs();

		MediaPlayer.OnCompletionListener completelistener = new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp) 
			{
				// If the service still has a recording open, playback of the paused recording's
				// file has ended, so the screen goes back to pause mode rather than idle.
				if (mRemoteRecordService != null) 
				{
					try 
					{
						if (mRemoteRecordService.isRecording()) 
						{
							updateInterfacePauseMode(false);
						} 
						else 
						{
							if (oldview != null) 
							{
								oldview.setImageResource(R.drawable.musicicon_8bit);
							}

							mHandler.removeCallbacks(mUpdateTimeTask);
							infotext.setText(getString(R.string.inforeadytorecord));
							updateInterfaceIdleMode();
						}
						
						// A full secondary bar shows that playback reached the end.
						seekbar.setSecondaryProgress(seekbar.getMax());
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}

				// The parameter shadows the field. The finished player is released, and then the
				// field is cleared through Launcher.this so later code sees no player.
				if (mp != null) 
				{
					mp.release();
					Launcher.this.mp = null;
				}
			}
		};
		
		SeekBar.OnSeekBarChangeListener seeklistener = new SeekBar.OnSeekBarChangeListener()
		{

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) 
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				try 
				{
					if (mp != null)
					{
						mp.isPlaying();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			
			// Fires for user drags and also for every setProgress call in this class (volume keys,
			// seekbarSetTo*, the pause paths), whether or not fromUser is set. With a player
			// loaded, each of these seeks it. progressthread writes only the secondary progress,
			// so it does not trigger this.
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			{
					Log.d("onProgressChanged", "onProgressChanged");
					double percentage = 1.0*progress / seekBar.getMax();
					try 
					{
						if (mp != null)
						{
							// Progress is mapped onto the file length: progress 50 of max 100 on
							// an 80000 ms file seeks to 40000.
							mp.seekTo((int)(mp.getDuration() * (percentage)));
							
							seekstatus = progress;
							seekbar.setSecondaryProgress(progress);

							// Zeit auch an Sprungpos anpassen
							mResumeTime = 0;
							mPauseTime = 0;
							
							// The clock is rebased on the player's reported position, so the
							// display jumps with the seek. A position of 125000 ms shows as 2:05,
							// with the seconds padded to two digits.
							mStartTime = SystemClock.uptimeMillis() - mp.getCurrentPosition();
							
							
							int seconds = (int) ((SystemClock.uptimeMillis()-mStartTime)/1000);
							int minutes = seconds/60;
							seconds = seconds % 60;
							String timestring = minutes+":";

							if (seconds < 10)
								timestring+="0"+seconds;
							else
								timestring+=seconds;

							timertextview.setText(timestring);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
			}
		};
		
		AdapterView.OnItemClickListener itemlistener = new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(	AdapterView<?>adaptview, 
										View clickedview, 
										int position, 
										long id) 
			{
				// The row's icon view is kept so it can be turned into the play arrow below.
				final ImageView clickedimgview = (ImageView)clickedview.findViewById(R.id.musicicon);
				// getRecordingPath ends with a separator, so the item name is appended directly.
				// Every file path in this class is built the same way.
				String pathtofile = RemoteRecordService.getRecordingPath(getApplicationContext())+((Recording)adaptview.getItemAtPosition(position)).getName();
				boolean isplaying = false;
				
				// ignore everthing if we're recording ATM
				try 
				{
					if (mRemoteRecordService != null)
					{
						if (mRemoteRecordService.isRecording())
						{
							return;
						}
					}
				}
				catch (RemoteException e1) 
				{
					e1.printStackTrace();
					return; // if error occurred, don't play sth!
				}

				try 
				{
					if (mp != null)
					{
						isplaying = mp.isPlaying();
					}
				}
				catch (IllegalStateException e)
				{
					e.printStackTrace();
				}
				
				// Any playback in progress is stopped and released before another file is loaded,
				// and the old row gets its music icon back.
				if (isplaying) 
				{
					if (oldview != null)
					{
						oldview.setImageResource(R.drawable.musicicon_8bit);
					}
					
					if (mp != null)
					{
						mp.stop();
						mp.release();
						mp = null;
					}
				}
	
				// A file with an unsupported suffix only shows a toast; the player and the screen
				// state stay unchanged.
				if (!isSupportedFormat(pathtofile)) {
					Toast.makeText(	getApplicationContext(), 
									getString(R.string.toast_cantplay),
									1000).show();
				} else 
				{
					if (isSupportedFormat(pathtofile.toLowerCase())) 
					{
						try 
						{
							if (mp != null)
							{
								mp.release();
								mp = null;
							}

							// MediaPlayer.create returns null when the file cannot be prepared. In
							// that case the method returns before icons or mode change, but
							// currentlyplayedpath has already been set.
							mp = MediaPlayer.create(	getApplicationContext(),
														Uri.fromFile(	new File(pathtofile)));
							currentlyplayedpath = pathtofile;
							if (mp == null)
							{
								return; // exit
							}
							mp.setOnCompletionListener(completelistener);
							// The seek bar is reset while the new player is loaded, so
							// setProgress(0) also seeks that player to its start before start()
							// runs.
							seekbar.setProgress(0);
							seekbar.setSecondaryProgress(0);

							mp.start();
							
						} catch (IllegalArgumentException e) 
						{
							e.printStackTrace();
							infotext.setText(getString(R.string.inforeadytorecord));
						} catch (IllegalStateException e) 
						{
							e.printStackTrace();
							infotext.setText(getString(R.string.inforeadytorecord));
						}
					}
	
					if (oldview != null) 
					{
						oldview.setImageResource(R.drawable.musicicon_8bit);
					}

					oldview = clickedimgview;

					clickedimgview.setImageResource(R.drawable.playarrow);
					
					infotext.setText(getString(R.string.infoplaying));
					updateInterfacePlayMode();
					
					// start timer
					startTimer();
				}

			}
		};

		View.OnClickListener listener = new View.OnClickListener()
		{
			 public void onClick(View v) {
	        	// Handle Record Button Click
	        	
	            if (v.equals(recordbuttonview)) 
	            { 
	            	Log.d("RECEIVED", "RECORD BUTTON CLICK");
	                // In idle mode, recording starts only if a service is bound and neither a
	                // recording nor playback is running. An exception inside these checks is only
	                // printed and does not stop the attempt.
	                if (uimode == ui_idlemode) 
	                {
	            		try
	            		{
	            			if (mRemoteRecordService == null)
	            			{
	            				return; // exit if no service connected
	            			}
	            			
            				if (mRemoteRecordService.isRecording())
            				{
            					return; // exit if already recording
            				}
            				
                			if (mp != null)
                			{
                				if (mp.isPlaying())
                				{
                					return; // exit if already playing
                				}
                			}
	            		}
	            		catch (Exception e)
	            		{
	            			e.printStackTrace();
	            		}
	            	
	            		try
	            		{
	            			// A result such as "-2" counts as failure. Failure shows a toast and
	            			// leaves the screen in idle mode, while success starts the clock at
	            			// 0:00 and switches to record mode.
	            			String filename = mRemoteRecordService.startRecording(hqmodeenabled, sampleformat_recording, false, samplerate);
	            			// startRecording returns null or a negative error code when the recording
	            			// could not be started.
	            			if (filename != null && !filename.startsWith("-"))
	            			{

	            				startTimer(); // recording timer
		                        TextView info = (TextView)infoview;
		                        info.setText(getString(R.string.inforecording));
		                        updateInterfaceRecordMode();
	            			}
	            			else
	            			{
	            				Context context = getApplicationContext();
	            				CharSequence text = getString(R.string.toast_error_start_recording);
	            				int duration = Toast.LENGTH_LONG;
	            				stopTimer();
		                        Toast toast = Toast.makeText(context, text, duration);
		                        toast.show();
	            			}
	            		}
	            		catch (Exception e)
	            		{
	            			// A failing service call here cancels the clock update task without
	            			// changing the mode.
	            			mHandler.removeCallbacks(mUpdateTimeTask); 
	            		}
	                }
	                else if (uimode == ui_pausemode)
	                {
	                	// Pause mode covers two cases: the service holds a paused recording, or a
	                	// list file's playback is paused. Only the first sets pausedRecording.
	                	boolean pausedRecording = false;
	                	if (mRemoteRecordService != null)
	                	{
	                		try 
	                		{
								if (mRemoteRecordService.isRecording())
								{
									pausedRecording = mRemoteRecordService.isPaused();
								}
							} 
	                		catch (RemoteException e) 
	                		{
								e.printStackTrace();
							}
	                	}
	                	
	                	if (pausedRecording)
	                	{
	                		Log.d("Launcher:", "UI: going to resume the recording");
	    					boolean hasbeenresumed = false;
	    					
	    	        		if (mRemoteRecordService != null)
	    	        		{
	    	        			try 
	    	        			{
									// The service is told where to continue as a fraction of the
									// recording, e.g. progress 30 of max 100 sends 0.3. Only then
									// is it asked to resume.
									mRemoteRecordService.seekTo((1.0*seekbar.getProgress()/(seekbar.getMax())));
									Log.d("resume recording", "we seeked to "+(1.0*seekbar.getProgress()/seekbar.getMax())+"!");
			    					hasbeenresumed = mRemoteRecordService.resumeRecording();
								} 
	    	        			catch (RemoteException e) 
	    	        			{
									e.printStackTrace();
								}
	    	        			
		    					if (hasbeenresumed)
		    					{
			    					Log.d("Launcher:", "UI: resuming recording now");
			    					
			    					// The player for the paused recording is released once
			    					// recording continues. The call sits inside try so a missing
			    					// player only prints the exception.
			    					try 
			    					{
										// delete old player object
										mp.release();
										mp = null;
									} 
			    					catch (Exception e) 
			    					{
										e.printStackTrace();
									}
			    					
			    					updateInterfaceRecordMode();
		    					}
	    	        		}
	                	}
	                	else // not recording, paused
	                	{
	                		// No paused recording exists, so a new recording is attached to the
	                		// file that was playing, starting at the seek position.
	                		Log.d("Launcher:", "UI: arecorder not paused, no recorder object initialized ");
	                		// start recording at the seek position
	                		try 
	                		{
								// Attaching is refused while the service is missing, already
								// recording, or the player is still playing.
								if (mRemoteRecordService == null || mRemoteRecordService.isRecording())
								{
		    						Context context = getApplicationContext();
		    	    				CharSequence text = getString(R.string.toast_error_start_recording);
		    	    				int duration = Toast.LENGTH_LONG;
		    	    				stopTimer();
		    	                    Toast toast = Toast.makeText(context, text, duration);
		    	                    toast.show();
		    	                    return;
								}
								
			        			if (mp != null)
			        			{
			        				if (mp.isPlaying())
			        				{
			    						Context context = getApplicationContext();
			    	    				CharSequence text = getString(R.string.toast_error_start_recording);
			    	    				int duration = Toast.LENGTH_LONG;
			    	                    Toast toast = Toast.makeText(context, text, duration);
			    	                    toast.show();
			        					return;
			        				}
			        			}
							}
	                		catch (IllegalStateException e)
	                		{
	                			e.printStackTrace();
	                		}
	                		catch (Exception e)
	                		{
	                			e.printStackTrace();
	                			return;
	                		}
					        // start a new recording at the desired position (if no resume possible)
	                		String attachedto_errorstring = null;
	                		try 
	                		{
								// resumeFromFile returns null or "-3" on failure. A RemoteException
								// also leaves the value null and takes the same error path.
								attachedto_errorstring = mRemoteRecordService.resumeFromFile(currentlyplayedpath, (1.0*seekbar.getProgress()/(seekbar.getMax())), false);
							} 
	                		catch (RemoteException e) 
	                		{
								e.printStackTrace();
							}
	                		
	                		if (attachedto_errorstring == null || attachedto_errorstring.startsWith("-"))
	                		{
	    						Context context = getApplicationContext();
	    	    				CharSequence text = getString(R.string.toast_error_start_recording);
	    	    				int duration = Toast.LENGTH_LONG;
	    	    				stopTimer();
	    	                    Toast toast = Toast.makeText(context, text, duration);
	    	                    toast.show();
	    	                    return;
	                		}
	                		else
	                		{
		                        // delete old player object
	                			try 
	                			{
									mp.release();
									mp = null;
								} 
	                			catch (Exception e) 
	                			{
									e.printStackTrace();
								}
	                			
		                        TextView info = (TextView)findViewById(R.id.info);
		                        info.setText(getString(R.string.inforecording));

		            			// A temporary player is used only to read the file's length. If
		            			// this fails, globaldurationmillis keeps its previous value.
		            			MediaPlayer tmpplayer;
		            			try 
		            			{
		            				tmpplayer = MediaPlayer.create(	getApplicationContext(),
		            												Uri.fromFile(new File(currentlyplayedpath)));
									globaldurationmillis = tmpplayer.getDuration();
									tmpplayer.release();
								} 
		            			catch (Exception e) 
		            			{
									e.printStackTrace();
								}
		        				
			        			// The clock starts at the file's full length, e.g. 90000 ms shows
			        			// 1:30.
			        			startTimerCustomOffset(globaldurationmillis); 
			                    updateInterfaceRecordMode();
	                		}
	                	}
	                }
	            } 
	            // Handle Stop Button Click
	            else if (v.equals(stopbuttonview)) 
	            { 
	            	Log.d("RECEIVED", "STOP BUTTON CLICK");
                	// Only when the service was recording does the branch below set this, which
                	// decides whether the playback reset runs afterwards.
                	boolean finishedrecording = false;
                	try 
                	{
						if (mRemoteRecordService != null) 
						{
						    if (mRemoteRecordService.isRecording()) 
						    {
						        // stopRecording returns the finished file's path. Its name is
						        // shown and the list is reloaded so the new file appears.
						        String filepath = mRemoteRecordService.stopRecording();
						        TextView info = (TextView)infoview;
						        info.setText(getString(R.string.inforecordedfile) + ": " + new File(filepath).getName());
						        
						        stopTimer();
						        updateInterfaceIdleMode();
						        updateListView();
						        
						        // With popupquicksend enabled, the rename dialog opens for the new
						        // file. Its result arrives in onActivityResult, which reloads the
						        // list.
						        SharedPreferences prefs = getSharedPreferences("_prefs", MODE_MULTI_PROCESS);
						        if (prefs.getBoolean("popupquicksend", false))
						        {
						        	// start send/rename menu
						        	Intent i = new Intent(getApplicationContext(), RenameDialogActivity.class);
							    	i.putExtra("filepath", filepath);
							    	i.putExtra("filename", new File(filepath).getName());
							    	startActivityForResult(i, 0);
						        }
						        
						        finishedrecording = true;
						    }
						}
					} 
                	catch (Exception e) 
                	{
						e.printStackTrace();
						// If talking to the service fails, the method returns before any player
						// cleanup.
						return;
					}
                	
                	// Any loaded player is released whether or not a recording was stopped.
                	try 
                	{
						if (mp != null)
						{
							if (mp.isPlaying())
							{
								mp.stop();
							}
							
							mp.release();
							mp = null;
						}
					} 
                	catch (Exception e) 
                	{
						e.printStackTrace();
					}
                	
                	if (!finishedrecording)
                	{
                		// no recording was stopped, reset the playback state
        				stopTimer();
        				if (oldview != null) 
        				{
        					// set to whatever shall be displayed after finishing playing
        					oldview.setImageResource(R.drawable.musicicon_8bit);
        				}
                		
    					infotext.setText(getString(R.string.inforeadytorecord));
    					updateInterfaceIdleMode();
                	}
                	
	            } 
	            // Handle Pause Button Click
	            else if (v.equals(pausebuttonview)) 
	            { 
	            	Log.d("RECEIVED", "PAUSE BUTTON CLICK");
	            	// In play mode the button pauses only a player that is actually playing.
	            	// Otherwise the click does nothing.
	            	if (uimode == ui_playmode)
	            	{
		            	Log.d("RECEIVED", "PAUSE DURING PLAY");
		                try 
		                {
							if (mp != null)
							{
								if (mp.isPlaying())
								{
									mp.pause();
									updateInterfacePauseMode(true);
									infotext.setText(getString(R.string.infopaused));
								}
							}
						} 
		                catch (Exception e) 
		                {
							e.printStackTrace();
							Log.d("RECEIVED", "ERROR PAUSING");
						}
	            	}
	            	else if (uimode == ui_pausemode)
	            	{
	            		// Resuming first restarts the existing player. If start throws, a new
	            		// player is built from the service's current file path.
	            		Log.d("RECEIVED", "RESUME WHILE PAUSED");
		            	if (mp != null)
	            		{
	            			Log.d("RECEIVED", "MP");
	            			try 
	            			{
								mp.start();
								updateInterfaceResumeMode();
							} catch (Exception e1) 
							{
								e1.printStackTrace();
								String pathtofile;
				            	try 
				            	{
				            		if (mRemoteRecordService == null)
				                	{
				                		return;
				                	}
				                	
				            		pathtofile = mRemoteRecordService.getFilePath();
								}
								catch (Exception e) 
								{
									e.printStackTrace();
									return;
								}

				            	// Only .3gp and .wav files are rebuilt here, compared in lower
				            	// case, while the list also plays .aac.
				            	if (pathtofile.toLowerCase().endsWith(".3gp") || pathtofile.toLowerCase().endsWith(".wav")) 
				            	{
				    				try 
				    				{
				    					mp = MediaPlayer.create(getApplicationContext(), Uri.fromFile(new File(pathtofile)));
				    					currentlyplayedpath = pathtofile;
				    					if (mp != null)
				    					{
				    						mp.setOnCompletionListener(completelistener);
				    						mp.start();
				    						
				    						infotext.setText(getString(R.string.infoplaying));
				    						updateInterfacePlayMode();
			    							startTimer();
				    					}
				    				} 
				    				catch (IllegalArgumentException e) 
				    				{
				    					e.printStackTrace();
				    					infotext.setText(getString(R.string.inforeadytorecord));
				    				} catch (IllegalStateException e) 
				    				{
				    					e.printStackTrace();
				    					infotext.setText(getString(R.string.inforeadytorecord));
				    				}
				            	}
							}
	            		}
	            		else // mp==null
	            		{	
	            			// Without a player, the service's current file is played from its
	            			// beginning and the clock restarts at 0:00.
	            			String pathtofile;
			            	try 
			            	{
	            				if (mRemoteRecordService == null)
	                        	{
	            					return;
	                        	}
	                        	
			            		pathtofile = mRemoteRecordService.getFilePath();
							}
							catch (Exception e) 
							{
								e.printStackTrace();
								return;
							}

			            	if (pathtofile.toLowerCase().endsWith(".3gp") || pathtofile.toLowerCase().endsWith(".wav")) 
			            	{
			    				try 
			    				{
			    					mp = MediaPlayer.create(getApplicationContext(), Uri.fromFile(new File(pathtofile)));
			    					currentlyplayedpath = pathtofile;
			    					if (mp != null)
			    					{
			    						mp.setOnCompletionListener(completelistener);
			    						mp.start();
			    						infotext.setText(getString(R.string.infoplaying));
			    						updateInterfacePlayMode();
		    							startTimer();
			    					}
			    				} 
			    				catch (IllegalArgumentException e) 
			    				{
			    					e.printStackTrace();
			    					infotext.setText(getString(R.string.inforeadytorecord));
			    				} catch (IllegalStateException e) 
			    				{
			    					e.printStackTrace();
			    					infotext.setText(getString(R.string.inforeadytorecord));
			    				}
			            	}
	            		}
	            	}
	            	else if (uimode == ui_recordmode)
	            	{
		            	// -1 marks that no pause took place; both values are set only when the
		            	// service reports a pause.
		            	double pausedFraction = -1;
		            	int millisduration = -1;
		            	if (mRemoteRecordService != null)
		            	{
		            		try
		            		{
		            			if (mRemoteRecordService.isRecording())
		            			{
		            				// pauseRecording returns "-1;-1" when nothing was paused. Otherwise
		            				// it starts with a fraction of the recording, which is mapped onto
		            				// the seekbar: 0.4 with max 100 gives progress 40.
		            				pausedFraction = Double.parseDouble(mRemoteRecordService.pauseRecording().split(";")[0]);
		            			}
		            			
				            	// The file's length is read only after a successful pause, and
				            	// stored in globaldurationmillis for the later resume.
				            	if (pausedFraction != -1)
				            	{
				            		// create a player from it, to get the duration
				        			MediaPlayer tmpplayer = MediaPlayer.create(	getApplicationContext(),
				        														Uri.fromFile(	new File(mRemoteRecordService.getFilePath())));
				        			millisduration = tmpplayer.getDuration();
									tmpplayer.release();
				            		
									// The fraction from pauseRecording is placed on the seek bar:
									// 0.4 with max 100 gives progress 40.
									seekbar.setProgress((int)(1.0*seekbar.getMax()*pausedFraction));
				            	}
		            		}
		            		catch (Exception e)
		            		{
		            			e.printStackTrace();
		            		}
		            	}
		            	
		            	if (pausedFraction != -1)
		            	{
		            		Log.d("Launcher:", "UI: paused the recording via gui");
		                	globaldurationmillis = millisduration;
							updateInterfacePauseMode(true);
		            	}
	            	}
	            }
			 }
		};
		
		// Inflate our UI from its XML layout description.
	    if (bigbuttonmode)
	    {
	    	// bigbuttonmode was read by updatePrefs above. Changing it later takes effect only
	    	// when onCreate runs again.
	    	setContentView(R.layout.main_bigbuttonmode);
	    }
	    else
	    {
	    	setContentView(R.layout.main);
	    }
	    
	    // The record, stop and pause buttons are kept both as Views, which onClick compares
	    // against, and as Buttons, which are enabled and disabled.
	    recordbuttonview = findViewById(R.id.record);
	    stopbuttonview = findViewById(R.id.stop);
	    pausebuttonview = findViewById(R.id.pause);
	    infoview = findViewById(R.id.info);
        stop = (Button) findViewById(R.id.stop);
        record = (Button) findViewById(R.id.record);
        pause = (Button) findViewById(R.id.pause);
        
	    // Attach our event handlers for the record, stop and pause button presses.
	    record.setOnClickListener(listener);
        stop.setOnClickListener(listener);
        pause.setOnClickListener(listener);

        // All buttons stay disabled until onServiceConnected chooses a mode from the service's
        // state.
        stop.setEnabled(false);
        record.setEnabled(false);
        pause.setEnabled(false);
        
        
        if (forcescreenon)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

		seekbar = (SeekBar) findViewById(R.id.seekbar);
		
		seekbar.setOnSeekBarChangeListener(seeklistener);

		infotext = (TextView) findViewById(R.id.info);
		// Created before the list or any listener can act, since every clock and progress update
		// is posted here.
		mHandler = new Handler();
		timertextview = (TextView)findViewById(R.id.info_timer);
		// Prepare our list of user recordings.
		final ListView listview = (ListView) findViewById(R.id.list);
		// The adapter starts empty; updateListView fills it from the recording folder.
		final DoubleRowSelectableArrayAdapter arrayadapter = new DoubleRowSelectableArrayAdapter(	this,
																			R.layout.rowoflistview,
																			new ArrayList<Recording>(),
																			listview);
		
		listview.setAdapter(arrayadapter);
		// This text view is added next to the list and shown by the ListView only while the
		// adapter is empty.
		final TextView emptyView = new TextView(this);
		emptyView.setText(getString(R.string.emptylistviewtext));
		emptyView.setTextSize(20);
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		emptyView.setVisibility(View.GONE);
		
		((ViewGroup) listview.getParent()).addView(emptyView);
		listview.setEmptyView(emptyView);
		
		updateListView();

		listview.setClickable(true);
		listview.setOnItemClickListener(itemlistener);

		// The menu depends on the long-pressed file's suffix, and every item is handled by one
		// listener that branches on the item id.
		listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			    Adapter adapter = listview.getAdapter();
			    final String filenameitem = ((Recording)adapter.getItem(info.position)).getName();
				MenuInflater inflater = getMenuInflater();

				// The suffix is the last dot-separated part: "a.b.wav" splits into three parts
				// ending in "wav". A name without a dot yields itself, so no menu is inflated and
				// the menu stays empty.
				String[] splitfilename = filenameitem.split("\\.");
				if (splitfilename.length == 0)
					return; // wir haben keinen typ gefunden oder sonst was.
				else
				{
					if (splitfilename[splitfilename.length-1].equals("wav"))
					{
						inflater.inflate(R.layout.contextmenu, menu);
					}
					else if (splitfilename[splitfilename.length-1].equals("3gp") || splitfilename[splitfilename.length-1].equals("aac"))
					{
						inflater.inflate(R.layout.contextmenu_3gp, menu);
					}
					
					// The same listener object is built for each inflated item. Items whose id it
					// does not handle return false.
					for (int i=0; i<menu.size(); i++)
					{
						final MenuItem currentitem = menu.getItem(i);
						currentitem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
						{
							@Override
							public boolean onMenuItemClick(MenuItem item) {
						    	if (item.getItemId()==R.id.send)
						    	{
									// The send intent carries the file as a file URI stream plus
									// the extra fields below. A chooser lets the user pick the
									// receiving app.
									final Intent sendIntent = new Intent(Intent.ACTION_SEND);
									sendIntent.setType("audio/x-wav");
									sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_subject));

									sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+RemoteRecordService.getRecordingPath(getApplicationContext())+filenameitem));
									sendIntent.putExtra ("local_file1", Uri.parse("file://"+RemoteRecordService.getRecordingPath(getApplicationContext())+filenameitem).getPath());

									sendIntent.putExtra ("command_type", "upload"); 
									
									SharedPreferences prefs = getSharedPreferences("_prefs", MODE_MULTI_PROCESS);
									if (prefs.getBoolean("usepredefmailinfo", false))
									{
										// When predefined mail info is enabled, the stored
										// recipient text is split on commas, so two
										// comma-separated entries give two recipients, and the
										// subject and body replace the defaults.
										String[] recipients = (prefs.getString("predefmailinfo_recipient", "")

																	).split(",");

										sendIntent.putExtra (Intent.EXTRA_EMAIL, recipients);
										
										sendIntent.putExtra (Intent.EXTRA_SUBJECT, prefs.getString("predefmailinfo_subject", ""));
										sendIntent.putExtra (Intent.EXTRA_TEXT, prefs.getString("predefmailinfo_text", ""));                        

										
									}

								    startActivity(Intent.createChooser(sendIntent, getString(R.string.mail_choose_program)));
						    	}
						    	else if (item.getItemId()==R.id.rename)
						    	{
							    	// The rename dialog gets the full path and the bare name.
							    	// onActivityResult reloads the list when it returns.
							    	Intent i = new Intent(getApplicationContext(), RenameDialogActivity.class);
							    	i.putExtra("filepath", RemoteRecordService.getRecordingPath(getApplicationContext())+filenameitem);
							    	i.putExtra("filename", filenameitem);
									startActivityForResult(i, 0);
									
									return false;
						    	}
						    	else if (item.getItemId()==R.id.delete)
						    	{
							    	// The file is removed only if it is writable, and the list is
							    	// reloaded either way.
							    	File todelete = new File(RemoteRecordService.getRecordingPath(getApplicationContext())+filenameitem);
							    	if (todelete.canWrite() == true)
							    	{
							    		todelete.delete();
							    	}
							    	updateListView();
							    	
							    	return true;
						    	}
						    	else if (item.getItemId()==R.id.attachrecord)
						    	{
									// first: check if we are already recording (attaching on other recs should not happen)
		                        	try 
		                        	{
										// As with the record button, attaching is refused while
										// the service is missing, already recording, or the player
										// is playing.
										if (mRemoteRecordService == null || mRemoteRecordService.isRecording()) 
										{
							            	// show error notification
						    				Context context = getApplicationContext();
						    				CharSequence text = getString(R.string.toast_error_start_recording);
						    				int duration = Toast.LENGTH_LONG;
						    				stopTimer();
						                    Toast toast = Toast.makeText(context, text, duration);
						                    toast.show();
						        			return false;
										}
										
							    		if (mp != null)
							    		{
							    			if (mp.isPlaying())
							    			{
							    				Context context = getApplicationContext();
							    				CharSequence text = getString(R.string.toast_error_start_recording);
							    				int duration = Toast.LENGTH_LONG;
							                    Toast toast = Toast.makeText(context, text, duration);
							                    toast.show();
							        			return false;
							    			}
							    		}
									}
		                        	catch (IllegalStateException e)
		                        	{
		                        		e.printStackTrace();
		                        	}
		                        	catch (Exception e)
		                        	{
		                        		e.printStackTrace();
		                        		return false;
		                        	}
		                        	
	                                String toattach = RemoteRecordService.getRecordingPath(getApplicationContext())+filenameitem;
			                        String attachedto_errorstring = null;
			                        try 
			                        {
										// Attaching starts at fraction 0.0. A null or "-"-prefixed
										// result means failure, handled the same way as with the
										// record button.
										attachedto_errorstring = mRemoteRecordService.resumeFromFile(toattach, 0.0, true);
			                        }
									catch (RemoteException e) 
									{
										e.printStackTrace();
									}
									
			                        
			                        if (attachedto_errorstring == null || attachedto_errorstring.startsWith("-"))
			                        {
			    						Context context = getApplicationContext();
			    	    				CharSequence text = getString(R.string.toast_error_start_recording);
			    	    				int duration = Toast.LENGTH_LONG;
			    	    				stopTimer();
			    	                    Toast toast = Toast.makeText(context, text, duration);
			    	                    toast.show();
			    	                    return false;
			                        }
			                        else
			                        {
				                        TextView info = (TextView)findViewById(R.id.info);
				                        info.setText(getString(R.string.inforecording));
				                       
			                			MediaPlayer tmpplayer;
				    	    			try 
				    	    			{
				    	    				tmpplayer = MediaPlayer.create(	getApplicationContext(),
				    	    												Uri.fromFile(new File(toattach)));
				    						globaldurationmillis = tmpplayer.getDuration();
				    						tmpplayer.release();
				    					} 
				    	    			catch (Exception e) 
				    	    			{
				    						e.printStackTrace();
				    					}
			    						
			                			// As with the record button, the clock starts at the
			                			// attached file's full length.
			                			startTimerCustomOffset(globaldurationmillis); 
				                        updateInterfaceRecordMode();
			                        }
						    	}
								else if (item.getItemId()==R.id.setringtone)
						    	{
									// Registers the file in the media store as a ringtone,
									// notification, alarm and music entry, then makes it the
									// default ringtone.
									final File ring =
												new File(RemoteRecordService.getRecordingPath(getApplicationContext())+filenameitem);

							                ContentValues values = new ContentValues();
							                values.put(MediaStore.MediaColumns.DATA, ring.getAbsolutePath());
							                values.put(MediaStore.MediaColumns.TITLE, "Tape-a-Talk Ringtone");
							                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
							                values.put(MediaStore.Audio.Media.ARTIST, "N.N.");
							                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
							                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
							                values.put(MediaStore.Audio.Media.IS_ALARM, true);
							                values.put(MediaStore.Audio.Media.IS_MUSIC, true);
						
							                //Insert it into the database
							                Uri uri = MediaStore.Audio.Media.getContentUriForPath(ring.getAbsolutePath());
						
							                // Rows with the same fixed title are deleted before
							                // the insert, so choosing another file replaces the
							                // earlier entry instead of adding one.
							                getContentResolver().delete(uri, MediaStore.MediaColumns.TITLE + "=\"Tape-a-Talk Ringtone\"", null);
							                Uri newUri = getContentResolver().insert(uri, values);
						
							                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(),
													RingtoneManager.TYPE_RINGTONE,
							                        newUri);
						    	            return true;
						    	}
						    	else if (item.getItemId()==R.id.repairheader)
						    	{
						    		// Rewrites the two size fields of a 44-byte WAV header from
						    		// the file's real length, as little-endian ints, as the RIFF
						    		// format stores them.
						    		try
						    		{
						    			// open file for random access writes
						    			final RandomAccessFile ramfile =
						    						new RandomAccessFile(	RemoteRecordService.getRecordingPath(getApplicationContext())+filenameitem,
						    												"rw");
						    			
						    			// get the actual length of the file
						    			final int lengthofrepairablefile = (int)ramfile.length();
						    			
						    			// set the length at byte position 4-7 (0-3 is "RIFF")
						    			ramfile.seek(4);
						    			// The RIFF chunk size is the file length minus 8: a
						    			// 1044-byte file gets 1036.
						    			ramfile.writeInt(Integer.reverseBytes(lengthofrepairablefile + 36 - 44));
						    			
						    			// set the wav data field's length
						    			ramfile.seek(40);
						    			// The data chunk size is everything after the 44-byte
						    			// header: 1000 for a 1044-byte file.
						    			ramfile.writeInt(Integer.reverseBytes(lengthofrepairablefile - 44));
						    			
						    			ramfile.close();
						    			Toast.makeText(getApplicationContext(), getString(R.string.repairsuccess), Toast.LENGTH_SHORT).show();
						    		}
						    		catch (FileNotFoundException e)
						    		{
						    			Toast.makeText(getApplicationContext(), getString(R.string.couldnotrepair), Toast.LENGTH_SHORT).show();
						    		}
						    		catch (IOException e)
						    		{
						    			e.printStackTrace();
						    			Toast.makeText(getApplicationContext(), getString(R.string.couldnotrepair), Toast.LENGTH_SHORT).show();
						    		}
									return true;
						    	}
								else if (item.getItemId()==R.id.cut)
								{
									// Playback is stopped and released before the cut screen opens
									// on the file.
									if (mp != null)
									{
										mp.stop();
										mp.release();
										mp = null;
									}
									// go to cutactivity if c is pressed
							    	Intent i = new Intent(getApplicationContext(), CutActivity.class);
							    	i.putExtra("filepath", RemoteRecordService.getRecordingPath(getApplicationContext())+filenameitem);
							    	i.putExtra("filename", filenameitem);
									startActivityForResult(i, 0);
									return true;
								}
						    	
								return false;
							}
						});
					}
				}
			}
		});
		
		// An operation passed to this activity is forwarded to the service. It is null when no
		// such extra is present.
		Intent i = getIntent();

		String operationstring = null;
		if (i != null)
		{
			operationstring = i.getStringExtra("name.markus.droesser.tapeatalk.operation");
		}
		// setup service elements
		intent = new Intent(getApplicationContext(), RemoteRecordService.class);
		// pass the requested operation on to the service
		intent.putExtra("name.markus.droesser.tapeatalk.operation", operationstring);
		// Because the service is started as well as bound, it keeps running after onPause unbinds
		// it.
		startService(intent);
		bindService(intent, remoteRecordServiceVerbindung, BIND_AUTO_CREATE);
	}

	/**
	 * Re-reads the preferences so changes made in Settings apply, and adds or clears the
	 * keep-screen-on flag to match. The layout choice still needs a new onCreate.
	 */
	@Override
	public void onResume() 
	{
		super.onResume();
		
		if (mRemoteRecordService == null)
		{
			startService(intent);
			bindService(intent, remoteRecordServiceVerbindung, BIND_AUTO_CREATE);
		}
		
		updatePrefs();
		
		if (forcescreenon)
		{
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

	}

	@Override
	public void onStart() 
	{    
		  super.onStart();    
		  
		  // Rebinds after onPause cleared the connection.
		  if (mRemoteRecordService == null)
		  {
			  startService(intent);
			  bindService(intent, remoteRecordServiceVerbindung, BIND_AUTO_CREATE);
		  }
	 }
	
	/**
	 * Drops the connection on every pause. Errors from unbinding are only printed.
	 */
	@Override
	public void onPause() 
	{
		super.onPause();
		mRemoteRecordService = null;
		connected = false;
		try
		{
		unbindService(remoteRecordServiceVerbindung);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Both runnables are removed so they cannot touch views after destruction, and the player is
	 * stopped and released. The service is left running.
	 */
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		mHandler.removeCallbacks(progressthread);
		mHandler.removeCallbacks(mUpdateTimeTask);
		try 
		{
			if (mp != null)
			{
				mp.stop();
				mp.release();
				mp = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	/**
	 * Reloads the list only when storage is at least readable and the folder exists. Otherwise the
	 * current rows stay as they are.
	 */
	private void updateListView() 
	{
		final ListView listview = (ListView) findViewById(R.id.list);
		final DoubleRowSelectableArrayAdapter adapter = (DoubleRowSelectableArrayAdapter) listview.getAdapter();
		File folder = new File(RemoteRecordService.getRecordingPath(getApplicationContext()));
	    String state = Environment.getExternalStorageState();
	    boolean mExternalStorageAvailable;

	    if (Environment.MEDIA_MOUNTED.equals(state) ||
	        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
	    {
			// We can at least read the media
			mExternalStorageAvailable = true;
		} else
		{
			// Something else is wrong. It may be one of many other states, but
			// all we need to know is we can neither read nor write
			mExternalStorageAvailable = false;
		}
	    
	    if (mExternalStorageAvailable && folder.exists())
	    {
	   	    //	Get list of recordings, sorted by name
		    adapter.clear();
		    // Names are sorted in String order, which is case-sensitive: "B.wav" comes before
		    // "a.wav".
		    String[] filenames = folder.list();
		
		    Arrays.sort(filenames);
		    for(String filename : filenames)
		    {
			    // A file that can't be read as a recording is left out.
			    Recording recording = getRecording(getApplicationContext(), new File(folder, filename).getPath());
			    if (recording != null)
			    {
				    adapter.add(recording);
			    }
		    }
	    }
	}

	/**
	 * Runs for any request or result code, so every sub-screen that returns (rename, cut) leaves
	 * the list and settings fresh.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		updatePrefs();
		updateListView();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.optionsmenu, menu);
		return true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    case R.id.option_deleteall:
	    	deleteAllListItems();
	        return true;
	    case R.id.option_readfaq:
	    	Intent q = new Intent(getApplicationContext(), FAQActivity.class);
	    	startActivity(q);
	        return true;
	    case R.id.option_settings:
	    	Intent i = new Intent(getApplicationContext(), Settings.class);
	    	startActivity(i);
	        return true;
	    case R.id.option_exit:
	    	finish();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Asks for confirmation first; only the positive button deletes and then reloads the list.
	 */
	public void deleteAllListItems()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.deleteall_message));
			builder.setPositiveButton(getString(R.string.deleteall_positivebutton), new DialogInterface.OnClickListener()
			{
		               public void onClick(DialogInterface dialog, int id) {
		                	reallyDeleteAllListItems();
		                	updateListView();
		                }
		            }
			);
			
			builder.setNegativeButton(getString(R.string.deleteall_negativebutton),  new DialogInterface.OnClickListener()
			{
		               public void onClick(DialogInterface dialog, int id) {
		                }
		            }
			);
			
			AlertDialog alert = builder.create();
			alert.show();
	}
	private String getSDCardDir() 
	{
        return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * Deletion needs storage mounted writable; a read-only mount returns at once.
	 */
	void reallyDeleteAllListItems()
	{
		File folder = new File(RemoteRecordService.getRecordingPath(getApplicationContext()));
	    String state = Environment.getExternalStorageState();
	    boolean mExternalStorageAvailable;

	    if (Environment.MEDIA_MOUNTED.equals(state) &&
	        !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
	    {
	        // We can read and write the media
	        mExternalStorageAvailable = true;
	    }
	    else
	    {
	        // Something else is wrong. It may be one of many other states, but
	        // all we need to know is we can neither read nor write
	        mExternalStorageAvailable = false;
	        return;
	    }
	    
	    if (mExternalStorageAvailable && folder.exists())
	    {
		    File[] allfilestodelete = folder.listFiles();
	
		    // Each entry in the folder is deleted without recursing, so a non-empty subdirectory
		    // stays, because File.delete fails on it.
		    for (File f : allfilestodelete)
		    {
		    	f.delete();
		    }
	    }
	}
	
	
	// Aktualisiere die einstellungen aus preferences
	private void updatePrefs()
	{
		// MODE_MULTI_PROCESS makes each call reread the file, so values written by another process
		// are seen here.
		SharedPreferences prefs = getSharedPreferences("_prefs", MODE_MULTI_PROCESS);
		
        // A non-numeric stored value makes parseInt throw, and nothing in this method catches it.
        samplerate = Integer.parseInt(	prefs.getString(	"samplerate",
                												"16000"));

        // "16" selects 16-bit PCM; any other number selects 8-bit.
        if (Integer.parseInt(	prefs.getString("sampleformat", "16")) == 16) 
        {
        	sampleformat_recording = AudioFormat.ENCODING_PCM_16BIT;
        } 
        else 
        {
        	sampleformat_recording = AudioFormat.ENCODING_PCM_8BIT;
        }
		
        hqmodeenabled = prefs.getBoolean("hqmodeenabled", true);
        
        forcescreenon = prefs.getBoolean("forcescreenon", false);
        
        sumofrecordings = prefs.getInt("sumofrecordings", 0);
        
    	// rating erinnerung aktiv?
		enabledratereminder = prefs.getBoolean("enabledratereminder", true);

		volumekeysoverwrite = prefs.getBoolean("volumekeysoverwrite",  false);
		camerakeyoverwrite = prefs.getBoolean("camerakeyoverwrite",  false);
		
		bigbuttonmode = prefs.getBoolean("bigbuttons",  false);

		// which orientation?
        String preferredorientation = prefs.getString("orientation", "0");
       
        // "0" follows the sensor, "1" forces landscape, "2" forces portrait, and any other value
        // leaves the orientation as it is.
        if (preferredorientation.equals("0"))
        {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        else if (preferredorientation.equals("1"))
        {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else if (preferredorientation.equals("2"))
        {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
	}
	
	
	
	
	/**
	 * Starts the clock at 0:00. Callbacks already queued are removed first so two update chains
	 * never run at once.
	 */
	private void startTimer()
	{
       	mStartTime = SystemClock.uptimeMillis();
        mPauseTime = 0;
        mResumeTime = 0;
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.postDelayed(mUpdateTimeTask, 100);
	}
	
	
	/**
	 * Starts the clock at the given offset in ms, e.g. 65000 shows 1:05 at first.
	 */
	private void startTimerCustomOffset(long off)
	{
		mStartTime = SystemClock.uptimeMillis()-off;
        mPauseTime = 0;
        mResumeTime = 0;
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.postDelayed(mUpdateTimeTask, 100);
	}
	

	/**
	 * Needs a non-null player. The clock continues from the player's position rather than from
	 * when it was paused.
	 */
	private void resumePlayTimer()
	{
		mStartTime = SystemClock.uptimeMillis() - mp.getCurrentPosition();
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.postDelayed(mUpdateTimeTask, 100);
	}
	
	/**
	 * Freezes the display at its last value by cancelling the update task.
	 */
	private void stopTimer()
	{
		mPauseTime = SystemClock.uptimeMillis();
        
        mHandler.removeCallbacks(mUpdateTimeTask);
	}

	private Runnable mUpdateTimeTask = new Runnable() 
	{
	   public void run() 
	   {
			   long start = mStartTime;
	           long uptime = SystemClock.uptimeMillis();
	           // Elapsed time is always computed from mStartTime, so rebasing that field is enough
	           // to move the display.
	           long millis = uptime - start;
	           
	           // Example: start 10000 and uptime 13450 give 3450 ms, shown as 0:03, and the next
	           // update is posted for uptime 14000, the next whole second after start.
	           int seconds = (int) (millis/1000);
	           int minutes = seconds / 60;
	           seconds = seconds % 60;
	           
	           if (seconds < 10)
	           {
	        	   timertextview.setText("" + minutes + ":0" + seconds);
	           }
	           else
	           {
	        	   timertextview.setText("" + minutes + ":" + seconds);
	           }
	           
	           // schedule the next update at the next full second
	           mHandler.postAtTime(this, start + (((minutes * 60) + seconds + 1) * 1000));
	   }
	};

	/**
	 * Runs every 300 ms once posted and keeps running until removeCallbacks stops it. It writes
	 * only the secondary progress, so it never fires onProgressChanged.
	 */
	private Runnable progressthread = new Runnable()
	{
			@Override
			public void run() 
			{
	    			try 
	    			{
	    				if (mp != null)
	    				{
	    					if (mp.isPlaying())
	    					{
	    						// Example: position 30000 of a 120000 ms file with max 100 gives
	    						// 25.
	    						double percentfromplayer = 1.0*mp.getCurrentPosition()/(1.0*mp.getDuration());
	    		        		  	seekstatus = (int)(seekbar.getMax()*percentfromplayer);
	    					}
	    				}
	    			}
	    			catch (Exception e)
	    			{
	    				e.printStackTrace();
	    			}

					// While the player is paused or missing, the last seekstatus is drawn again.
					seekbar.setSecondaryProgress(seekstatus);
	    			
	                	mHandler.postDelayed(this, 300);
			}
	}; // end of private Runnable progress
	
	/**
	 * Returns true as soon as one suffix matches; an empty path matches none.
	 */
	private boolean isSupportedFormat(String pathtofile) 
	{
		for(String i : supportedFormats)
		{
			if(pathtofile.endsWith(i))
			{	
				return true;
			}
		}
		return false;
	}
	
	// Reference to the connection from outside, e.g. activity
	private ServiceConnection remoteRecordServiceVerbindung = new ServiceConnection() 
	{
		// Picks the screen mode from the service and the player. A paused player is detected as
		// not playing with a position above 0.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
			mRemoteRecordService = RemoteRecordInterface.Stub.asInterface(service);
			
			connected = true;
			
			try 
			{
				// check if a recording or playback is going on right now
				boolean playing = false;
				boolean paused = false;
                boolean recording = mRemoteRecordService.isRecording();

                if (mp != null)
                {
                	try 
                	{
						playing = mp.isPlaying();
						
						if (!playing)
						{
							// check if there is something playing but paused
                			if (mp.getCurrentPosition() > 0)
                			{
                				paused = true;
                			}
						}
					} 
                	catch (Exception e) 
                	{
						e.printStackTrace();
					}
                }
                
				boolean recordpaused = mRemoteRecordService.isPaused();
				
                // The checks run in a fixed order: running recording, paused recording, playing,
                // paused playback, then idle. A recording therefore wins over any player state.
                if (recording && !recordpaused)
                {
                	updateInterfaceRecordMode();
                	
    				TextView info = (TextView)findViewById(R.id.info);
    				info.setText(getString(R.string.inforecording));
                }
                else if (recording && recordpaused)
                {
                	// Record resumes at the seek bar, so a screen that did not pause it starts at the end.
                	if (uimode != ui_pausemode)
                	{
                		seekbarSetToEnd();
                	}
                	updateInterfacePauseMode(false);
                	
    				TextView info = (TextView)findViewById(R.id.info);
    				info.setText(getString(R.string.infopaused));
                }
                else if (playing)
                {
                	updateInterfacePlayMode();
                	
    				TextView info = (TextView)findViewById(R.id.info);
    				info.setText(getString(R.string.infoplaying));
                }
                else if (paused)
                {
                	updateInterfacePauseMode(false);
                	
    				TextView info = (TextView)findViewById(R.id.info);
    				info.setText(getString(R.string.infopaused));
                }
                else if (!playing && !recording && !paused && !recordpaused)
                {
    				updateInterfaceIdleMode();
    				
    				TextView info = (TextView)findViewById(R.id.info);
    				info.setText(getString(R.string.inforeadytorecord));
                }
			} 
			catch (RemoteException e) 
			{
				e.printStackTrace();
			}
		}
		
		// Only the record button is disabled here; other buttons keep their state.
		@Override
		public void onServiceDisconnected(ComponentName className) 
		{
			// This is called when the connection with the service has been
			// unexpectedly disconnected
			mRemoteRecordService = null;
			connected = false;
			
			record.setEnabled(false);
		}
	};

    /**
     * The camera focus key toggles pause on a running recording, and the volume keys move the seek
     * bar. Each applies only when its preference is enabled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	Log.d("keyEvent", "keyCode: "+keyCode+", KeyEvent: "+event);

    	if (camerakeyoverwrite)
    	{
    		// bildtaste
        	if (keyCode == KeyEvent.KEYCODE_FOCUS && event.getRepeatCount() == 0)
       	    {
        		// Only the first press of the focus key counts, because held-key repeats have a
        		// nonzero count.
        		boolean pausedRecording = false;
        		boolean recording = false;
            	if (mRemoteRecordService != null) {
            		try 
            		{
                        recording = mRemoteRecordService.isRecording();
                    	if (recording) {
                            pausedRecording = mRemoteRecordService.isPaused();
                    	}
                    } catch (RemoteException e) 
                    {
						e.printStackTrace();
					}
            	}
            	
        		// Resuming works like the record button in pause mode: seek the service to the
        		// bar's fraction, then resume.
        		if (recording && pausedRecording)
            	{
            		Log.d("Launcher:", "UI: going to resume the recording");
					boolean hasbeenresumed = false;
					
	        		if (mRemoteRecordService != null)
	        		{
	        			try 
	        			{
	        				// seek to current seekbar position, then continue recording
							mRemoteRecordService.seekTo((1.0*seekbar.getProgress()/(seekbar.getMax())));
							
							Log.d("resume recording", "we seeked to "+(1.0*seekbar.getProgress()/seekbar.getMax())+"!");
							
							hasbeenresumed = mRemoteRecordService.resumeRecording();
						} 
	        			catch (RemoteException e) 
	        			{
							e.printStackTrace();
						}
            			
	        			
						if (hasbeenresumed)
						{
	    					Log.d("Launcher:", "UI: resuming recording now");
	    					updateInterfaceRecordMode();
	    					return true;
						}
	        		}
            	}
            	else if (recording && !pausedRecording)
            	{
            		// Same pausing as the pause button. Any exception is swallowed and the key
            		// goes on to the default handling.
            		try 
            		{
						// Same return convention as the pause button: "-1;-1" means not paused,
						// anything else is the fraction used for the seekbar.
						double pausedFraction = Double.parseDouble(mRemoteRecordService.pauseRecording().split(";")[0]);
            			if (pausedFraction != -1)
						{
            				updateInterfacePauseMode(false);
    	        			MediaPlayer tmpplayer = MediaPlayer.create(getApplicationContext(), Uri.fromFile(new File(mRemoteRecordService.getFilePath())));
    						globaldurationmillis = tmpplayer.getDuration();
    						tmpplayer.release();
    						seekbar.setProgress((int)(pausedFraction*seekbar.getMax()));
    						return true;
						}
					} 
            		catch (Exception e) 
            		{
					}
            	}
    			// When nothing was toggled, the focus key gets the default handling and the volume
    			// checks are skipped.
    			return super.onKeyDown(keyCode, event);
       	    }
    	}

    	if (volumekeysoverwrite)
    	{
	    	if (keyCode==KeyEvent.KEYCODE_VOLUME_DOWN)
	    	{
	    		// seek forward, faster while the key is held
	    		if (seekbar.isEnabled())
	    		{
	    			// The step grows while the key is held: repeat count 0 gives 1, 1 gives 6, 2
	    			// gives 11. The new progress is capped at max and seeks the player through
	    			// onProgressChanged.
	    			int newprogress = seekbar.getProgress()+((event.getRepeatCount() * 10 + 2)/2);
	    			
	    			if (newprogress > seekbar.getMax())
	    			{
	    				seekbar.setProgress(seekbar.getMax());
	    			}
	    			else
	    			{
	    				seekbar.setProgress(newprogress);
	    			}
	    		}
	    		
	    		return true;
	    	}
	    	
	    	
	    	if (keyCode==KeyEvent.KEYCODE_VOLUME_UP)
	    	{
	    		// seek backward, faster while the key is held
	    		if (seekbar.isEnabled())
	    		{
	    			// Steps back by the same amounts as volume down, clamping at 0.
	    			int newprogress = seekbar.getProgress()-((event.getRepeatCount() * 10 + 2)/2);
	    			
	    			if (newprogress > seekbar.getMax())
	    			{
	    				seekbar.setProgress(seekbar.getMax());
	    			}
	    			else if (newprogress < 0)
	    			{
	    				// Already at 0, progress is set to 1 so onProgressChanged still fires and
	    				// the player seeks near the start.
	    				if (seekbar.getProgress() == 0)
	    				{
	    					seekbar.setProgress(1); // force a progress change when already at the start
	    				}
	    				else
	    				{
	    					seekbar.setProgress(0);
	    				}
	    			}
	    			else
	    			{
	    				seekbar.setProgress(newprogress);
	    				
	    			}
	    		}
	    		return true;
	    	}
    	}
		return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Key-up events for the volume keys are consumed too, so the system volume does not change
     * while the keys are remapped.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) 
    {
    	if (volumekeysoverwrite)
    	{
	    	
	    	if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
	    	{
	    		return true;
	    	}
	    	
	    	if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
	    	{
	    		return true;
	    	}
    	}
    
		return super.onKeyUp(keyCode, event);
    }
	/**
	 * The Recording of the file at path, or null when it can't be read. Name, date and size come
	 * from the file; length and quality from the WAV header, or from the media's duration for a
	 * compressed file.
	 */
	public static Recording getRecording(Context context, String path)
	{
		// Directories and missing paths give null.
		File file = new File(path);
		if (!file.isFile())
		{
			return null;
		}

		long lengthmillis;
		long qualityvalue;
		String quality;
		try
		{
			if (path.toLowerCase().endsWith(".wav"))
			{
				// Reading the first 44 bytes throws for a shorter file, and the catch below turns
				// that into null.
				byte[] header = new byte[44];
				RandomAccessFile ramfile = new RandomAccessFile(file, "r");
				try
				{
					ramfile.readFully(header);
				}
				finally
				{
					ramfile.close();
				}
				ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
				int byterate = fields.getInt(28);
				// Only files whose header begins with RIFF, names WAVE, and gives a positive byte
				// rate count. The check on the byte rate also keeps the division below from
				// dividing by zero.
				if (!new String(header, 0, 4).equals("RIFF") || !new String(header, 8, 4).equals("WAVE") || byterate <= 0)
				{
					return null;
				}
				// The header fields are little-endian at fixed WAV offsets: sample rate at 24,
				// channels at 22, bits per sample at 34. A 16000 Hz 16-bit mono file shows "16000
				// Hz, 16 bit".
				qualityvalue = fields.getInt(24);
				quality = qualityvalue + " Hz, " + fields.getShort(34) + " bit" + (fields.getShort(22) == 2 ? ", stereo" : "");
				// Length comes from the data after the header: 320044 bytes at 32000 bytes per
				// second give 10000 ms.
				lengthmillis = (file.length() - 44) * 1000 / byterate;
			}
			else
			{
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try
				{
					retriever.setDataSource(path);
					// A file without a readable duration makes parseLong throw, and the catch
					// turns it into null. The retriever is released either way.
					lengthmillis = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
				}
				finally
				{
					retriever.release();
				}
				qualityvalue = 0;
				// For compressed files the quality text is the upper-cased suffix, e.g. "3GP",
				// with 0 as its sort value.
				quality = path.substring(path.lastIndexOf('.') + 1).toUpperCase();
			}
		}
		catch (Exception e)
		{
			return null;
		}

		// Each display string is paired with a raw value: date with lastModified, length as m:ss
		// with ms, and size as short text with bytes. For example, 10000 ms shows as 0:10.
		Date date = new Date(file.lastModified());
		long seconds = lengthmillis / 1000;
		return new Recording(file.getName(),
				DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date), file.lastModified(),
				String.format("%d:%02d", seconds / 60, seconds % 60), lengthmillis,
				quality, qualityvalue,
				Formatter.formatShortFileSize(context, file.length()), file.length(),
				file.getAbsolutePath());
	}
}//end of class
