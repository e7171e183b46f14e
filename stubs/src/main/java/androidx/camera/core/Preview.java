// Stand-in for CameraX (a camera device, not served here).
// The preview shows nothing.
package androidx.camera.core;

public class Preview extends UseCase {
    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
    }

    public interface SurfaceProvider {
    }

    public static class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
