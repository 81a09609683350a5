/*
 * Lets two fingers touch two different children of a LinearLayout at once. It tracks two pointer
 * ids, primary and secondary, each with its own child target. On every event getPointerIndexes
 * updates the ids from the pointers present. The event is then dispatched once for the primary
 * pointer and, while a secondary is tracked, again on a copy whose second-pointer down or up
 * becomes a plain down or up. For each pointer, a down picks the topmost visible child under it as
 * target, later events go to that target in its own coordinates, and up or cancel clears it.
 */
package com.calladex.calladex;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class MultiTouchLinearLayout extends LinearLayout {
    private final Rect mTempRect = new Rect();
    private View mMotionTarget1, mMotionTarget2;
    private int mGroupFlags = 0;

    private static final int FLAG_DISALLOW_INTERCEPT = 0x80000;
    private int primaryMotionEventId = -1;
    private int secondaryMotionEventId = -1;

    public MultiTouchLinearLayout(Context context) {
        super(context);
    }

    public MultiTouchLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    // Turns a second pointer's down/up into a plain down/up
    private MotionEvent getEventFromSecondaryClick(MotionEvent inputEvent) {
        // The event is changed in place, so the caller passes a copy. Only pointer index 1 is
        // matched; a down or up of any other pointer passes through unchanged.
        switch (inputEvent.getAction()) {
        case MotionEvent.ACTION_POINTER_2_DOWN:
            inputEvent.setAction(MotionEvent.ACTION_DOWN);
            break;
        case MotionEvent.ACTION_POINTER_2_UP:
            inputEvent.setAction(MotionEvent.ACTION_UP);
            break;
        default:
            break;
        }
        return inputEvent;
    }

    /**
     * Keeps the tracked ids in step with the pointers present. Example: primary 0, secondary 1,
     * then finger 0 lifts and only pointer 1 remains; secondary matches, so target 2 moves to
     * target 1, primary becomes 1 and secondary -1.
     */
    private void getPointerIndexes(MotionEvent inputEvent) {
        if (inputEvent.getPointerCount() == 0) {
            primaryMotionEventId = -1;
            secondaryMotionEventId = -1;
            return;
        }
        if (inputEvent.getPointerCount() == 1) {
            int newId = inputEvent.getPointerId(0);
            if (secondaryMotionEventId == newId) {
                mMotionTarget1 = mMotionTarget2;
            }
            primaryMotionEventId = newId;
            secondaryMotionEventId = -1;
            return;
        }
        boolean primFound = false;
        boolean secFound = false;
        // After the loop this holds the id of the last pointer, which becomes the new secondary if
        // only primary was found.
        int secondaryCandidate = -1;
        for (int i = 0; i < inputEvent.getPointerCount(); i++) {
            secondaryCandidate = inputEvent.getPointerId(i);
            if (primaryMotionEventId == secondaryCandidate) {
                primFound = true;
            }
            if (secondaryMotionEventId == secondaryCandidate) {
                secFound = true;
            }
        }
        // If neither tracked id is present, primary resets to the first pointer's id and both
        // targets are dropped.
        if (!primFound && !secFound) {
            primaryMotionEventId = inputEvent.getPointerId(0);
            mMotionTarget1 = null;
            secondaryMotionEventId = -1;
            mMotionTarget2 = null;
            return;
        }
        // The primary finger left but the secondary stayed, so the secondary takes over as primary
        // along with its target.
        if (!primFound && secFound) {
            mMotionTarget1 = mMotionTarget2;
            primaryMotionEventId = secondaryMotionEventId;
            secondaryMotionEventId = -1;
            return;
        }
        // Example: primary 0 tracked, pointers 0 and 1 present, so secondary becomes 1 with no
        // target until its next down.
        if (primFound && !secFound) {
            secondaryMotionEventId = secondaryCandidate;
            mMotionTarget2 = null;
            return;
        }
        // Both tracked ids are still present, so nothing changes.
        return;

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent inputEvent) {
        boolean retPrim = false;
        boolean retSec = false;
        getPointerIndexes(inputEvent);
        retPrim = dispatchTouchEventTarget(inputEvent, 0);
        if (secondaryMotionEventId != -1) {
            // A copy carries the secondary click, so the caller's event keeps its action.
            MotionEvent ev = getEventFromSecondaryClick(MotionEvent.obtain(inputEvent));
            retSec = dispatchTouchEventTarget(ev, 1);
            ev.recycle();
        }
        return retPrim || retSec;
    }

    /**
     * Dispatches ev for one tracked pointer: index 0 uses the primary id and mMotionTarget1, index
     * 1 uses the secondary id and mMotionTarget2.
     */
    private boolean dispatchTouchEventTarget(MotionEvent ev, int index) {
        final int action = ev.getAction();
        float xf = ev.getX(ev.findPointerIndex(index == 0 ? primaryMotionEventId : secondaryMotionEventId));
        float yf = ev.getY(ev.findPointerIndex(index == 0 ? primaryMotionEventId : secondaryMotionEventId));
        // Adding scroll turns view coordinates into the space getHitRect uses. Example: x 50 with
        // scrollX 20 gives 70, and a child with left 60 then gets x 10.
        float scrolledXFloat = xf + this.getScrollX();
        float scrolledYFloat = yf + this.getScrollY();
        final Rect frame = mTempRect;

        final boolean disallowIntercept = (mGroupFlags & FLAG_DISALLOW_INTERCEPT) != 0;

        if (action == MotionEvent.ACTION_DOWN) {
            // A new down drops this pointer's old target before hit testing.
            if ((index == 0 ? mMotionTarget1 : mMotionTarget2) != null) {
                if (index == 0) {
                    mMotionTarget1 = null;
                } else {
                    mMotionTarget2 = null;
                }
            }

            // If we're disallowing intercept or if we're allowing and we didn't
            // intercept
            if (disallowIntercept || !onInterceptTouchEvent(ev)) {
                // reset this event's action (just in case)
                ev.setAction(MotionEvent.ACTION_DOWN);

                final int scrolledXInt = (int) scrolledXFloat;
                final int scrolledYInt = (int) scrolledYFloat;
                final int count = this.getChildCount( );

                // Children are walked from last to first, so the one drawn on top wins where hit
                // rectangles overlap; an invisible child still counts while it has an animation.
                for (int i = count - 1; i >= 0; i--) {
                    final View child = getChildAt(i);
                    if ((child.getVisibility() == View.VISIBLE)
                            || (child.getAnimation() != null)) {
                        child.getHitRect(frame);
                        if (frame.contains(scrolledXInt, scrolledYInt)) {
                            // On the secondary pass the primary pointer's child is skipped, so
                            // this search never gives both pointers the same child.
                            if (child != mMotionTarget1 || index != 1) {
                                final float xc = scrolledXFloat - child.getLeft();
                                final float yc = scrolledYFloat - child.getTop();
                                ev.setLocation(xc, yc);
                                if (child.dispatchTouchEvent(ev)) {
                                    // Event handled, we have a target now.
                                    if (index == 0) {
                                        mMotionTarget1 = child;
                                    } else {
                                        mMotionTarget2 = child;
                                    }
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }

        boolean isUpOrCancel = (action == MotionEvent.ACTION_UP)
                || (action == MotionEvent.ACTION_CANCEL);

        // Up or cancel ends the gesture, so the disallow flag is cleared for the next one.
        if (isUpOrCancel) {
            mGroupFlags &= ~FLAG_DISALLOW_INTERCEPT;
        }

        final View target = (index == 0 ? mMotionTarget1 : mMotionTarget2);
        // No child took the down, so the layout handles the event itself at the pointer's original
        // coordinates.
        if (target == null) {
            ev.setLocation(xf, yf);
            return super.dispatchTouchEvent(ev);
        }

        // If the layout intercepts mid-gesture, the target gets a cancel and is dropped, and true
        // is returned.
        if (!disallowIntercept && onInterceptTouchEvent(ev)) {
            final float xc = scrolledXFloat - target.getLeft();
            final float yc = scrolledYFloat - target.getTop();
            ev.setAction(MotionEvent.ACTION_CANCEL);
            ev.setLocation(xc, yc);
            target.dispatchTouchEvent(ev);
            if (index == 0) {
                mMotionTarget1 = null;
            } else {
                mMotionTarget2 = null;
            }
            return true;
        }

        // The target is cleared before the last dispatch, but target still holds it, so it still
        // receives this up or cancel.
        if (isUpOrCancel) {
            if (index == 0) {
                mMotionTarget1 = null;
            } else {
                mMotionTarget2 = null;
            }
        }

        final float xc = scrolledXFloat - target.getLeft();
        final float yc = scrolledYFloat - target.getTop();
        ev.setLocation(xc, yc);

        return target.dispatchTouchEvent(ev);
    }
}
