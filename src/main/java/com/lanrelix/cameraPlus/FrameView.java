/*
 * Draws a fixed green outline box in the middle of the view, recomputed from the view's current
 * size on every draw.
 */
package com.lanrelix.cameraPlus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class FrameView extends View {

    private Paint paint;

    public FrameView(Context context) {
        super(context);
        init();
    }

    public FrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setColor(Color.GREEN); // 方框颜色
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5); // 方框宽度
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Integer division sets the box. For example, 1080×1920 gives left 360, top 640−70=570,
        // right 720 and bottom 1280.
        super.onDraw(canvas);
        // 在画布中间绘制一个方框
        canvas.drawRect(getWidth() / 3,
                getHeight() / 3 - 70,
                getWidth() * 2 / 3,
                getHeight() * 2 / 3,
                paint);
    }
}
