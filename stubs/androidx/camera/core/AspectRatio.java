/* Stand-in for CameraX's AspectRatio (the CameraX the activity is written against is not served). */
package androidx.camera.core;

public class AspectRatio {
    public static final int RATIO_4_3 = 0;
}
