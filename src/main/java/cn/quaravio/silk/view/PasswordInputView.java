/*
 * A text field that shows its input as a row of password cells instead of text. It paints a
 * rounded border split into passwordLength equal cells, then marks the first inputLength cells
 * with a dark dot or a red star, depending on useCircles. onTextChanged stores the text length and
 * invalidates, so the next onDraw draws one marker per character and passes the length to the
 * registered PasswordChangeCallback. Setters change a field and, where one exists, the matching
 * paint, then invalidate.
 */
package cn.quaravio.silk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import cn.quaravio.silk.AttrIds;
import cn.quaravio.silk.R;

/*
 * 自定义密码输入框，默认6个密码框
 */
public class PasswordInputView extends AppCompatEditText {

  /**
   * The constructor replaces these defaults with the styled attributes, or with a color resource
   * for borderColor.
   */
  private int defaultBorderColor = 0xFFBDBDBD, borderColor = 0xFFBDBDBD;
  /**
   * Without styled values the constructor sets these to 1 and 12, not the defaults shown here.
   */
  private float borderWidth = 5, borderRadius = 3;

  /**
   * Must be positive, since onDraw divides the view width by it.
   */
  private int passwordLength = 6;  // 密码长度
  private int passwordColor = 0xFFCCCCCC;
  /**
   * onDraw uses passwordWidth as the circle radius.
   */
  private float passwordWidth = 28, passwordRadius = 3;

  private Paint passwordPaint;
  private Paint borderPaint;

  /**
   * onDraw draws this many markers.
   */
  private int inputLength;  // 输入长度

  private PasswordChangeCallback passwordChangeListener;

  /**
   * true 时用圆点显示密码，false 时用红色星号显示
   */
  public boolean useCircles;

  public PasswordInputView(Context context, AttributeSet attrs) {
    super(context, attrs);

    passwordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    useCircles = true;

    // Values are read by their position within the styleable array, so each index must stay in
    // step with that array's order, and recycle may only follow the last read.
    final TypedArray ta = context.getTheme().obtainStyledAttributes(attrs,
        AttrIds.Styleables.PasswordInputView, 0, 0);

    defaultBorderColor = ta.getColor(0,defaultBorderColor);
    borderColor = ta.getColor(1, getResources().getColor(R.color.color_8D8D8D));
    borderWidth = ta.getDimension(2, 1);
    borderRadius =
        ta.getDimension(3, 12);
    passwordLength =
        ta.getInt(7, passwordLength);
    passwordColor = ta.getColor(4, passwordColor);
    passwordWidth = ta.getDimension(5, passwordWidth);
    passwordRadius =
        ta.getDimension(6, passwordRadius);
    ta.recycle();
    borderPaint.setStrokeWidth(borderWidth);
    passwordPaint.setStrokeWidth(passwordWidth);
    passwordPaint.setStyle(Paint.Style.FILL);
    passwordPaint.setColor(passwordColor);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    borderPaint.setAntiAlias(true);
    borderPaint.setColor(borderColor);

    // The background is transparent
    canvas.drawColor(Color.TRANSPARENT);
    // Stroke width and style are set again on every draw, so the paint matches the fields
    // whichever path changed them.
    borderPaint.setStrokeWidth(borderWidth);
    // Paint.Style.STROKE 画线
    borderPaint.setStyle(Paint.Style.STROKE);

    int border_width = getWidth();

    int border_height = getHeight();

    // This is a small square
    int square_width = border_width / passwordLength;

    // Now we need to draw the border 画边框
    RectF border = new RectF();
    border.left = 0;

    border.top = 0;

    border.right = border_width;

    border.bottom = border_height;

    canvas.drawRoundRect(border, borderRadius, borderRadius, borderPaint);
    // Now we draw the small vertical line 画竖线
    for (int i = 0; i < passwordLength - 1; i++) {

      // A 600 px wide view with 6 cells gives 100 px cells, so the passwordLength - 1 dividers sit
      // at x = 99, 199, 299, 399 and 499, one pixel left of each cell boundary.
      canvas.drawLine(square_width - 1 + i * square_width, 0, square_width - 1 + i * square_width,
          border_height, borderPaint);
    }

    // The marker colour is taken from resources on every draw, chosen by useCircles, and the star
    // branch also sets a 60 px text size.
    if (useCircles) {
      passwordPaint.setColor(getResources().getColor(R.color.color_333333));
    } else {
      passwordPaint.setColor(getResources().getColor(R.color.color_f95757));
      passwordPaint.setTextSize
          (60);
    }
    getResources().getString(R.string.draw_text_star);
    float cy = this.getHeight() / 2;

    // Half a cell width, so each marker is centred in its cell: width 600 with 6 cells gives cx =
    // 50, 150, 250 and so on.
    float delta = this.getWidth() / passwordLength / 2;

    for (int i = 0; i < inputLength; i++) {

      float cx = this.getWidth() * i / passwordLength + delta;//宽度*i
      if (useCircles) {

        canvas.drawCircle(cx, cy, passwordWidth, passwordPaint);
      } else {
        // drawText places text by its left baseline, so the star is offset 12 px left and 30 px
        // down from the cell centre.
        canvas.drawText(getResources().getString(R.string.draw_text_star), cx - 12, cy + 30,
            passwordPaint);
      }
    }


    // The callback fires on every draw, not only when the length changes, so it can receive the
    // same length several times, and lengths above 6 are not passed on.
    if (null != passwordChangeListener) {
      if (inputLength <= 6) {
        passwordChangeListener.onLengthChanged(inputLength);
      }
    }
  }

