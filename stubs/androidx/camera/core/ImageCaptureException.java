/* Stand-in for CameraX's ImageCaptureException (the CameraX the activity is written against is not served). */
package androidx.camera.core;

public class ImageCaptureException extends Exception {
    public ImageCaptureException(String message) {
        super(message);
    }
}
