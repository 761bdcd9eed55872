/*
 * Stand-in for FFmpegKit (not served by any registry here): runs Debian's ffmpeg (apt package
 * ffmpeg) with the given arguments on the common ForkJoinPool, then hands the session, with
 * ffmpeg's real return code, to the complete callback.
 */
package com.arthenica.ffmpegkit;

import java.util.concurrent.ForkJoinPool;

public class FFmpegKit {
    public static FFmpegSession executeWithArgumentsAsync(String[] arguments,
                                                          FFmpegSessionCompleteCallback completeCallback) {
        FFmpegSession session = new FFmpegSession(arguments);
        ForkJoinPool.commonPool().execute(() -> {
            session.execute();
            completeCallback.apply(session);
        });
        return session;
    }
}
