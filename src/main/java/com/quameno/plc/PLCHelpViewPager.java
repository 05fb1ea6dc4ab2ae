package com.quameno.plc;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The help screen's ViewPager (id container). With paging disabled it ignores touches, so the
 * pages change only from code.
 */
public class PLCHelpViewPager extends ViewPager
{
    private boolean pagingEnabled = true;

    public PLCHelpViewPager(Context context)
    {
        super(context);
    }

    public PLCHelpViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled)
    {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }
}
