/*
 * Computes the scanner's framing square once and caches it in a lazily created singleton. The side
 * is 5/8 of the screen's shorter side, clamped to the pixel limits below, and the square is
 * centred on the screen.
 */
package cn.quaravio.silk.camera;

import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;

/**
 * 扫码相机的取景区域：屏幕中央的正方形，边长为屏幕短边的 5/8（限制在 240 到 675 像素之间）
 */
public final class CameraManager {

    private static final int MIN_FRAME_SIZE = 240;
    private static final int MAX_FRAME_SIZE = 675;

    private static CameraManager cameraManager;

    private Rect framingRect;

    private CameraManager() {
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized CameraManager get() {
        if (cameraManager == null) {
            cameraManager = new CameraManager();
        }
        return cameraManager;
    }

    /**
     * 取景框在屏幕上的位置，第一次调用时按屏幕尺寸算出
     */
    public synchronized Rect getFramingRect() {
        if (framingRect == null) {
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            // Without usable display metrics, returns null and caches nothing, so a later call
            // tries again.
            if (metrics.widthPixels <= 0 || metrics.heightPixels <= 0) {
                return null;
            }
            // For example, a 1080 by 1920 screen gives 1080 * 5 / 8 = 675, which is within the
            // limits. left is (1080 - 675) / 2 = 202 and top is (1920 - 675) / 2 = 622. A 320 by
            // 480 screen gives 200, which is raised to 240.
            int size = Math.min(metrics.widthPixels, metrics.heightPixels) * 5 / 8;
            size = Math.max(MIN_FRAME_SIZE, Math.min(MAX_FRAME_SIZE, size));
            int left = (metrics.widthPixels - size) / 2;
            int top = (metrics.heightPixels - size) / 2;
            framingRect = new Rect(left, top, left + size, top + size);
        }
        // Once computed, the rectangle is reused, so a later change in screen size does not move
        // it.
        return framingRect;
    }
}
