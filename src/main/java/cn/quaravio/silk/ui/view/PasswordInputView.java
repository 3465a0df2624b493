/*
 * Draws a password field as a rounded box split into passwordLength cells, with one filled dot or
 * one star per typed character instead of the text. Colours, sizes and the cell count can be set
 * through XML styleable attributes, which fall back to the field defaults. onTextChanged caches
 * the character count and requests a redraw. onDraw draws the frame and cell lines from the view
 * size, draws one mark per cached character, then reports the count to the registered callback.
 * The public isComm flag chooses between dark dots and larger red stars.
 */
package cn.quaravio.silk.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import cn.quaravio.silk.R;

public class PasswordInputView extends AppCompatEditText {
    private static final int defaultSplitLineWidth = 3;    //分割线宽度px
    private static final int defaultContMargin = 5;        //边框到文字的边距

    private int rectColor = 0xffbdbdbd;           //分割线颜色
    private int borderColor = 0xff8d8d8d;         //边框颜色
    private float borderWidth = 1;          //边框宽度
    /**
     * Used as both the x and y corner radius of the frame.
     */
    private float borderRadius = 12;         //边框圆角直径
    private int passwordLength = 6;         //密码长度
    private int passwordColor = 0xffcccccc;       //密码圆颜色
    /**
     * Used as the dot radius in onDraw as well as the paint stroke width.
     */
    private float passwordWidth = 28;       //密码圆半径
    private float passwordRadius = 3;        //密码之间圆角大小

    private Paint passwordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private PasswordChangeCallback mPasswordChangeCB;    //密码输入框回调

    /**
     * Cached from onTextChanged; onDraw reads it to decide how many marks to draw and what length
     * to report.
     */
    private int textLength;
    /**
     * True draws dots in color_333333; false draws the star string in color_f95757 at text size
     * 60. Changing the field does not redraw on its own.
     */
    public boolean isComm = true;

