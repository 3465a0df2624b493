/*
 * A hand-drawn 3×4 number pad, with 1–9 in the top three rows and a blank key, 0 and delete in the
 * bottom row. onDraw derives key sizes and label positions from the view size, paints every key,
 * then overlays the pressed key. On touch down, selectKeyAt maps the point to a key and stores its
 * label, rectangle and text position in shared fields that onDraw reads. On touch up, the key is
 * reported to OnNumberClickListener as a digit string or a delete; the blank key reports nothing.
 * Keys are separated by 3px gaps in both directions, and the background shows through them.
 */
package cn.quaravio.silk.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import cn.quaravio.silk.R;

/**
 * 自绘数字键盘
 */
public class NumberKeyboardView extends View {

    /**
     * When null, touches still highlight keys but nothing is reported.
     */
    private OnNumberClickListener onNumberClickListener;
    private boolean initialized = false;
    private float viewWidth;
    private float viewHeight;
    private float keyWidth;
    private float keyHeight;
    private Paint paint;
    /**
     * Fill for the blank and delete keys and for the pressed-key highlight; the other keys are
     * white.
     */
    private final int keyColor = 0xffd1d5da;
    private float deleteIconWidth;
    private float deleteIconHeight;
    private Bitmap deleteIcon;

    /**
     * 键盘所需绝对坐标
     */
    private float[] columnX = new float[3];
    /**
     * Text baseline for each row, paired with columnX for the label's x position.
     */
    private float[] rowY = new float[4];
    /**
     * One of "0"–"9", " " or "delete"; null when no key is pressed or the touch missed every key.
     */
    private String pressedKey;
    /**
     * Label position of the pressed key; zero means there is nothing to overlay, which onDraw
     * checks.
     */
    private float keyCenterX;
    private float keyCenterY;
    /**
     * Rectangle of the pressed key, in the same coordinates drawKeys uses, so the highlight
     * exactly covers that key.
     */
    private float pressLeft;
    private float pressTop;
    private float pressRight;
    private float pressBottom;
    /**
     * -1 means idle, set by clearSelection.
     */
    private int pressState = -1;    //0 press 1:bounce

    public NumberKeyboardView(Context context) {
        super(context);
    }

    public NumberKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public OnNumberClickListener getOnNumberClickListener() {
        return onNumberClickListener;
    }

