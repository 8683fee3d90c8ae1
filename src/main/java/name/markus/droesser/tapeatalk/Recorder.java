/*
 * Implements the remote recording interface behind RemoteRecordService, producing either a PCM WAV
 * file through AudioRecord or an AAC file in an MPEG-4 container through MediaRecorder. For WAV,
 * startRecording picks a unique file name, writes a 44-byte header with zero sizes and reads the
 * first buffer itself; PositionListener then appends every later buffer on its period callbacks.
 * pauseRecording only sets a flag that the listener checks and patches the header sizes, seekTo
 * may then move the write position, and resumeRecording clears the flag. stopRecording writes the
 * final sizes, rereads and repairs each header field, and starts and binds the upload service when
 * enabled. Most results come back as strings: a path on success, or "-1", "-2" or "-3" on failure.
 */
package name.markus.droesser.tapeatalk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.RemoteException;
import android.util.Log;

import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;

import logging.DebugLog;
import name.markus.droesser.tapeatalkpro.R;

class Recorder extends RemoteRecordInterface.Stub
{

    /**
     * Service that owns this binder; supplies context, preferences, notification updates and the
     * upload service connection.
     */
    final RemoteRecordService owner;

    MediaRecorder mediaRecorder=null;
    AudioRecord audioRecord=null;

    /**
     * True from a successful start until stopRecording or a write failure in PositionListener;
     * while true, startRecording and resumeFromFile refuse to begin.
     */
    boolean recording=false;
    /**
     * Held open for the whole WAV recording; PositionListener writes at its current file pointer,
     * which resumeFromFile and seekTo position.
     */
    RandomAccessFile wavFile=null;
    /**
     * Target of the current or last recording; createRecordFile and resumeFromFile set it, and
     * stopRecording returns its path.
     */
    File currentFile;
    /**
     * readBuffer holds one notification period of PCM and is shared with PositionListener and
     * getAmplitude; both buffers are sized periodFrames frames.
     */
    byte[] readBuffer,writeBuffer;
    int bufferSize=0;
    /**
     * Target period length in milliseconds: at 16000 Hz it gives 16000*100/1000 = 1600 frames per
     * callback.
     */
    int bufferMillis=100;
    /**
     * Recomputed from sampleRate before any AudioRecord is built, so this initial value is not
     * used as a frame count.
     */
    int periodFrames=bufferMillis;
    /**
     * Format defaults; startRecording and resumeFromFile overwrite them, and stopRecording and
     * getAmplitude read them.
     */
    short bitsPerSample=16;
    int channels=1,channelConfig=0;
    int sampleRate=16000;
    /**
     * Selects the AudioRecord path (true) or the MediaRecorder path in stop, pause, resume and
     * getAmplitude.
     */
    boolean isWav=false;

    /**
     * When true, resumeFromFile refuses to start.
     */
    boolean locked=false;
    /**
     * While true the AudioRecord keeps running and PositionListener drains it without writing.
     */
    boolean paused=false;

    /**
     * Byte position in readBuffer that getAmplitude has reached; PositionListener resets it to
     * zero after each refill.
     */
    int meterOffset=0;

