/* Stand-in for CameraX's CameraSelector (the CameraX the activity is written against is not served). */
package androidx.camera.core;

import android.hardware.camera2.CameraCharacteristics;

public class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA =
            new CameraSelector(CameraCharacteristics.LENS_FACING_BACK);

    final int lensFacing;

    private CameraSelector(int lensFacing) {
        this.lensFacing = lensFacing;
    }
}
