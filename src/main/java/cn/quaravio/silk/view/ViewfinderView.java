/*
 * Draws a barcode scanning overlay: everything outside CameraManager's framing rect is darkened,
 * and inside it either a result bitmap or an animation is shown. The animation is green corner
 * brackets, a scan line moving down, hint text below the frame and candidate result points. Points
 * added through addPossibleResultPoint collect in a set; each draw shows them as large dots, then
 * keeps them one more frame as faint small dots. While there is no result bitmap, every draw
 * schedules the next one, and clearResultBitmap returns the view to this scanning mode.
 */
package cn.quaravio.silk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import cn.quaravio.silk.R;
import cn.quaravio.silk.camera.CameraManager;

import com.google.zxing.ResultPoint;

import java.util.Collection;
import java.util.HashSet;

/**
 * 取景器，支持页面结果的动画绘制
 */
public final class ViewfinderView extends View {
  /**
   * Static, so every instance shares it, and each constructor overwrites it with its own display
   * density.
   */
  private static float density ;
  /**
   * Set on the first draw that has a framing rect, so later frame changes do not reset the scan
   * line start.
   */
  boolean framingInitialized = false;
  private Paint paint;
  private Bitmap resultBitmap;
  private final int maskColor;
  private final int resultColor;
  private final int pointColor;
  private Collection<ResultPoint> possibleResultPoints;
  private Collection<ResultPoint> lastPossibleResultPoints;
  private int cornerLength;//四角长度
  private int scanLineY =0;//动画扫描线高度
  private int frameBottom = 0;//动画扫描线底部

  @SuppressWarnings("UnusedDeclaration")
  public ViewfinderView(Context context, AttributeSet attributes) {
    super(context, attributes);
    density = context.getResources().getDisplayMetrics().density;
    // With density 2 or 3, dpToPx returns 4 or 9, giving corners 8 or 13 px thick.
    cornerLength = dpToPx(context,density) +4;
    paint = new Paint();
    Resources resources = getResources();
    maskColor = resources.getColor(R.color.viewfinder_mask);
    resultColor = resources.getColor(R.color.result_view);

    pointColor = resources.getColor(R.color.statusvar_0);

    possibleResultPoints = new HashSet<ResultPoint>(5);

  }

  /**
   * Adding 0.5 before the int cast rounds positive results to the nearest pixel.
   */
  public static int dpToPx(Context context, float dp) {
    final float scale = context.getResources().getDisplayMetrics().density;

    // For example, dp 6 at scale 2 gives (int)(12.5) = 12.
    return (int) (dp * scale + 0.5f);
  }

  @SuppressLint("DrawAllocation")
  @Override
  public void onDraw(Canvas canvas) {
    Rect frame = CameraManager.get().getFramingRect();
    // Nothing is drawn until CameraManager supplies a framing rect.
    if (frame == null) {
      return;
    }
    if(!framingInitialized){
      framingInitialized = true;
      scanLineY = frame.top;
      frameBottom = frame.bottom;

    }

    int width = canvas.getWidth();
    int height = canvas.getHeight();

    // Draw the exterior (i.e. outside the framing rect) darkened
    paint.setColor(resultBitmap != null ? resultColor : maskColor);
    //绘制扫码框黑色背景
    canvas.drawRect(0, 0, width, frame.top, paint);
    // The side and bottom bands start one pixel past the frame's right and bottom edges, so those
    // edge pixels are left undarkened.
    canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
    canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
    canvas.drawRect(0, frame.bottom + 1, width, height, paint);

    if (resultBitmap != null) {
      // Draw the opaque result bitmap over the scanning rectangle
      paint.setAlpha(255);
      // The bitmap is drawn unscaled with its top-left at the frame's top-left.
      canvas.drawBitmap(resultBitmap, frame.left, frame.top, paint);
    } else {

      //扫码动画绘制
      // 四角绘制绿色
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(0xFF00FF00);
      // 左上角
      canvas.drawRect(frame.left, frame.top, frame.left + cornerLength, frame.top + 40, paint);
      canvas.drawRect(frame.left, frame.top, frame.left +40, frame.top + cornerLength, paint);
      // 右上角
      canvas.drawRect(frame.right - cornerLength, frame.top, frame.right, frame.top + 40, paint);
      canvas.drawRect(frame.right -40, frame.top, frame.right , frame.top + cornerLength, paint);
      // 左下角
      canvas.drawRect(frame.left, frame.bottom-40, frame.left + cornerLength, frame.bottom , paint);
      canvas.drawRect(frame.left, frame.bottom-cornerLength, frame.left + 40, frame.bottom , paint);
      // 右下角
      canvas.drawRect(frame.right - cornerLength, frame.bottom-40, frame.right, frame.bottom, paint);
      canvas.drawRect(frame.right -40, frame.bottom-cornerLength, frame.right, frame.bottom, paint);

      // 绘制扫码线
      scanLineY+=5;
      // The line moves 5 px per draw and jumps back to the top on reaching the frame bottom; with
      // the 10 ms repost that is at most about 500 px per second.
      if(scanLineY>=frame.bottom){
        scanLineY = frame.top;
      }

      // A 6 px tall bar centred on scanLineY and inset 5 px from each side of the frame.
      canvas.drawRect(frame.left+5, scanLineY-3, frame.right-5, scanLineY+3, paint);

      // 绘制提示文字
      Rect scan_rect = new Rect();
      String scan_text = getResources().getString(R.string.scan_text);
      // Measured after the text size and typeface are set, so the width matches the drawn text.
      paint.setTextSize(14 * density);
      paint.setTypeface(Typeface.DEFAULT);
      paint.getTextBounds(scan_text, 0, scan_text.length(), scan_rect);
      int scan_width = scan_rect.width();
      int scan_height = scan_rect.height();
      paint.setColor(getResources().getColor(R.color.white));
      // Centred horizontally, with its baseline 30 dp below the frame bottom.
      canvas.drawText(getResources().getString(R.string.scan_text), (width - scan_width) / 2, frame.bottom + 30 * density, paint);




      Collection<ResultPoint> currentPossible = possibleResultPoints;
      Collection<ResultPoint> currentLast = lastPossibleResultPoints;
      if (currentPossible.isEmpty()) {
        lastPossibleResultPoints = null;
      } else {
        // Swapping in a new set means points added after this draw go to the next frame, while
        // this frame's points become the faded set.
        possibleResultPoints = new HashSet<ResultPoint>(5);
        lastPossibleResultPoints = currentPossible;
        paint.setAlpha(255);
        paint.setColor(pointColor);
        for (ResultPoint point : currentPossible) {
          canvas.drawCircle(frame.left + point.getX(), frame.top + point.getY(), 6.0f,
            paint);
        }
      }
      // Points from the previous draw are shown once more at half alpha and half radius, then
      // dropped.
      if (currentLast != null) {
        paint.setAlpha(127);
        paint.setColor(pointColor);
        for (ResultPoint point : currentLast) {
          canvas.drawCircle(frame.left + point.getX(), frame.top + point.getY(), 3.0f,
            paint);
        }
      }

      // Request another update after 10 ms, repainting only the framing rect.
      postInvalidateDelayed(10L, frame.left,
          frame.top,
          frame.right,
          frame.bottom);

    }
  }

  public void clearResultBitmap() {
    resultBitmap = null;
    invalidate();
  }

  public void addPossibleResultPoint(ResultPoint point) {
    possibleResultPoints.add(point);
  }
}
