/*
 * A button that draws a white underline along the bottom of its background while checked. Each
 * constructor makes the paint before init sets its color and a stroke of 2 density-independent
 * pixels, e.g. 6 px at density 3. setChecked stores the state and invalidates the view, so onDraw
 * repaints with or without the line.
 */
package com.teltator.android.droidscanbase;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

public class TabButton
        extends android.support.v7.widget.AppCompatButton
{
    private Paint linePaint;
    private boolean checked;

    public TabButton(Context context)
    {
        super(context);
        this.linePaint = new Paint();
        this.init();
    }

    public TabButton(Context context, AttributeSet attributes)
    {
        super(context, attributes);
        this.linePaint = new Paint();
        this.init();
    }

    public TabButton(Context context, AttributeSet attributes, int defStyle)
    {
        super(context, attributes, defStyle);
        this.linePaint = new Paint();
        this.init();
    }

    void init()
    {
        float density = this.getContext().getResources().getDisplayMetrics().density;

        this.checked = false;
        this.linePaint.setColor(Color.WHITE);
        this.linePaint.setStrokeWidth(density * 2.0f);
        return;
    }

    public boolean isChecked()
    {
        return this.checked;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Skipped until the view has a size. The line runs from the background's left edge to
        // right - 1, two pixels above its bottom.
        if ((this.getWidth() != 0) && (this.getHeight() != 0)
                && this.isChecked())
        {
            Rect bounds = this.getBackground().getBounds();
            float startx = bounds.left;
            float endx = bounds.right - 1;
            float y = bounds.bottom - 2;

            canvas.drawLine(startx, y, endx, y, this.linePaint);
        }
    }

    public void setChecked(boolean state)
    {
        this.checked = state;
        this.invalidate();
        return;
    }
}
