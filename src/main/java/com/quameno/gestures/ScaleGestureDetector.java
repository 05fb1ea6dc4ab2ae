package com.quameno.gestures;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Pinch detector that also reports the scale per axis. It wraps android.view.ScaleGestureDetector;
 * each factor is incremental: the current span divided by the previous span.
 */
public class ScaleGestureDetector
{
    public abstract static class SimpleOnScaleGestureListener
    {
        public abstract boolean onScale(ScaleGestureDetector detector);
    }

    private android.view.ScaleGestureDetector detector;

    public ScaleGestureDetector(Context context, final SimpleOnScaleGestureListener listener)
    {
        detector = new android.view.ScaleGestureDetector(context,
                new android.view.ScaleGestureDetector.SimpleOnScaleGestureListener()
                {
                    @Override
                    public boolean onScale(android.view.ScaleGestureDetector d)
                    {
                        return listener.onScale(ScaleGestureDetector.this);
                    }
                });
        // Only two-finger events arrive here, so the one-finger quick scale stays off.
        detector.setQuickScaleEnabled(false);
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        return detector.onTouchEvent(event);
    }

    public float getScaleFactor()
    {
        return detector.getScaleFactor();
    }

    public float getScaleFactorX()
    {
        return ratio(detector.getCurrentSpanX(), detector.getPreviousSpanX());
    }

    public float getScaleFactorY()
    {
        return ratio(detector.getCurrentSpanY(), detector.getPreviousSpanY());
    }

    public float getFocusX()
    {
        return detector.getFocusX();
    }

    public float getFocusY()
    {
        return detector.getFocusY();
    }

    // A span of 0 (fingers aligned on that axis) gives no change instead of infinity.
    private static float ratio(float current, float previous)
    {
        return (previous > 0 && current > 0) ? current / previous : 1f;
    }
}
