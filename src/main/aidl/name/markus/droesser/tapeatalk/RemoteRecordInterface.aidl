package name.markus.droesser.tapeatalk;

/** The recording service's binder, implemented by Recorder. */
interface RemoteRecordInterface {
    String startRecording(boolean isWav, int encoding, boolean stereo, int samplerate);
    String stopRecording();
    String pauseRecording();
    boolean resumeRecording();
    String resumeFromFile(String filename, double playFraction, boolean append);
    boolean seekTo(double playFraction);
    boolean isRecording();
    boolean isPaused();
    String getFilePath();
    String[] getFileList();
    double getAmplitude(int millis);
    void release();
}
