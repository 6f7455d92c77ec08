/*
 * Draws its text raised from the baseline by two thirds of the font ascent, while reporting the
 * plain measured width so layout spaces it like ordinary text.
 */
package net.zenvalin.android.client.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

class AscentAdjustSpan extends ReplacementSpan
{
    final SubtaskPagerAdapter owner;

    AscentAdjustSpan(SubtaskPagerAdapter owner)
    {
        this.owner = owner;
    }


    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint)
    {
        // raise the text by two thirds of the font ascent
        int ascent = paint.getFontMetricsInt().ascent * 2 / 3;
        canvas.drawText(text, start, end, x, y + ascent, paint);
    }


    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
    {
        return Math.round(paint.measureText(text, start, end));
    }

}
