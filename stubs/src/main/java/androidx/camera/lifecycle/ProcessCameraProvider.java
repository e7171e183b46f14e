// Stand-in for CameraX (a camera device, not served here).
// The bound back camera has a flash unit and keeps its torch state in a LiveData. While its owner
// is started it feeds the image analysis, every 100 ms, a frame of the picture file named by the
// system property camera.picture; with none set, no frame comes.
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public final class ProcessCameraProvider {
    private static final long FRAME_INTERVAL_MS = 100;

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        // Each call makes a new provider, unlike CameraX, which hands out one shared instance.
        return Futures.immediateFuture(new ProcessCameraProvider());
    }

    /**
     * The selector is ignored here, unlike CameraX, which throws when no camera matches it.
     */
    public Camera bindToLifecycle(final LifecycleOwner owner, CameraSelector selector, final UseCase... useCases) {
        String picture = System.getProperty("camera.picture");
        final Bitmap frame = picture == null ? null : BitmapFactory.decodeFile(picture);
        if (frame != null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Lifecycle.State state = owner.getLifecycle().getCurrentState();
                    if (state == Lifecycle.State.DESTROYED) return;
                    if (state.isAtLeast(Lifecycle.State.STARTED))
                        for (UseCase useCase : useCases)
                            if (useCase instanceof ImageAnalysis) ((ImageAnalysis) useCase).deliver(frame);
                    handler.postDelayed(this, FRAME_INTERVAL_MS);
                }
            }, FRAME_INTERVAL_MS);
        }
        final MutableLiveData<Integer> torchState = new MutableLiveData<>(0);
        return new Camera() {
            @Override
            public CameraControl getCameraControl() {
                return torch -> {
                    // The torch state changes and the future completes at once, unlike CameraX,
                    // where both wait on the device.
                    torchState.setValue(torch ? 1 : 0);
                    return Futures.immediateFuture(null);
                };
            }

            @Override
            public CameraInfo getCameraInfo() {
                return new CameraInfo() {
                    @Override
                    public boolean hasFlashUnit() {
                        return true;
                    }

                    @Override
                    public LiveData<Integer> getTorchState() {
                        return torchState;
                    }
                };
            }
        };
    }
}
