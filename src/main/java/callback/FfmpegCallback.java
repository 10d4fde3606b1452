package callback;

/**
 * Receives each message that ffmpeg prints while the native library runs it.
 */
public interface FfmpegCallback {
    void onMessage(String message);
}
