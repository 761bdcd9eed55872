/* Stand-in for FFmpegKit's SessionState (FFmpegKit is not served here). */
package com.arthenica.ffmpegkit;

public enum SessionState {
    CREATED, RUNNING, FAILED, COMPLETED
}
