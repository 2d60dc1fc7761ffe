/*
 * Turns touch gestures on the radio screen into moving the shown article view and switching
 * articles or sections. While a finger drags, the gesture listener shifts the switcher's current
 * view along one locked axis, using view bounds from Honeycomb on and layout margins before it. A
 * fling clears the axis lock and calls one of the four play methods. Each of those resets the
 * margins of the switcher's other view before the base class switches, so a view dragged earlier
 * comes back unshifted.
 */
package com.evsanor.pressreader.android;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class Radio extends RadioActivity {

    /**
     * Returns the listener for the base class's gesture detection, which is what gives this screen
     * drag-and-fling navigation.
     */
    @Override
    protected GestureDetector.OnGestureListener createGestureListener() {
        return new GestureListener();
    }

    @Override
    protected void playNextArticle() {
        // Sometime ScrollView Margin may be changed, return to defaults...
        resetViewMargins(mViewSwitcher.getNextView(), 0);
        super.playNextArticle();
    }

    @Override
    protected void playPrevArticle() {
        // Sometime ScrollView Margin may be changed, return to defaults...
        resetViewMargins(mViewSwitcher.getNextView(), 0);
        super.playPrevArticle();
    }

    @Override
    protected void playNextSection() {
        // Sometime ScrollView Margin may be changed, return to defaults...
        resetViewMargins(mViewSwitcher.getNextView(), 0);
        super.playNextSection();
    }

    @Override
    protected void playPrevSection() {
        // Sometime ScrollView Margin may be changed, return to defaults...
        resetViewMargins(mViewSwitcher.getNextView(), 0);
        super.playPrevSection();
    }
    /**
     * Drag state lives in mScrollDirection. Null means no axis has been chosen yet. Once it is
     * set, later scroll events stay on that axis until onFling clears it.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        //Smooth gestures
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // View.setLeft and its siblings exist only from API 11, so older devices move the view
            // through margins instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                return onScrollInternal(e1, e2, distanceX, distanceY);
            } else {
                return onScrollInternal_2x(e1, e2, distanceX, distanceY);
            }
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private boolean onScrollInternal(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean result = false;
            if (mIssue != null) {
                View sv = mViewSwitcher.getCurrentView();
                // An axis is chosen only while no direction is set, and the larger distance wins:
                // distanceX 12 with distanceY 4 chooses horizontal. Distances are the previous
                // position minus the current one, so a positive distanceX is a leftward finger
                // move.
                if ((mScrollDirection == null && Math.abs(distanceX) > Math.abs(distanceY)) || ScrollDirection.isHorizontalDirection(mScrollDirection)) {
                    // Refuses a rightward drag on the first article of the first section and a
                    // leftward drag on the last article. In both cases it returns false without
                    // moving anything.
                    if ((distanceX < 0 && mIssue.mCurrentArticle == 0 && mIssue.mCurrentSection == 0) ||
                            (distanceX > 0 && isLastArticle())) {
                        return result;
                    }
                    mScrollDirection = distanceX > 0 ? ScrollDirection.NextArticle : ScrollDirection.PreviousArticle;

                    // Moving both edges by the same amount shifts the view without resizing it.
                    // The cast truncates, so a distance of 12.8 moves 12 pixels.
                    sv.setLeft(sv.getLeft() - (int) distanceX);
                    sv.setRight(sv.getRight() - (int) distanceX);
                } else {
                    // Refuses a vertical drag toward a previous section from section 0, and toward
                    // a next section when the current section equals getSectionsCount().
                    if ((distanceY < 0 && mIssue.mCurrentSection == 0) ||
                            (distanceY > 0 && mIssue.mCurrentSection == mIssue.getSectionsCount())) {
                        return result;
                    }
                    mScrollDirection = distanceY > 0 ? ScrollDirection.NextSection : ScrollDirection.PreviousSection;

                    sv.setTop(sv.getTop() - (int) distanceY);
                    sv.setBottom(sv.getBottom() - (int) distanceY);
                }
                result = true;
            }
            return result;
        }

        private boolean onScrollInternal_2x(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean result = false;
            if (mIssue != null) {
                View sv = mViewSwitcher.getCurrentView();
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) sv.getLayoutParams();
                if ((mScrollDirection == null && Math.abs(distanceX) > Math.abs(distanceY)) || ScrollDirection.isHorizontalDirection(mScrollDirection)) {
                    if ((distanceX < 0 && mIssue.mCurrentArticle == 0 && mIssue.mCurrentSection == 0) ||
                            (distanceX > 0 && isLastArticle())) {
                        return result;
                    }
                    mScrollDirection = distanceX > 0 ? ScrollDirection.NextArticle : ScrollDirection.PreviousArticle;

                    // Before Honeycomb the offset is kept in the left or top margin. It builds up
                    // across scroll events until resetViewMargins sets it back to 0.
                    lp.leftMargin -= (int) distanceX;
                } else {
                    if ((distanceY < 0 && mIssue.mCurrentSection == 0) ||
                            (distanceY > 0 && mIssue.mCurrentSection == mIssue.getSectionsCount())) {
                        return result;
                    }
                    mScrollDirection = distanceY > 0 ? ScrollDirection.NextSection : ScrollDirection.PreviousSection;
                    lp.topMargin -= (int) distanceY;
                }
                // The changed params must be set back on the view so that it lays out again at the
                // new margin.
                sv.setLayoutParams(lp);
                result = true;
            }
            return result;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Clearing the lock lets the next drag choose its axis afresh.
            mScrollDirection = null;
            // The faster axis wins. A negative velocityX (leftward fling) goes to the next article
            // and a negative velocityY (upward) to the next section. The method returns true in
            // every case.
            if (Math.abs(velocityX) > Math.abs(velocityY)) {
                if (velocityX < 0) {
                    playNextArticle();
                } else {
                    playPrevArticle();
                }
            } else {
                if (velocityY < 0) {
                    playNextSection();
                } else {
                    playPrevSection();
                }
            }

            return true;
        }
    }

    /**
     * Sets all four margins to m, and callers pass 0 to undo the offset the pre-Honeycomb drag
     * applies. The cast requires the view's layout params to be margin params, which the drag path
     * also assumes.
     */
    private void resetViewMargins(View view, int m) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        lp.setMargins(m, m, m, m);
        view.setLayoutParams(lp);
    }
}