    public void setOnNumberClickListener(
            OnNumberClickListener onNumberClickListener) {
        this.onNumberClickListener = onNumberClickListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onDraw(Canvas canvas) {
        // Layout is built lazily because width and height are 0 until the view is laid out. It is
        // built again whenever the view's size changes.
        if (!initialized || viewWidth != getWidth() || viewHeight != getHeight()) {
            initLayout();
        }
        drawKeys(canvas);
        // Both centers are positive only when selectKeyAt matched a key, so pressedKey is non-null
        // in the branches below. After clearSelection, or after a release frame, they are zero and
        // nothing is overlaid.
        if (keyCenterX <= 0 || keyCenterY <= 0) {

        } else if (pressState == 0) {
            if (pressedKey.equals("delete")) {
                paint.setColor(keyColor);
                canvas.drawRoundRect(pressLeft, pressTop, pressRight,
                        pressBottom, 0, 0, paint);
                // Uses the same icon offset as drawKeys, so the redrawn icon lines up with the one
                // underneath.
                canvas.drawBitmap(deleteIcon, columnX[2] - deleteIconWidth
                        / 2 + 10, rowY[3] - deleteIconHeight / 2 - 20, paint);
            } else {
                if (pressedKey.equals(".")) {
                    paint.setColor(keyColor);
                } else {
                    paint.setColor(keyColor);
                }
                canvas.drawRoundRect(pressLeft, pressTop, pressRight,
                        pressBottom, 0, 0, paint);
                paint.setColor(Color.BLACK);
                paint.setTextSize(60);
                paint.setStrokeWidth(2);
                canvas.drawText(pressedKey, keyCenterX, keyCenterY, paint);
            }
        } else if (pressState == 1) {
            if (pressedKey.equals("delete")) {
                paint.setColor(Color.GRAY);
                canvas.drawRoundRect(pressLeft, pressTop, pressRight,
                        pressBottom, 0, 0, paint);
                canvas.drawBitmap(deleteIcon, columnX[2] - deleteIconWidth
                        / 2 + 10, rowY[3] - deleteIconHeight / 2 - 20, paint);
            } else {
                if (pressedKey.equals(" ")) {
                    paint.setColor(keyColor);
                } else {
                    paint.setColor(Color.WHITE);
                }
                canvas.drawRoundRect(pressLeft, pressTop, pressRight,
                        pressBottom, 0, 0, paint);
                paint.setColor(Color.BLACK);
                paint.setTextSize(60);
                paint.setStrokeWidth(2);
                canvas.drawText(pressedKey, keyCenterX, keyCenterY, paint);
            }
            keyCenterX = 0;
            keyCenterY = 0;
        }
    }

    /**
     * Keys take a third of the width and a quarter of the height. Labels start 16px left of each
     * column's center, and baselines sit 28px below each row's center, with the gaps ignored.
     * Example: 900×800 gives keys of 300×200, columnX {134, 434, 734} and rowY {128, 328, 528,
     * 728}.
     */
    private void initLayout() {
        viewHeight = getHeight();
        viewWidth = getWidth();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Decoded again whenever the size changes, since initLayout runs on each such change.
        deleteIcon = BitmapFactory.decodeResource(getResources(),
                R.mipmap.keyboard_backspace);
        deleteIconWidth = deleteIcon.getWidth();
        deleteIconHeight = deleteIcon.getHeight();
        keyWidth = viewWidth / 3f;
        keyHeight = viewHeight / 4f;
        Log.i("自定义：", "宽度为：" + viewWidth);
        Log.i("自定义：", "高度为：" + viewHeight);
        columnX[0] = viewWidth / 6f - 16;
        columnX[1] = viewWidth / 2f - 16;
        columnX[2] = viewWidth * 5 / 6f - 16;

        rowY[0] = keyHeight / 2f + 28;
        rowY[1] = keyHeight / 2f + keyHeight + 28;
        rowY[2] = keyHeight / 2f + keyHeight * 2 + 28;
        rowY[3] = keyHeight / 2f + keyHeight * 3 + 28;

        initialized = true;
    }

    /**
     * Each later column shifts right by 3px and each later row shifts down by 3px. With keyWidth
     * 300, the columns span [0,300], [303,603] and [606,906], so the last column and row run 6px
     * and 9px past the view and are clipped.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void drawKeys(Canvas canvas) {
        paint.setColor(Color.WHITE);

        canvas.drawColor(getResources().getColor(R.color.color_f8f8f8));

        /**绘制第一个空格**/
        canvas.drawRoundRect(0, 0, keyWidth, keyHeight, 0, 0, paint);
        canvas.drawRoundRect(keyWidth + 3, 0, keyWidth * 2 + 3, keyHeight, 0,
                0, paint);
        canvas.drawRoundRect(keyWidth * 2 + 6, 0, keyWidth * 3 + 6, keyHeight,
                0, 0, paint);
        /**绘制第二个空格**/
        canvas.drawRoundRect(0, keyHeight + 3, keyWidth, keyHeight * 2 + 3, 0,
                0, paint);
        canvas.drawRoundRect(keyWidth + 3, keyHeight + 3, keyWidth * 2 + 3,
                keyHeight * 2 + 3, 0, 0, paint);
        canvas.drawRoundRect(keyWidth * 2 + 6, keyHeight + 3, keyWidth * 3 + 6,
                keyHeight * 2 + 3, 0, 0, paint);
        /**绘制第三个空格**/
        canvas.drawRoundRect(0, keyHeight * 2 + 6, keyWidth, keyHeight * 3 + 6,
                0, 0, paint);
        canvas.drawRoundRect(keyWidth + 3, keyHeight * 2 + 6, keyWidth * 2 + 3,
                keyHeight * 3 + 6, 0, 0, paint);
        canvas.drawRoundRect(keyWidth * 2 + 6, keyHeight * 2 + 6, keyWidth * 3
                + 6, keyHeight * 3 + 6, 0, 0, paint);

        /**绘制第四个空格**/
        paint.setColor(keyColor);
        canvas.drawRoundRect(0, keyHeight * 3 + 9, keyWidth, keyHeight * 4 + 9,
                0, 0, paint);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(keyWidth + 3, keyHeight * 3 + 9, keyWidth * 2 + 3,
                keyHeight * 4 + 9, 0, 0, paint);

        paint.setColor(keyColor);
        canvas.drawRoundRect(keyWidth * 2 + 6, keyHeight * 3 + 9, keyWidth * 3
                + 6, keyHeight * 4 + 9, 0, 0, paint);

        paint.setColor(Color.BLACK);
        paint.setTextSize(60);
        paint.setStrokeWidth(2);
        canvas.drawText("1", columnX[0], rowY[0], paint);

        canvas.drawText("2", columnX[1], rowY[0], paint);
        canvas.drawText("3", columnX[2], rowY[0], paint);

        canvas.drawText("4", columnX[0], rowY[1], paint);
        canvas.drawText("5", columnX[1], rowY[1], paint);
        canvas.drawText("6", columnX[2], rowY[1], paint);

        canvas.drawText("7", columnX[0], rowY[2], paint);
        canvas.drawText("8", columnX[1], rowY[2], paint);
        canvas.drawText("9", columnX[2], rowY[2], paint);

        // Drawing a space paints nothing, so the bottom-left key shows no label.
        canvas.drawText(" ", columnX[0], rowY[3], paint);
        canvas.drawText("0", columnX[1], rowY[3], paint);

        // The icon is centred 10px right of columnX[2] and 20px above the bottom row's baseline.
        canvas.drawBitmap(deleteIcon, columnX[2] - deleteIconWidth / 2 + 10,
                rowY[3] - deleteIconHeight / 2 - 20, paint);

        paint.setColor(getResources().getColor(R.color.color_f8f8f8));
        paint.setStrokeWidth(4.5f);
        //顶部横线
        canvas.drawLine(0, 0, viewWidth, 0, paint);
    }

