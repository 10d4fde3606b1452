/*
 * Wraps a native library: the static block loads it, the constructor calls naInit, executeFFMPEG
 * hands arguments to naRun, and native code reports messages back.
 */
package com.galratix.galratixLib.ffmpeg;

import callback.FfmpegCallback;

public class Controller {
    private FfmpegCallback iCallback;

    public native void naInit();

    public static native void naRun(String[] args);

    static {
        System.loadLibrary("mitsuffmpeg");
    }

    public Controller(FfmpegCallback callback) {
        naInit();
        this.iCallback = callback;
    }

    public void executeFFMPEG(String[] args) {
        naRun(args);
    }

    // Invoked from native code.
    private void callbackJni2Java(String message) {
        // With no callback set, native messages are dropped.
        if (this.iCallback != null) {
            this.iCallback.onMessage(message);
        }
    }
}