    /**
     * Each attribute falls back to the current field value when it is absent from the XML.
     */
    public PasswordInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        //获取自定义样式属性
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PasswordInputView, 0, 0);
        //分割线颜色
        rectColor = a.getColor(R.styleable.PasswordInputView_pivRectColor, rectColor);
        //边框颜色
        borderColor = a.getColor(R.styleable.PasswordInputView_pivBorderColor, borderColor);
        //边框宽度
        borderWidth = a.getDimension(R.styleable.PasswordInputView_pivBorderWidth, borderWidth);
        //边框圆角直径
        borderRadius = a.getDimension(R.styleable.PasswordInputView_pivBorderRadius, borderRadius);
        //密码长度
        passwordLength = a.getInt(R.styleable.PasswordInputView_pivPasswordLength, passwordLength);
        //密码颜色
        passwordColor = a.getColor(R.styleable.PasswordInputView_pivPasswordColor, passwordColor);
        //密码宽度
        passwordWidth = a.getDimension(R.styleable.PasswordInputView_pivPasswordWidth, passwordWidth);
        //密码之间圆角大小
        passwordRadius = a.getDimension(R.styleable.PasswordInputView_pivPasswordRadius, passwordRadius);

        // Frees the TypedArray, so no attribute can be read after this line.
        a.recycle();

        // passwordPaint's colour set here is replaced on every draw by the colour that isComm
        // selects.
        borderPaint.setStrokeWidth(borderWidth);
        passwordPaint.setStrokeWidth(passwordWidth);
        passwordPaint.setStyle(Paint.Style.FILL);
        passwordPaint.setColor(passwordColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //画笔抗锯齿
        borderPaint.setAntiAlias(true);
        // Colour and stroke width are applied from borderColor and borderWidth on every draw.
        borderPaint.setColor(borderColor);

        //清空画布，使输入框背景色透明
        canvas.drawColor(Color.TRANSPARENT);
        //画外边框，修正偏差
        borderPaint.setStrokeWidth(borderWidth);
        // Stroke style makes the frame and the dividers outlines rather than filled shapes.
        borderPaint.setStyle(Paint.Style.STROKE);

        //计算分割线位置恢座标和密码位置座标
        int w = getWidth();
        int h = getHeight();

        // Integer division, so passwordLength must be above zero. For example, w=300 and 6 cells
        // gives 50; with w=305 the spare 5px are left in the last cell.
        int lineWidth = w / passwordLength;
        RectF rectF = new RectF();
        rectF.left = 0;
        rectF.top = 0;
        rectF.right = w;
        rectF.bottom = h;
        // The corners use borderRadius.
        canvas.drawRoundRect(rectF, borderRadius, borderRadius, borderPaint);

        //画分割线和选择颜色
        for (int i = 0; i < passwordLength - 1; i++) {
            // With lineWidth 50 the dividers fall at x=49, 99, 149, 199 and 249, which is five
            // lines for six cells.
            float startX = lineWidth - 1 + lineWidth * i;
            float startY = 0;
            float stopX = startX;
            float stopY = h;
            canvas.drawLine(startX, startY, stopX, stopY, borderPaint);
        }
        if (isComm) {
            passwordPaint.setColor(getResources().getColor(R.color.color_333333));
        } else {
            passwordPaint.setColor(getResources().getColor(R.color.color_f95757));
            passwordPaint.setTextSize(60);
        }

        getResources().getString(R.string.draw_text_star);

        // Both values use integer division before conversion: w=300 with 6 cells gives px=25, and
        // h=101 gives py=50.
        float px = w / passwordLength / 2;
        float py = h / 2;
        for (int i = 0; i < textLength; i++) {
            // Centre of cell i: with w=300 and 6 cells, i=2 gives 25+600/6=125.
            float cx = px + (w * i / passwordLength);
            if (isComm) {
                canvas.drawCircle(cx, py, passwordWidth, passwordPaint);
            } else {
                // The star is shifted by fixed pixel offsets from the cell centre so it sits
                // roughly centred.
                canvas.drawText(getResources().getString(R.string.draw_text_star), cx - 12, py + 30, passwordPaint);
            }
        }

        // Reported from drawing, not from text change, so the same length can repeat on redraws;
        // lengths above passwordLength are never reported.
        if (mPasswordChangeCB != null && textLength <= passwordLength) { //0~passwordLength
            // Fires on every draw, including redraws with an unchanged length.
            mPasswordChangeCB.onChangeLength(textLength);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        textLength = text.toString().length();
        // Forces onDraw, which both repaints the marks and reports the new length.
        invalidate();
    }

    public int getBorderColor() {
        return borderColor;
    }

    /**
     * onDraw reapplies borderColor to the paint on every draw anyway.
     */
    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        borderPaint.setColor(borderColor);
        invalidate();
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
        borderPaint.setStrokeWidth(borderWidth);
        invalidate();
    }

    public float getBorderRadius() {
        return borderRadius;
    }

    public void setBorderRadius(float borderRadius) {
        this.borderRadius = borderRadius;
        invalidate();
    }

    /**
     * Pass null to stop length reports.
     */
    public void setPasswordChangeCB(PasswordChangeCallback mPasswordChangeCB) {
        this.mPasswordChangeCB = mPasswordChangeCB;
    }

    public int getPasswordLength() {
        return passwordLength;
    }

    /**
     * A value of 0 would make onDraw divide by zero.
     */
    public void setPasswordLength(int passwordLength) {
        this.passwordLength = passwordLength;
        invalidate();
    }

    public int getPasswordColor() {
        return passwordColor;
    }

    /**
     * The colour stored here is overwritten in onDraw by the colour that isComm selects.
     */
    public void setPasswordColor(int passwordColor) {
        this.passwordColor = passwordColor;
        passwordPaint.setColor(passwordColor);
        invalidate();
    }

    public float getPasswordWidth() {
        return passwordWidth;
    }

    /**
     * Also changes the dot radius, because onDraw draws circles with passwordWidth.
     */
    public void setPasswordWidth(float passwordWidth) {
        this.passwordWidth = passwordWidth;
        passwordPaint.setStrokeWidth(passwordWidth);
        invalidate();
    }

    public float getPasswordRadius() {
        return passwordRadius;
    }

    public void setPasswordRadius(float passwordRadius) {
        this.passwordRadius = passwordRadius;
        invalidate();
    }

    /**
     * Receives the entered length from onDraw, 0 to passwordLength, possibly repeatedly.
     */
    public interface PasswordChangeCallback {
        void onChangeLength(int length);
    }
}
