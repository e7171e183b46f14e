// Stand-in for CameraX (a camera device, not served here).
package androidx.camera.core;

public class ImageCapture extends UseCase {
    public static class Builder {
        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture();
        }
    }
}
