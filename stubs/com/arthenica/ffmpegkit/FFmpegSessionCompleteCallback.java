/* Stand-in for FFmpegKit's FFmpegSessionCompleteCallback (FFmpegKit is not served here). */
package com.arthenica.ffmpegkit;

public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}
