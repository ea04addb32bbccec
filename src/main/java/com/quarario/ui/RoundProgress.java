/*
 * Draws a circular progress ring that setProgress updates. setProgress clamps the percent and
 * calls invalidate, and onDraw then paints three things with one shared Paint: a light grey full
 * circle, a dark blue arc for the percent, and the percent as centred text. Every size is taken
 * from the smaller side of the view, so the ring fits a non-square view.
 */
package com.quarario.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环下载进度: 灰色底环上用深蓝色画出 progress% 的弧和百分比, 在蓝色启动页上也看得清
 */
public class RoundProgress extends View {
    /**
     * One Paint serves every draw; onDraw sets style, width and colour before each use, so what
     * one draw leaves behind never leaks into the next.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Kept as a field and refilled in onDraw, so drawing the arc does not allocate on every frame.
     */
    private final RectF mOval = new RectF();
    private int progress;

    public RoundProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Clamps to 0..100, so 150 becomes 100 and -5 becomes 0, and the arc never overruns a full
     * turn.
     */
    public void setProgress(int percent) {
        progress = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is a tenth of the smaller side; in a 200x100 view it is 10px.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        // The stroke is centred on the circle's path, so taking a whole stroke off the half-side
        // leaves half a stroke of margin: in the 200x100 view, 50 - 10 gives a radius of 40.
        float radius = Math.min(getWidth(), getHeight()) / 2f - stroke;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // STROKE must be set again here, because the text drawn at the end of the last frame left
        // the Paint on FILL.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawCircle(cx, cy, radius, mPaint);
        mPaint.setColor(Color.rgb(0x08, 0x20, 0x4f));
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // Starts at -90 degrees, which is 12 o'clock, and sweeps clockwise; progress 25 gives a 90
        // degree sweep that ends at 3 o'clock.
        canvas.drawArc(mOval, -90, 360 * progress / 100f, false, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(radius / 2f);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative, so subtracting half of descent + ascent moves the baseline down by
        // half the glyph height and centres the text on cy.
        canvas.drawText(progress + "%", cx, cy - (mPaint.descent() + mPaint.ascent()) / 2f, mPaint);
    }
}
