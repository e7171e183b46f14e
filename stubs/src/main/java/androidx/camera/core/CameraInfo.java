// Stand-in for CameraX (a camera device, not served here).
package androidx.camera.core;

import androidx.lifecycle.LiveData;

public interface CameraInfo {
    boolean hasFlashUnit();

    /** TorchState: 0 off, 1 on. */
    LiveData<Integer> getTorchState();
}
