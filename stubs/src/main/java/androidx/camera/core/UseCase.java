// Stand-in for CameraX (a camera device, not served here).
package androidx.camera.core;

public abstract class UseCase {
}
