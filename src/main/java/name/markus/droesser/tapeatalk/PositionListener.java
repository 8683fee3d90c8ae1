/*
 * Drains the recorder's AudioRecord on each periodic position callback and appends the PCM bytes
 * to the open WAV file. It keeps no state of its own and reads and writes the Recorder's fields
 * directly. Recorder registers it with a notification period of periodFrames, so each callback
 * reads one readBuffer's worth. On a write failure it tears the recording down itself: it stops
 * and releases the AudioRecord, closes the file, clears the recording flag and cancels a
 * notification.
 */
package name.markus.droesser.tapeatalk;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioRecord;

import java.io.IOException;

class PositionListener implements AudioRecord.OnRecordPositionUpdateListener {

        final Recorder recorder;

        PositionListener(Recorder recorder)
        {
            this.recorder=recorder;
        }

        @Override
        public void onMarkerReached(AudioRecord audioRecord) {

        }

        @Override
        synchronized public void onPeriodicNotification(AudioRecord audioRecord) {
            int read=0;
            // Covers callbacks that arrive after stopRecording or the error path below has nulled
            // the AudioRecord; read then stays 0 and nothing is written.
            if (recorder.audioRecord!=null)
            {
                read = recorder.audioRecord.read(recorder.readBuffer, 0, recorder.readBuffer.length);
                // Restarts getAmplitude's walk at the start of the freshly filled readBuffer.
                recorder.meterOffset=0;
            }
            if(read > 0) {
                try
                {
                    // while paused the buffer is still drained, but nothing is written
                    if(recorder.paused == false) {
                        recorder.wavFile.write(recorder.readBuffer, 0, read);
                    }
                }
                catch(IOException ex)
                {
                    ex.printStackTrace();
                    try {
                        if (recorder.audioRecord!=null)
                        {
                            recorder.audioRecord.stop();
                        }
                        recorder.wavFile.close();
                    }
                    catch (Exception ex2)
                    {
                        ex2.printStackTrace();
                    }
                    recorder.recording=false;
                    NotificationManager notificationManager=(NotificationManager)recorder.owner.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(101010);
                    if (recorder.audioRecord!=null)
                    {
                        recorder.audioRecord.release();
                    }
                    recorder.audioRecord=null;
                }
            }
        }
    }
