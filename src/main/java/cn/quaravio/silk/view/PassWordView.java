/*
 * Draws six dots in a row at mid-height, one centred in each sixth of the width, whatever the
 * input length.
 */
package cn.quaravio.silk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.quaravio.silk.R;

public class PassWordView extends View {

    private int dotColor = 0x666666;
    /**
     * Radius in pixels, not density-scaled.
     */
    private int dotRadius = 8;
    private Paint paint;

    public PassWordView(Context context) {
        super(context);
    }

    public PassWordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PassWordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(getResources().getColor(R.color.color_666666));

        float centerX = getWidth()/2;
        float centerY = getHeight()/2;
        // Half of one sixth, in integer division. Width 601 gives 601/6 = 100 and 100/2 = 50, so
        // the dots sit at 50, 150, 250, 350, 450 and 550.
        float param = getWidth()/6/2;
        for (int i = 0; i < 6; i++) {
            canvas.drawCircle(getWidth()*i/6+param,centerY,dotRadius,paint);
        }
    }
}