    /**
     * Down, up and cancel are consumed. Moves return false and do not change the key chosen at
     * touch down, so sliding off a key still reports it on release.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        boolean handled = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Clearing first means a touch that misses every key leaves pressedKey null, so
                // the matching touch up reports nothing.
                clearSelection();
                selectKeyAt(x, y);
                handled = true;
                break;
            case MotionEvent.ACTION_UP:
                pressState = 1;
                // invalidate only schedules a redraw, so for digit and delete keys clearSelection
                // below runs before onDraw. The blank key breaks out before clearing, so its
                // release state lasts for that frame.
                invalidate();
                if (onNumberClickListener != null && pressedKey != null) {
                    if (pressedKey.equals("delete")) {
                        onNumberClickListener.onDeleteClick();
                    } else if (" ".equals(pressedKey)) {
                        handled = true;
                        break;
                    } else {
                        onNumberClickListener.onNumberClick(pressedKey);
                    }
                }
                clearSelection();
                handled = true;
                break;
            case MotionEvent.ACTION_CANCEL:
                clearSelection();
                handled = true;
                break;
        }
        return handled;
    }

    private void clearSelection() {
        keyCenterX = 0;
        keyCenterY = 0;
        pressedKey = null;
        pressState = -1;
    }

    /**
     * Ranges are inclusive, and the 3px gaps match nothing. With keys of 300×200, a touch at (450,
     * 250) falls in [303,603] and [203,403] and gives "5", while x = 301 matches no column. When a
     * column matches but y falls in a gap, only keyCenterX is set and pressedKey stays null.
     */
    private void selectKeyAt(float x, float y) {
        if (x >= 0 && x <= keyWidth) {
            keyCenterX = columnX[0];
            if (y >= 0 && y <= keyHeight) {
                keyCenterY = rowY[0];
                pressLeft = 0;
                pressTop = 0;
                pressRight = keyWidth;
                pressBottom = keyHeight;
                pressedKey = "1";
            } else if (y >= keyHeight + 3 && y <= keyHeight * 2 + 3) {
                pressLeft = 0;
                pressTop = keyHeight + 3;
                pressRight = keyWidth + 0;
                pressBottom = keyHeight * 2 + 3;

                keyCenterY = rowY[1];
                pressedKey = "4";
            } else if (y >= keyHeight * 2 + 6 && y <= keyHeight * 3 + 6) {
                pressLeft = 0;
                pressTop = keyHeight * 2 + 6;
                pressRight = keyWidth + 0;
                pressBottom = keyHeight * 3 + 6;
                keyCenterY = rowY[2];
                pressedKey = "7";
            } else if (y >= keyHeight * 3 + 9 && y <= keyHeight * 4 + 9) {
                pressLeft = 0;
                pressTop = keyHeight * 3 + 9;
                pressRight = keyWidth + 0;
                pressBottom = keyHeight * 4 + 9;
                keyCenterY = rowY[3];
                pressedKey = " ";
            }
        } else if (x >= keyWidth + 3 && x <= keyWidth * 2 + 3) {
            keyCenterX = columnX[1];
            if (y >= 0 && y <= keyHeight) {
                pressLeft = keyWidth + 3;
                pressTop = 0;
                pressRight = keyWidth * 2 + 3;
                pressBottom = keyHeight;
                keyCenterY = rowY[0];
                pressedKey = "2";
            } else if (y >= keyHeight + 3 && y <= keyHeight * 2 + 3) {
                pressLeft = keyWidth + 3;
                pressTop = keyHeight + 3;
                pressRight = keyWidth * 2 + 3;
                pressBottom = keyHeight * 2 + 3;
                keyCenterY = rowY[1];
                pressedKey = "5";
            } else if (y >= keyHeight * 2 + 6 && y <= keyHeight * 3 + 6) {
                pressLeft = keyWidth + 3;
                pressTop = keyHeight * 2 + 6;
                pressRight = keyWidth * 2 + 3;
                pressBottom = keyHeight * 3 + 6;
                keyCenterY = rowY[2];
                pressedKey = "8";
            } else if (y >= keyHeight * 3 + 9 && y <= keyHeight * 4 + 9) {
                pressLeft = keyWidth + 3;
                pressTop = keyHeight * 3 + 9;
                pressRight = keyWidth * 2 + 3;
                pressBottom = keyHeight * 4 + 9;
                keyCenterY = rowY[3];
                pressedKey = "0";
            }
        } else if (x >= keyWidth * 2 + 6 && x <= keyWidth * 3 + 6) {
            keyCenterX = columnX[2];
            if (y >= 0 && y <= keyHeight) {
                pressLeft = keyWidth * 2 + 6;
                pressTop = 0;
                pressRight = keyWidth * 3 + 6;
                pressBottom = keyHeight;
                keyCenterY = rowY[0];
                pressedKey = "3";
            } else if (y >= keyHeight + 3 && y <= keyHeight * 2 + 3) {
                pressLeft = keyWidth * 2 + 6;
                pressTop = keyHeight + 3;
                pressRight = keyWidth * 3 + 6;
                pressBottom = keyHeight * 2 + 3;
                keyCenterY = rowY[1];
                pressedKey = "6";
            } else if (y >= keyHeight * 2 + 6 && y <= keyHeight * 3 + 6) {
                pressLeft = keyWidth * 2 + 6;
                pressTop = keyHeight * 2 + 6;
                pressRight = keyWidth * 3 + 6;
                pressBottom = keyHeight * 3 + 6;
                keyCenterY = rowY[2];
                pressedKey = "9";
            } else if (y >= keyHeight * 3 + 9 && y <= keyHeight * 4 + 9) {
                pressLeft = keyWidth * 2 + 6;
                pressTop = keyHeight * 3 + 9;
                pressRight = keyWidth * 3 + 6;
                pressBottom = keyHeight * 4 + 9;
                keyCenterY = rowY[3];
                pressedKey = "delete";
            }
        }
        // Set even when no key matched; onDraw still skips the overlay because a center stays
        // zero.
        pressState = 0;
        invalidate();
    }

    public interface OnNumberClickListener {
        /**
         * Receives "0" to "9"; the blank key never calls this.
         */
        void onNumberClick(String number);

        void onDeleteClick();
    }
}
