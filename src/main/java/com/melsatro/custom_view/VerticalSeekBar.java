package com.melsatro.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing upright: 0 at the bottom, max at the top. It is measured and drawn as a
 * horizontal SeekBar turned by -90 degrees, and handles touches itself, so it also reports the
 * start and end of a drag to its listener (the equalizer applies a band only when a drag ends).
 */
public class VerticalSeekBar extends SeekBar {
    private OnSeekBarChangeListener onSeekBarChangeListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The listener is kept here too, because SeekBar's own start/stop notifications only come
     * from its horizontal touch handling, which this bar replaces.
     */
    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        onSeekBarChangeListener = listener;
        super.setOnSeekBarChangeListener(listener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // the horizontal bar inside is as long as this view is high
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // the horizontal bar's start ends up at the bottom, its end at the top
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    /**
     * SeekBar places the thumb with the view's real width; laying the bar out again puts it at
     * the right height.
     */
    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                if (onSeekBarChangeListener != null) {
                    onSeekBarChangeListener.onStartTrackingTouch(this);
                }
                setProgressFromY(event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                setProgressFromY(event.getY());
                break;
            case MotionEvent.ACTION_UP:
                setProgressFromY(event.getY());
                // fall through: a drag ends on UP as on CANCEL
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (onSeekBarChangeListener != null) {
                    onSeekBarChangeListener.onStopTrackingTouch(this);
                }
                break;
        }
        return true;
    }

    /**
     * Turned, the bar's left padding is the gap at the bottom and its right padding the gap at
     * the top; y is clamped to the track between them.
     */
    private void setProgressFromY(float y) {
        int trackLength = getHeight() - getPaddingLeft() - getPaddingRight();
        if (trackLength <= 0) {
            return;
        }
        float fraction = (getHeight() - getPaddingLeft() - y) / trackLength;
        setProgress(Math.round(Math.max(0f, Math.min(1f, fraction)) * getMax()));
    }
}
