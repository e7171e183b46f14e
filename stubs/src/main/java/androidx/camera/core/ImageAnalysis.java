// Stand-in for CameraX (a camera device, not served here).
// The analyzer gets each frame that the bound camera delivers, on the executor given with it.
package androidx.camera.core;

import android.graphics.Bitmap;

import java.util.concurrent.Executor;

public class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    private Executor executor;
    private Analyzer analyzer;

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /** Called by the bound camera with each frame. */
    public void deliver(final Bitmap frame) {
        if (analyzer == null) return;
        executor.execute(() -> analyzer.analyze(new ImageProxy() {
            @Override
            public Bitmap toBitmap() {
                return frame;
            }

            @Override
            public void close() {
            }
        }));
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static class Builder {
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