    Recorder(RemoteRecordService context)
    {

        super();

        this.owner=context;
    }
    /**
     * A read-only mount reports a different state and gives false.
     */
    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }


    /**
     * Builds the target File under the recording path and stores it in currentFile as well. The
     * folder is created when missing, and null is returned when it still does not exist
     * afterwards. Name clashes are resolved by appending a counter starting at 2; a trailing
     * numeric "_n" part is dropped first, so "Talk_5" existing leads to "Talk_2", while "My_Talk"
     * leads to "My_Talk_2".
     */
    private File createRecordFile(String recordname, boolean isWav)
    {
        String extension=null;
        int counter=2;
        String split[];
        String leftpart;

        extension=isWav?".wav":".aac";

        String recordingPath=RemoteRecordService.getRecordingPath(owner.getApplicationContext());
        currentFile=new File(recordingPath+recordname+extension);



        File folder = new File(recordingPath);
        Log.d("Recordings Folder", folder.getAbsolutePath());
        if (!folder.exists()) {
            if (folder.mkdirs())
                Log.d("createFileRef", "Folder created");
            else {
                if( folder.exists() )
                {
                    Log.d("createFileRef", "Folder exists, therefore not created.");
                }
                else
                {
                    Log.d("createFileRef", "Folder does not exist, not created - Error.");
                }
            }
        }
        else
            Log.d("createFileRef", "Folder exists, therefore not created.");

        // startRecording turns this null into "-2".
        if (!folder.exists()) return null;

        // Each pass rebuilds the name from the previous attempt, e.g. "Talk" -> "Talk_2" ->
        // "Talk_3", because the numeric suffix added last time is stripped before the next counter
        // is appended.
        while (currentFile.exists())
        {
            if (recordname.contains("_"))
            {
                //split parts for special case, in which last part is a number. In this case it must be incremented instead of appending a _1, _2, ...
                split=recordname.split("_");
                leftpart="";
                for (int i=0; i<split.length; i++)
                {
                    if (i==split.length-1)
                    {
                        try
                        {
                            // Only tests whether the last part parses as an integer; the value is
                            // discarded, and on success that part is left out of leftpart.
                            Integer.valueOf(split[i]);
                            break; //don't need to append
                        }
                        catch (Exception ex)
                        {
                            if (i==0)
                            {
                                leftpart=split[i];
                            }
                            else
                            {
                                leftpart=leftpart+"_"+split[i];
                            }
                        }
                    }
                    else
                    {
                        if (i==0)
                        {
                            leftpart=split[i];
                        }
                        else
                        {
                            leftpart=leftpart+"_"+split[i];
                        }
                    }
                }
                // Without this, each retry would keep the old suffix and build "Talk_2_3" instead
                // of "Talk_3".
                recordname=leftpart;
            }

            recordname=recordname+"_"+counter;
            currentFile=new File(RemoteRecordService.getRecordingPath(owner.getBaseContext())+recordname+extension);
            counter++;
        }

        return currentFile;
    }

    /**
     * Chooses the base file name: an enabled, non-empty custom pattern wins over the date-time
     * form, which wins over the localized default string. In the custom pattern the tokens *hh*,
     * *mm*, *ss*, *YY*, *MM* and *DD* become two-digit fields, e.g. "Memo_*hh**mm*" at 9:07 gives
     * "Memo_0907".
     */
    private String buildRecordName()
    {
        String result=owner.getString(R.string.recordname_default);
        Calendar cal=Calendar.getInstance();
        String D=String.format("%02d",cal.get(Calendar.DAY_OF_MONTH));
        // Calendar.MONTH is zero-based, hence +1.
        String M=String.format("%02d",cal.get(Calendar.MONTH)+1);
        // Year minus 2000, padded to at least two digits; used only by the *YY* token.
        String Y=String.format("%02d",cal.get(Calendar.YEAR)-2000);
        String YYYY=String.format("%04d",cal.get(Calendar.YEAR));
        String h=String.format("%02d",cal.get(Calendar.HOUR_OF_DAY));
        String m=String.format("%02d",cal.get(Calendar.MINUTE));
        String s=String.format("%02d",cal.get(Calendar.SECOND));

        SharedPreferences prefs=owner.getSharedPreferences("_prefs",Context.MODE_MULTI_PROCESS);
        if (prefs.getBoolean("enablecustomfilename",false))
        {
            String customfilename=prefs.getString("customfilename","");

            // An empty pattern keeps the localized default name.
            if (customfilename!=null && !customfilename.equals(""))
            {
                result=customfilename.replace("*hh*",h).replace("*mm*",m).replace("*ss*",s).replace("*YY*",Y).replace("*MM*",M).replace("*DD*",D);
            }
        }
        else if (prefs.getBoolean("enablefilename_datetime",false))
        {
            // Rec_ followed by the four-digit year, month and day, an underscore, then hour,
            // minute and second.
            result="Rec_"+YYYY+M+D+"_"+h+m+s;
        }

        return result;
    }


    /**
     * Returns {channelCount, channelMask}. Above API level 4 the CHANNEL_IN_* masks are used, with
     * CHANNEL_IN_LEFT for mono requests that are not WAV; at level 4 and below the older
     * CHANNEL_CONFIGURATION_* masks are kept.
     */
    private int[] chooseRecordingConfig(boolean stereo, boolean isWav)
    {
        int channels=stereo?2:1;
        int channelConfig=stereo?AudioFormat.CHANNEL_CONFIGURATION_STEREO:AudioFormat.CHANNEL_CONFIGURATION_MONO;

        // Build.VERSION.SDK is the API level as a string, so it is parsed before the comparison.
        int sdkVersion=Integer.parseInt(Build.VERSION.SDK);
        if(sdkVersion > 4) {
            channelConfig = stereo?AudioFormat.CHANNEL_IN_STEREO:(isWav?AudioFormat.CHANNEL_IN_MONO:AudioFormat.CHANNEL_IN_LEFT);
        }
        else if (sdkVersion <= 4) {
            channelConfig = stereo?AudioFormat.CHANNEL_CONFIGURATION_STEREO:AudioFormat.CHANNEL_CONFIGURATION_MONO;
        }

        return new int[]{channels,channelConfig};

    }

    @Override
    public boolean isPaused() throws RemoteException
    {
        return paused;
    }

    /**
     * Only clears references; the AudioRecord, MediaRecorder and file are not stopped, released or
     * closed here.
     */
    @Override
    public void release() throws RemoteException{

        this.mediaRecorder = null;
        this.audioRecord=null;
        this.currentFile  = null;
        this.wavFile=null;
        this.readBuffer = null;
        this.positionListener = null;

    }

    /**
     * Returns null whenever wavFile or currentFile is null. stopRecording closes wavFile without
     * nulling it, so after a WAV stop the last path is still returned.
     */
    @Override
    public String getFilePath() throws RemoteException
    {
        if (wavFile==null)
        {
            return null;
        }

        if (currentFile==null)
        {
            return null;
        }

        return currentFile.getAbsolutePath();
    }


    @Override
    public boolean isRecording() throws RemoteException
    {

        return recording;
    }

    /**
     * Stops whichever engine is active and returns the recording's path, or null when no engine
     * was active; in every case the flags are cleared and the notification falls back to the
     * running state.
     */
    @Override
    public synchronized String stopRecording() throws RemoteException
    {
        String result=null;

        if (isWav)
        {
            if (audioRecord != null)
            {
                // Detached before stopping so that no period callback appends bytes after the
                // sizes are taken from the file length.
                audioRecord.setRecordPositionUpdateListener(null);
                audioRecord.stop();
                try {
                    // len includes the 44-byte header: a 1644-byte file gives ChunkSize 36 + 1644
                    // - 44 = 1600 + 36 = 1636 and Subchunk2Size 1600.
                    int len = (int) wavFile.length();
                    wavFile.seek(4); // Write size to RIFF header
                    // Integer.reverseBytes turns RandomAccessFile's big-endian writeInt into the
                    // little-endian order WAV uses.
                    wavFile.writeInt(Integer.reverseBytes(36 + len - 44));

                    wavFile.seek(40); // Write size to Subchunk2Size field
                    wavFile.writeInt(Integer.reverseBytes(len - 44));

                    // Verify every header field and rewrite it up to five times if it does not read back correctly
                    {
                        {
                            // Field offsets in the 44-byte header: 0 "RIFF", 4 ChunkSize, 8
                            // "WAVE", 12 "fmt ", 16 fmt size 16, 20 format 1, 22 channels, 24
                            // sample rate, 28 byte rate, 32 block align, 34 bits per sample, 36
                            // "data", 40 data size.
                            wavFile.seek(0);
                            byte[] buffer = {wavFile.readByte(), wavFile.readByte(), wavFile.readByte(), wavFile.readByte()};
                            // The header tags are plain ASCII, so decoding the four bytes as a
                            // String compares them byte for byte.
                            String test = new String(buffer);
                            //Check, whether "RIFF" is already present
                            int count = 0;
                            while (((test.compareTo("RIFF") != 0) && (count < 5))) {
                                wavFile.seek(0);
                                wavFile.writeBytes("RIFF");
                                wavFile.seek(0);
                                buffer = new byte[]{wavFile.readByte(), wavFile.readByte(), wavFile.readByte(), wavFile.readByte()};
                                test = new String(buffer);
                                count++;
                            }
                        }
                        {
                        wavFile.seek(4);
                        int value = Integer.reverseBytes(wavFile.readInt());
                        int count = 0;
                        wavFile.seek(4);
                        // len - 8 equals the 36 + len - 44 written above, so a correct first write
                        // leaves this loop at once.
                        while (((value != (len - 8)) && (count < 5))) {
                            wavFile.seek(4);
                            wavFile.writeInt(Integer.reverseBytes(len - 8));
                            wavFile.seek(4);
                            value = Integer.reverseBytes(wavFile.readInt());

                            count++;
                        }
                        }

                        {
                            wavFile.seek(8);
                            byte[] buffer = {wavFile.readByte(), wavFile.readByte(), wavFile.readByte(), wavFile.readByte()};
                            String test = new String(buffer);
                            //Check, whether "WAVE" is already present
                            int count = 0;
                            while (((test.compareTo("WAVE") != 0) && (count < 5))) {
                                wavFile.seek(8);
                                wavFile.writeBytes("WAVE");
                                wavFile.seek(8);
                                buffer = new byte[]{wavFile.readByte(), wavFile.readByte(), wavFile.readByte(), wavFile.readByte()};
                                test = new String(buffer);
                                count++;
                            }
                        }

                        {
                            wavFile.seek(12);
                            byte[] buffer = {wavFile.readByte(), wavFile.readByte(), wavFile.readByte(), wavFile.readByte()};
                            String test = new String(buffer);
                            //Check, whether "fmt " is already present
                            int count = 0;
                            while (((test.compareTo("fmt ") != 0) && (count < 5))) {
                                wavFile.seek(12);
                                wavFile.writeBytes("fmt ");
                                wavFile.seek(12);
                                buffer = new byte[]{wavFile.readByte(), wavFile.readByte(), wavFile.readByte(), wavFile.readByte()};
                                test = new String(buffer);
                                count++;
                            }
                        }

                        {
                            wavFile.seek(16);
                            int value = Integer.reverseBytes(wavFile.readInt());
                            int count = 0;
                            wavFile.seek(16);
                            while (((value != 16) && (count < 5))) {
                                wavFile.seek(16);
                                wavFile.writeInt(Integer.reverseBytes(16));
                                wavFile.seek(16);
                                value = Integer.reverseBytes(wavFile.readInt());

                                count++;
                            }
                        }

                        {
                            wavFile.seek(20);
                            short value = Short.reverseBytes(wavFile.readShort());
                            int count = 0;
                            wavFile.seek(20);
                            while (((value != 1) && (count < 5))) {
                                wavFile.seek(20);
                                wavFile.writeShort(Short.reverseBytes((short) 1));
                                wavFile.seek(20);
                                value = Short.reverseBytes(wavFile.readShort());

                                count++;
                            }
                        }

                        {
                            wavFile.seek(22);
                            short value = Short.reverseBytes(wavFile.readShort());
                            int count = 0;
                            wavFile.seek(22);
                            while (((value != channels) && (count < 5))) {
                                wavFile.seek(22);
                                wavFile.writeShort(Short.reverseBytes((short) channels));
                                wavFile.seek(22);
                                value = Short.reverseBytes(wavFile.readShort());

                                count++;
                            }
                        }

                        {
                            wavFile.seek(24);
                            int value = Integer.reverseBytes(wavFile.readInt());
                            int count = 0;
                            wavFile.seek(24);
                            while (((value != sampleRate) && (count < 5))) {
                                wavFile.seek(24);
                                wavFile.writeInt(Integer.reverseBytes(sampleRate));
                                wavFile.seek(24);
                                value = Integer.reverseBytes(wavFile.readInt());

                                count++;
                            }
                        }

                        {
                            // (bitsPerSample + 7) / 8 rounds up to whole bytes: 16-bit mono at
                            // 16000 Hz gives 16000 * 1 * 2 = 32000 bytes per second.
                            int byteRate = sampleRate * channels * ((bitsPerSample + 7) / 8);

                            wavFile.seek(28);
                            int value = Integer.reverseBytes(wavFile.readInt());
                            int count = 0;
                            wavFile.seek(28);
                            while (((value != byteRate) && (count < 5))) {
                                wavFile.seek(28);
                                wavFile.writeInt(Integer.reverseBytes(byteRate));
                                wavFile.seek(28);
                                value = Integer.reverseBytes(wavFile.readInt());

                                count++;
                            }
                        }

                        {
                            // Bytes per frame across all channels: 16-bit stereo gives 2 * 2 = 4.
                            short blockAlign = (short) (channels * ((bitsPerSample + 7) / 8));

                            wavFile.seek(32);
                            short value = Short.reverseBytes(wavFile.readShort());
                            int count = 0;
                            wavFile.seek(32);
                            while (((value != blockAlign) && (count < 5))) {
                                wavFile.seek(32);
                                wavFile.writeShort(Short.reverseBytes(blockAlign));
                                wavFile.seek(32);
                                value = Short.reverseBytes(wavFile.readShort());

                                count++;
                            }
                        }

                        {
                            wavFile.seek(34);
                            short value = Short.reverseBytes(wavFile.readShort());
                            int count = 0;
                            wavFile.seek(34);
                            while (((value != bitsPerSample) && (count < 5))) {
                                wavFile.seek(34);
                                wavFile.writeShort(Short.reverseBytes(bitsPerSample));
                                wavFile.seek(34);
                                value = Short.reverseBytes(wavFile.readShort());

                                count++;
                            }
                        }

                        {
                            wavFile.seek(36);
                            byte[] buffer = {wavFile.readByte(), wavFile.readByte(), wavFile.readByte(), wavFile.readByte()};
                            String test = new String(buffer);
                            //Check, whether "data" is already present
                            int count = 0;
                            while (((test.compareTo("data") != 0) && (count < 5))) {
                                wavFile.seek(36);
                                wavFile.writeBytes("data");
                                wavFile.seek(36);
                                buffer = new byte[]{wavFile.readByte(), wavFile.readByte(), wavFile.readByte(), wavFile.readByte()};
                                test = new String(buffer);
                                count++;
                            }
                        }

                        {
                            wavFile.seek(40);
                            int value = Integer.reverseBytes(wavFile.readInt());
                            int count = 0;
                            wavFile.seek(40);
                            while (((value != (len - 44)) && (count < 5))) {
                                wavFile.seek(40);
                                wavFile.writeInt(Integer.reverseBytes(len - 44));
                                wavFile.seek(40);
                                value = Integer.reverseBytes(wavFile.readInt());

                                count++;
                            }
                        }
                    }


                    wavFile.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    try {
                        wavFile.close();
                    } catch (IOException e) {
                    }
                }
                recording = false;
                paused=false;
                // Switches back to the idle "running" notification instead of removing it, so the
                // service stays in the foreground.
                owner.updateNotification(owner.statusRunning);

                if (audioRecord != null) {
                    audioRecord.release();
                    audioRecord = null;
                }

                result = currentFile.getAbsolutePath();
            }
            else
            {
                // No AudioRecord was active: only the flags are reset, and null is returned.
                owner.updateNotification(owner.statusRunning);

                recording=false;
                paused=false;
            }
        }
        else
        {
            if (mediaRecorder != null)
            {
                // MediaRecorder.stop throws a RuntimeException when no valid audio was captured,
                // and that exception leaves this method.
                mediaRecorder.stop();
                mediaRecorder.release();
                mediaRecorder = null;

                recording = false;
                paused=false;
                owner.updateNotification(owner.statusRunning);

                result = currentFile.getAbsolutePath();
            }
            else
            {
                owner.updateNotification(owner.statusRunning);

                recording=false;
                paused=false;
            }
        }

        // With uploads enabled every stop starts and binds the upload service; cloudConnection
        // then sets cloudService, which startRecording uses to unbind it before the next
        // recording.
        if (owner.cloudEnabled)
        {
            owner.cloudIntent = new Intent(CloudUploadInterface.class.getName());
            owner.cloudIntent.putExtra("name.markus.droesser.tapeatalk.operation","servicestart");
            owner.cloudIntent.setClass(owner.getApplicationContext(), CloudUploadService.class);
            owner.startService(owner.cloudIntent);

            owner.bindService(owner.cloudIntent, owner.cloudConnection, Context.BIND_AUTO_CREATE);
        }

        return result;
    }

    @Override
    public String[] getFileList() throws RemoteException
    {
        // Always null.
        return null;
    }

    /**
     * Reopens an existing WAV file and records into it again, either after its end (append) or
     * overwriting from playFraction of the data. The format comes from the file's own header, and
     * only 8- and 16-bit PCM is accepted. Returns filename on success, "-3" without microphone
     * permission, and null for a non-.wav name, a running recording, locked, a bad header or any
     * engine failure.
     */
    @Override
    public String resumeFromFile(String filename,  double playFraction, boolean append ) throws RemoteException
    {
        String result=null;
        long fileOffset;
        int encoding=-1;


        // Replaced even when the call is refused below.
        currentFile=new File(filename);

        if (!recording && !locked)
        {
            if (filename.endsWith(".wav"))
            {
                isWav = true;

                try {
                    wavFile=new RandomAccessFile(filename,"rw");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return result;
                }

                try {
                    // ChunkID, ChunkSize, Format and Subchunk1ID are skipped
                    wavFile.readInt();
                    wavFile.readInt();
                    wavFile.readInt();
                    wavFile.readInt();
                }

                catch (Exception ex)
                {

                    ex.printStackTrace();
                    try {
                        wavFile.close();
                    } catch (Exception closee) {
                    }
                    return result;
                }

                // The short and int skip the fmt chunk size and the format field so that channels
                // is read at offset 22; after Subchunk2Size the pointer stands at byte 44.
                try {
                    wavFile.readShort();
                    wavFile.readInt();
                    channels = Short.reverseBytes(wavFile.readShort()); // Channels
                    sampleRate = Integer.reverseBytes(wavFile.readInt()); // Sample rate
                    wavFile.readInt(); // Byte rate
                    wavFile.readShort(); // BlockAlign
                    bitsPerSample = Short.reverseBytes(wavFile.readShort()); // Bitsize

                    wavFile.readInt(); // Subchunk2ID
                    wavFile.readInt(); // Subchunk2Size
                }
                catch (IOException e) {
                    e.printStackTrace();
                    try {
                        wavFile.close();
                    } catch (Exception closee) {
                    }
                    return result;
                }



                // Any other bit depth leaves encoding at -1 and the call returns null below.
                if (bitsPerSample == 16) {
                    encoding=AudioFormat.ENCODING_PCM_16BIT;
                }
                else if (bitsPerSample == 8)
                {
                    encoding=AudioFormat.ENCODING_PCM_8BIT;
                }

                if (encoding==-1) {
                    try {
                        wavFile.close();
                    } catch (Exception closee) {
                    }
                    return result;
                }

                boolean stereo;
                stereo=channels==2;
                // channels already holds the header value, so only the mask is taken from the
                // result.
                int[] channelConfiguration=chooseRecordingConfig(stereo,true);

                channelConfig=channelConfiguration[1];
                // 100 ms of frames: 16000 Hz gives 1600 frames, and 1600 * 16 * 1 / 8 = 3200 bytes
                // for 16-bit mono. When AudioRecord's minimum is larger, that minimum is used and
                // periodFrames is recomputed from it.
                periodFrames=sampleRate * bufferMillis / 1000;
                bufferSize=periodFrames * bitsPerSample  * channels / 8;
                if (bufferSize < AudioRecord.getMinBufferSize(sampleRate, channelConfig, encoding)) { // Check to make sure buffer size is not smaller than the smallest allowed one
                    bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, encoding);
                    // Set frame period and timer interval accordingly
                    periodFrames = bufferSize / (bitsPerSample  * channels / 8);
                }
                // Exactly one notification period, so each listener callback reads at most one
                // period into it.
                readBuffer=new byte[periodFrames*bitsPerSample*channels/8];
                this.writeBuffer=new byte[periodFrames*bitsPerSample*channels/8];

                try {

                    if (ContextCompat.checkSelfPermission(owner.getApplicationContext(),
                            Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        wavFile.close();
                        return "-3";
                    }

                    audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, encoding, bufferSize);
                    if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                        audioRecord.release();
                        audioRecord = null;
                        try {
                            wavFile.close();
                        } catch (Exception closee) {
                        }
                        return null;
                    }
                    // skipBytes stops at end of file, so skipping the full length moves the
                    // pointer from byte 44 to the end.
                    if (append)
                    {
                        wavFile.skipBytes((int)wavFile.length());
                    }
                    else {

                        // position aligned to the sample size inside the data chunk
                        fileOffset = (int) (((wavFile.length() - 44) * 1.0 * playFraction * 2) / bitsPerSample) * bitsPerSample / 2 + 44;

                        // The offset rounds down to a multiple of bitsPerSample/2 bytes: 1000 data
                        // bytes at 0.333 and 16 bits give 333 * 2 / 16 = 41.6 -> 41, 41 * 16 / 2 =
                        // 328, plus 44 = 372.
                        wavFile.seek(fileOffset);
                    }
                } catch (Exception ex) {
                    try {
                        wavFile.close();
                    } catch (Exception closee) {
                    }
                    return null;
                }

                // The listener and its period are set before starting so that callbacks write from
                // the first period on.
                audioRecord.setRecordPositionUpdateListener(positionListener);
                audioRecord.setPositionNotificationPeriod(periodFrames);

                audioRecord.startRecording();


                recording = true;
                this.paused=false;
                //fill buffer
                int offset = audioRecord.read(readBuffer, 0, readBuffer.length);
                // A negative value is an AudioRecord error code; the recording is abandoned and
                // null is returned.
                if (offset < 0)
                {
                    recording = false;
                    audioRecord.release();
                    audioRecord = null;
                    try {
                        wavFile.close();
                    } catch (Exception closee) {
                    }
                    return result;
                }
                // Reads until the buffer is full; these bytes land at the position chosen above,
                // before periodic callbacks take over.
                while (offset < readBuffer.length) {
                    offset += audioRecord.read(readBuffer, offset, readBuffer.length - offset);
                }
                try {
                    // A failed first write is only logged, and the call still reports success.
                    wavFile.write(readBuffer);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                owner.updateNotification(owner.statusRecord);

                result = filename;
            }
        }

        return result;
    }

    /**
     * For WAV, sets the paused flag, writes the current sizes into the header so the file is
     * readable while paused, and returns "playFraction;durationMs". A compressed recording can't
     * pause and goes on unchanged. Failures return "-1;-1".
     */
    @Override
    public synchronized String pauseRecording() throws RemoteException
    {

        String result=null;
        if (isWav && audioRecord != null)
        {
            // The WAV engine exists but recording already ended, e.g. after a write failure in
            // PositionListener.
            if (!isRecording()) { return "-1;-1"; }

            try {

                paused=true;
                // Stays -1 if reading the length fails, which makes playFraction and the duration
                // negative or meaningless.
                long fileBytes=-1;
                // audioRecord keeps running while paused; the position listener just skips writing
                try
                {
                    long filePosition = wavFile.getFilePointer();
                    fileBytes=wavFile.length();
                    // The sizes are patched only for a non-empty file.
                    if (fileBytes>0)
                    {
                        //set the Subchunk2Size and Chunk Size of the file
                        wavFile.seek(4); // Write size to RIFF header
                        wavFile.writeInt(Integer.reverseBytes((int) (36 + fileBytes - 44)));
                        wavFile.seek(40); // Write size to Subchunk2 field
                        wavFile.writeInt(Integer.reverseBytes((int) (fileBytes - 44)));
                        // Restores the write pointer so that resuming continues where writing
                        // stopped.
                        wavFile.seek(filePosition);
                    }
                }
                catch(Exception ex)
                {
                    Log.e("pauseRecording","error ramfile write header info");
                }


                owner.updateNotification(owner.statusPause);

                double playFraction=-1;
                try
                {
                    // Fraction of the data already written: pointer 16044 in a 32044-byte file
                    // gives 16000 / 32000 = 0.5.
                    playFraction = ((1.0 * (wavFile.getFilePointer() - 44)) / ((1.0 * (fileBytes - 44))));
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                // The duration divides in long arithmetic before scaling and counts the header:
                // 32044 bytes of 16-bit mono at 16000 Hz give 32044 / 32000 = 1, so 1000 ms.
                int bytesPerFrame = channels * ((bitsPerSample + 7) / 8);

                // play fraction and duration in whole seconds, given in milliseconds
                result = "" + playFraction + ";" + fileBytes / (sampleRate * bytesPerFrame) * 1000L;
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
        }

        if(result == null) {
            result = "-1;-1";
        }

        return result;
    }



    /**
     * Moves the WAV write pointer only while paused, so the next resume overwrites from there; the
     * offset is aligned as in resumeFromFile. Returns false when not recording, not paused, with
     * no file, or on an I/O error.
     */
    @Override
    public boolean seekTo(double playFraction ) throws RemoteException
    {
        if (!isRecording())
            return false;
        if (!isPaused()) /// Careful: File writing stopped on pause
            return false;
        if(wavFile == null)
            return false;

        try {
            long dataPositionInBytes;
            dataPositionInBytes=(int)(((wavFile.length()-44)*1.0*playFraction*2)/bitsPerSample)*bitsPerSample/2 + 44; //The seek value should correspond to buffer content
            wavFile.seek(dataPositionInBytes);

        }
        catch(Exception ex2) {
            ex2.printStackTrace();
            return false;
        }


        return true;
    }

    /**
     * Starts a new recording unless one is running. Returns the absolute file path on success,
     * "-1" when already recording or the engine fails, "-2" when no file can be created or storage
     * is not mounted, and "-3" without microphone permission. A bound upload service is unbound
     * and stopped first, even when the start is then refused.
     */
    @Override
    public synchronized String startRecording(boolean isWav,int encoding, boolean stereo,int samplerate) throws RemoteException
    {

        if (owner.cloudService!=null)
        {
            DebugLog.log("CloudRail", "RecordStart");
            try {
                owner.unbindService(owner.cloudConnection);
                owner.stopService(owner.cloudIntent);
            } catch(Exception ex) {}
        }

        if(!recording) {

            // The folder is created here, before the storage state is checked.
            currentFile = createRecordFile(buildRecordName(),isWav);

            Log.d("File Ref",currentFile == null ? "NULL" : currentFile.toString());

            if(currentFile == null) {
                return "-2";
            }

            // Stored only after file creation succeeded, so an early "-2" keeps the previous mode.
            this.isWav=isWav;
            if (isExternalStorageWritable()) {
                if(isWav) {
                    // Any encoding other than 16-bit PCM is recorded as 8-bit.
                    if (encoding==AudioFormat.ENCODING_PCM_16BIT)
                    {
                        bitsPerSample=16;
                    }
                    else
                    {
                        bitsPerSample=8;
                    }

                    int[] channelConfiguration=chooseRecordingConfig(stereo,true);

                    channels=channelConfiguration[0];
                    channelConfig=channelConfiguration[1];

                    sampleRate=samplerate;
                    periodFrames=sampleRate * bufferMillis / 1000;

                    try
                    {
                        wavFile = new RandomAccessFile(currentFile.getAbsolutePath(), "rw");
                    } catch (FileNotFoundException ex) {
                        ex.printStackTrace();
                        return "-2";
                    }

                    // Same sizing as resumeFromFile: 100 ms of frames, raised to AudioRecord's
                    // minimum buffer when that is larger.
                    bufferSize = periodFrames * bitsPerSample  * channels / 8;
                    if (bufferSize < AudioRecord.getMinBufferSize(sampleRate, channelConfig, encoding)) { // Check to make sure buffer size is not smaller than the smallest allowed one
                        bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, encoding);
                        // Set frame period and timer interval accordingly
                        periodFrames = bufferSize / (bitsPerSample  * channels / 8);
                    }
                    readBuffer = new byte[periodFrames * channels * bitsPerSample /8];
                    this.writeBuffer = new byte[periodFrames * channels * bitsPerSample /8];


                    try {

                        if (ContextCompat.checkSelfPermission(owner.getApplicationContext(),
                                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            wavFile.close();
                            // Each failure after the file was opened deletes it, so no header-only
                            // file is left behind.
                            currentFile.delete();
                            return "-3";
                        }

                        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, encoding, bufferSize);
                        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                            audioRecord.release();
                            audioRecord = null;
                            wavFile.close();
                            currentFile.delete();
                            return "-1";
                        }
                    } catch (Exception ex) {
                        try {
                            wavFile.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        currentFile.delete();
                        return "-1";
                    }

                    // Registered before recording starts so that the first period callback already
                    // writes.
                    audioRecord.setRecordPositionUpdateListener(positionListener);
                    audioRecord.setPositionNotificationPeriod(periodFrames);
                }
                else
                {


                    // The compressed path ignores encoding, stereo and samplerate: it always
                    // records mono HE-AAC at 44100 Hz in an MPEG-4 container.
                    mediaRecorder =new MediaRecorder();
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
                    mediaRecorder.setAudioChannels(1);
                    mediaRecorder.setAudioSamplingRate(44100);
                    mediaRecorder.setOutputFile(currentFile.getAbsolutePath());
                }

                try {
                    if(isWav) {
                        wavFile.setLength(0); //just in case

                        // Set file/data Parameter
                        wavFile.writeBytes("RIFF");
                        wavFile.writeInt(0); // Ghost files size
                        wavFile.writeBytes("WAVE");
                        wavFile.writeBytes("fmt ");
                        wavFile.writeInt(Integer.reverseBytes(16)); // Size of the `fmt ` subchunk in bytes
                        wavFile.writeShort(Short.reverseBytes((short) 1)); // AudioFormat, PCM = 1 (i.e. Linear quantization) Values other than 1 indicate some form of compression.
                        wavFile.writeShort(Short.reverseBytes((short) channels)); // Channels
                        wavFile.writeInt(Integer.reverseBytes(sampleRate)); // Sample rate
                        // sampleRate * bits * channels / 8 equals the rounded-up value
                        // stopRecording checks for 8- and 16-bit audio.
                        wavFile.writeInt(Integer.reverseBytes(sampleRate * bitsPerSample * channels / 8)); // Byte rate
                        wavFile.writeShort(Short.reverseBytes((short) (channels * bitsPerSample / 8))); // Add block align
                        wavFile.writeShort(Short.reverseBytes(bitsPerSample)); // Bitsize
                        wavFile.writeBytes("data"); // Subchunk2ID
                        wavFile.writeInt( 0 ); // Subchunk2Size

                        // Both sizes stay zero until pause or stop patches them; the header is
                        // exactly 44 bytes, so audio starts at offset 44.
                        audioRecord.startRecording();
                        // The first full buffer is read here and written directly after the
                        // header; later buffers come from PositionListener.
                        int read = audioRecord.read(readBuffer, 0, readBuffer.length);
                        if(read < 0) {
                            audioRecord.release();
                            audioRecord = null;
                            wavFile.close();
                            currentFile.delete();
                            return "-1";
                        }
                        while(read < readBuffer.length) {
                            read += audioRecord.read(readBuffer, read, readBuffer.length - read);
                        }
                        wavFile.write(readBuffer);

                        recording=true;
                        this.paused=false;
                    }
                    else {
                        mediaRecorder.prepare();
                        mediaRecorder.start();
                        recording=true;
                        this.paused=false;
                    }

                    owner.updateNotification(owner.statusRecord);

                    return currentFile.getAbsolutePath();

                }
                catch (IllegalStateException ex)
                {
                    // Both catch blocks close the file or release the MediaRecorder, delete the
                    // file and return "-1".
                    try {
                        if (isWav)
                            wavFile.close();
                        else
                        {
                            mediaRecorder.release();
                            mediaRecorder = null;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();

                    }
                    currentFile.delete();
                    ex.printStackTrace();
                    return "-1";
                }
                catch (IOException ex)
                {
                    try {
                        ex.printStackTrace();
                        if (isWav)
                            wavFile.close();
                        else
                        {
                            mediaRecorder.release();
                            mediaRecorder = null;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();

                    }
                    currentFile.delete();
                    ex.printStackTrace();
                    return "-1";
                }

            } else {
                return "-2";
            }
        }
        else
        {
            return "-1";
        }
    }





    /**
     * Only clears the paused flag of a WAV recording. The AudioRecord never stopped, so
     * PositionListener just writes again at the file pointer, which seekTo may have moved. Returns
     * false for compressed recordings or when not paused.
     */
    @Override
    public synchronized boolean resumeRecording() throws RemoteException
    {

        boolean result=false;

        if (isWav)
        {
            if (audioRecord != null && isPaused()) {
                try {
                    this.paused=false;

                    owner.updateNotification(owner.statusRecord);

                    result=true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            else
            {
                result=false;
            }
        }

        return result;
    }

    /**
     * Created once for this recorder and registered by startRecording and resumeFromFile; release
     * sets it to null.
     */
    private AudioRecord.OnRecordPositionUpdateListener positionListener = new PositionListener(this);

    /**
     * For WAV, averages absolute sample values over the next millis-long window of readBuffer,
     * starting at meterOffset, and returns the square of that mean. For compressed recordings it
     * returns MediaRecorder's peak since the last call. Returns 0 when not recording.
     */
    @Override
    public double getAmplitude(int millis) {

        double result=0;
        if (recording)
        {
            if (isWav)
            {


                // Bytes per second for one channel: 16-bit at 16000 Hz gives 32000, so millis = 50
                // gives byteCount 1600.
                int byteRate = (sampleRate * ((bitsPerSample + 7) / 8));
                int byteCount = (int)((millis * byteRate) / 1000.0);
                // Kept even so that every window starts on a 2-byte boundary: 8-bit at 11025 Hz
                // for 50 ms gives 551, trimmed to 550.
                if (byteCount % 2 == 1)
                {
                    byteCount-=1; //We have either 16 bit or channels==2
                }

                // Each call advances one window; once the end passes readBuffer.length the meter
                // gives 0 until PositionListener resets meterOffset.
                meterOffset+=byteCount;
                if (meterOffset-byteCount>=0 && meterOffset<=readBuffer.length)
                {
                    double sum = 0;
                    int t;
                    // The step is bitsPerSample/2 bytes (8 for 16-bit, 4 for 8-bit), so only every
                    // fourth sample is read; the window end is inclusive.
                    for (t = meterOffset - byteCount; t <= meterOffset; t = t + bitsPerSample / 2) {
                        if (t >= readBuffer.length) {
                            break;
                        }

                        int read;
                        if (bitsPerSample == 8) {
                            read = (readBuffer[t] & 0xFF) - 128;
                        } else {
                            // Little-endian 16-bit sample: the high byte keeps its sign, and the
                            // low byte is masked to unsigned.
                            read = (readBuffer[t + 1] << 8) | (readBuffer[t] & 0xFF);
                        }

                        sum += Math.abs(read);
                    }

                    // Divides by the number of samples visited: a 1600-byte 16-bit window ends
                    // with t at meterOffset + 8, giving (8 + 1600) / 8 = 201.
                    sum /= (t - meterOffset + byteCount) / (bitsPerSample / 2);
                    result = sum;
                }
                // The square is taken even when no window was measured, and 0 stays 0.
                result = result * result;
            }
            else if (mediaRecorder!=null)
            {
                result=mediaRecorder.getMaxAmplitude();
            }
        }


        return result;
    }
}