  @Override
  protected void onTextChanged(CharSequence text, int start, int before, int after) {
    super.onTextChanged(text, start, before, after);
    inputLength = text.toString().length();
    // Redraw so the marker count follows the new text.
    invalidate();
  }

  public int getBorderColor() {
    return borderColor;
  }

  public void setBorderColor(int color) {
    this.borderColor = color;
    borderPaint.setColor(borderColor);
    invalidate();
  }

  public float getBorderWidth() {
    return borderWidth;
  }

  public void setBorderWidth(float width) {
    this.borderWidth = width;
    borderPaint.setStrokeWidth(borderWidth);
    invalidate();
  }

  public float getBorderRadius() {
    return borderRadius;
  }

  public void setBorderRadius(float radius) {
    // Only onDraw reads the radius, so no paint needs updating.
    this.borderRadius = radius;
    invalidate();
  }

  public void setPasswordChangeCB(PasswordChangeCallback callback) {
    this.passwordChangeListener = callback;
  }

  public int getPasswordLength() {
    return passwordLength;
  }

  public void setPasswordLength(int length) {
    // Cell width, divider positions and marker centres are all recomputed from this on the next
    // draw.
    this.passwordLength = length;
    invalidate();
  }

  public int getPasswordColor() {
    return passwordColor;
  }

  public void setPasswordColor(int color) {
    this.passwordColor = color;
    // onDraw sets the marker colour from resources again, so this paint colour is replaced at the
    // next draw.
    passwordPaint.setColor(passwordColor);
    invalidate();
  }

  public float getPasswordWidth() {
    return passwordWidth;
  }

  public void setPasswordWidth(float width) {
    this.passwordWidth = width;
    passwordPaint.setStrokeWidth(passwordWidth);
    invalidate();
  }

  public float getPasswordRadius() {
    return passwordRadius;
  }

  public void setPasswordRadius(float radius) {
    this.passwordRadius = radius;
    invalidate();
  }


  /**
   * Customized callback
   */
  public interface PasswordChangeCallback {

    /**
     * 输入框文字多少时候的接口回调
     *
     * @param actualLength 获得密码框输入的密码的长度
     */
    public void onLengthChanged(int actualLength);
  }
}
