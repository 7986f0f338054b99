/*
 * Draws a circular progress gauge with three parts: a dark-gray track arc, a red arc whose sweep
 * scales with progress/maxValue, and a red dot at the arc's tip. setProgress stores the value and
 * invalidates the view, so onDraw repaints with it. onMeasure reads the stroke widths of
 * strokePaint and trackPaint, so both must be set before the view is measured. When two or more
 * gradientColors are set, it also gives trackPaint a vertical, mirrored LinearGradient.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

public final class ArcProgressView extends View {
    public int startAngle;
    public int progress;
    public int maxValue;
    public Paint strokePaint;
    public Paint trackPaint;

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE); // 设置描边样式

        // The radius is the measured width less a 10-pixel margin on each side. For a width of 220
        // the radius is 100 and the bounds run from 10 to 210 on both axes, taken from width
        // alone.
        float size = (getMeasuredWidth() - 20) / 2.0f; //圆半径
        float lineLength = size;//线长
        RectF rect = new RectF(10, 10, size * 2 + 10, 10 + size * 2); //用于定义的圆弧的形状和大小的界限
        paint.setStrokeWidth(5); // 线宽
        paint.setColor(Color.DKGRAY); // 底线色

        canvas.drawArc(rect, startAngle, 298, false, paint); // 画底圆弧
        paint.setStrokeWidth(5); // 线宽
        paint.setColor(Color.RED); // 进度线色
        // The sweep maps progress onto at most 300 degrees clockwise from startAngle, so maxValue
        // must be nonzero; 50 of 100 gives 150 degrees.
        canvas.drawArc(rect, startAngle, (float) progress * 300 / maxValue, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(20);
        paint.setColor(Color.RED);
        // Adding 90 degrees and using sin for x and minus cos for y reduces to centre plus radius
        // times (cos, sin) of the end angle. This puts the dot at the tip: startAngle 120 with a
        // 150-degree sweep ends at 270, the top. Here progress*300/maxValue is integer division,
        // so the dot angle is truncated to whole degrees.
        canvas.drawCircle(
                (float) (10 + size + lineLength * Math.sin(((progress * 300 / maxValue + startAngle + 90) * Math.PI / 180))),
                (float) (10 + size - lineLength * Math.cos(((progress * 300 / maxValue + startAngle + 90) * Math.PI / 180))),
                10, paint);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);


        int w = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int h = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        float s = Math.min(w, h);

        // strokeWidth holds a side length here: the smaller padded side less the wider of the two
        // strokes.
        int strokeWidth = (int) (s - Math.max(strokePaint.getStrokeWidth(), trackPaint.getStrokeWidth()));


        int left = getPaddingLeft() + (w - strokeWidth) / 2;
        int top = getPaddingTop() + (h - strokeWidth) / 2;
        int right = left + strokeWidth;
        int bottom = top + strokeWidth;

        new RectF(left, top, right, bottom);

        // 判断渐变是否可用
        if (gradientColors != null && gradientColors.length > 1) {
            trackPaint.setShader(
                    new LinearGradient(
                            0,
                            0,
                            0,
                            getMeasuredWidth(),
                            gradientColors,
                            null,
                            Shader.TileMode.MIRROR
                    )
            );
        }
    }
    public int[] gradientColors;

    public ArcProgressView(Context context) {
        super(context);
    }
    public final void setProgress(int value) {
        progress = value;
        invalidate();
    }
}
