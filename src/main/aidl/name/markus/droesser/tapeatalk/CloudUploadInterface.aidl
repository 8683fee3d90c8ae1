package name.markus.droesser.tapeatalk;

/** The cloud upload service's binder, implemented by UploadHandler. */
interface CloudUploadInterface {
    boolean init(String providerName);
    String restartSync();
    void enqueueUploadFile(String filePath);
    boolean isUploading();
}
