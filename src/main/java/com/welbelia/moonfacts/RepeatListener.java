/*
 * Turns one press into a series of clicks. ACTION_DOWN clicks at once and schedules mRepeatTask on
 * the Handler, and the task reschedules itself before each click it makes. ACTION_UP or
 * ACTION_CANCEL removes the pending task, which ends the series. mDownView carries the pressed
 * view to the repeated clicks.
 */
package com.welbelia.moonfacts;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that clicks once when a button is pressed, again after initialInterval ms and
 * then every normalInterval ms until the button is released.
 */
public class RepeatListener implements View.OnTouchListener {

    /**
     * Bound to the Looper of the thread that builds the listener, so the repeat task runs on that
     * thread.
     */
    private final Handler mHandler = new Handler();
    private final int mInitialInterval;
    private final int mNormalInterval;
    private final View.OnClickListener mClickListener;
    private View mDownView;

    private final Runnable mRepeatTask = new Runnable() {
        @Override
        public void run() {
            // Rescheduled before the click, so the time onClick takes does not delay the next run.
            mHandler.postDelayed(this, mNormalInterval);
            mClickListener.onClick(mDownView);
        }
    };

    public RepeatListener(int initialInterval, int normalInterval, View.OnClickListener clickListener) {
        mInitialInterval = initialInterval;
        mNormalInterval = normalInterval;
        mClickListener = clickListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Drops a task left over from an earlier press, so only one series runs at a time.
                mHandler.removeCallbacks(mRepeatTask);
                mHandler.postDelayed(mRepeatTask, mInitialInterval);
                mDownView = view;
                view.setPressed(true);
                mClickListener.onClick(view);
                // Returning true consumes the down event, so this listener also receives the UP or
                // CANCEL that stops the series.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mHandler.removeCallbacks(mRepeatTask);
                view.setPressed(false);
                mDownView = null;
                return true;
        }
        // Other actions, such as moves, are not consumed and leave the repeating running.
        return false;
    }
}
