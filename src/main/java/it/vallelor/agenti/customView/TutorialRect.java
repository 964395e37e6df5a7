/*
 * A view that outlines one fixed rectangle with a 5-pixel magenta stroke on a transparent canvas;
 * the constructor takes edges as top, left, right, bottom and reorders them into `Rect`'s left,
 * top, right, bottom.
 */
package it.vallelor.agenti.customView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class TutorialRect extends View
{
    private Paint paint;
    private Rect rectangle;

    public TutorialRect(Context context, int top, int left, int right, int bottom)
    {
        super(context);

        rectangle = new Rect(left, top, right, bottom);
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
        paint.setColor(Color.MAGENTA);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.drawColor(Color.TRANSPARENT);
        canvas.drawRect(rectangle, paint);
    }
}
