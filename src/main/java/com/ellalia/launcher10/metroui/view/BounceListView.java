/*
 * Turns a ListView into a bouncing list: pulling past either end grows padding on an inflated
 * header or footer, and releasing animates it back to zero. Over-scroll distance is gathered in
 * mCurrentOverScroll: overScrollBy feeds it touch deltas, and the internal scroll listener feeds
 * back in when the list scrolls the padded header or footer off-screen again. increaseOverScroll
 * turns the total into header top padding or footer bottom padding, applying it at once during
 * touch. onTouchEvent starts the two-stage return animation on release or cancel. The shared anim
 * field holds whichever animation is running, so a new touch or bounce can cancel it.
 */
package com.ellalia.launcher10.metroui.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ListView;

import com.ellalia.launcher10.metroui.R;

/**
 * Every constructor calls init after super, so the header and footer are in place before any
 * adapter is set.
 */
public class BounceListView extends ListView {
    /**
     * Upper bound on the bounce padding, in dp; init converts it to pixels.
     */
    public static final float OVER_SCROLL_MAX = 100;
    /**
     * Damping factor applied to the over-scroll before it becomes padding.
     */
    public static final float OVER_SCROLL_AMOUNT = 0.7f;
    public static final int OVER_SCROLL_ANIM_DURATION = 400;

    private View mHeaderView;
    private View mFooterView;

    /**
     * Negative while pulled past the top, positive past the bottom. While a finger is down it is
     * held at ten times the pixel scale; onTouchEvent divides it by 10 on release.
     */
    private float mCurrentOverScroll = 0;
    /**
     * OVER_SCROLL_MAX in pixels for this display, e.g. 300 px at a density of 3.
     */
    private float mOverScrollMax = 0;

    public BounceListView(Context context) {
        super(context);
        init(context);
    }

    public BounceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BounceListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BounceListView(Context context, AttributeSet attrs, int defStyle, int defRes){
        super(context, attrs, defStyle, defRes);
        init(context);
    }

    private void init(Context context){
        // The header and footer are inflated without attaching (false) because addHeaderView and
        // addFooterView place them in the list themselves.
        mHeaderView = LayoutInflater.from(context).inflate(R.layout.item_bounce_header, this, false);
        addHeaderView(mHeaderView);
        mFooterView = LayoutInflater.from(context).inflate(R.layout.item_bounce_footer, this, false);
        addFooterView(mFooterView);

        mOverScrollMax = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, OVER_SCROLL_MAX, context.getResources().getDisplayMetrics());

        // The internal listener goes to super, since the overridden setOnScrollListener only
        // stores the caller's listener, which is then forwarded every event.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView listView, int scrollState) {
                if (mScrollListener != null) {
                    mScrollListener.onScrollStateChanged(listView, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The user is pushing back while the header is padded: the list has scrolled the
                // header partly off the top, so that distance is given back to the over-scroll.
                if (mCurrentOverScroll < 0 && mHeaderView.getTop() < 0) {
                    // Multiplied by 10 to match the touch-scale accumulator. For example, a header
                    // top of -3 gives 30, taking -500 to -470.
                    float over = -mHeaderView.getTop() * 10;

                    // The clamp stops the give-back from moving the total past zero onto the
                    // footer side.
                    if (mCurrentOverScroll+over > 0) {
                        over = -mCurrentOverScroll;
                    }

                    if (over > 0) {
                        increaseOverScroll(over, true);
                        // Snaps back to the first position so the shrinking header stays at the
                        // top instead of scrolling away.
                        setSelection(0);
                    }
                } else if (mCurrentOverScroll > 0 && mFooterView.getTop() + mFooterView.getPaddingBottom() > getHeight()) {
                    // The same give-back at the bottom: the footer's padded bottom lies below the
                    // view's height, so the excess, times 10, is negative and shrinks the positive
                    // total toward zero.
                    float over = (getHeight() - (mFooterView.getTop() + mFooterView.getPaddingBottom())) * 10;


                    if (mCurrentOverScroll + over < 0) {
                        over = -mCurrentOverScroll;
                    }

                    if (over < 0) {
                        increaseOverScroll(over, true);
                    }
                }

                // The caller's listener receives the event after the bounce bookkeeping.
                if (mScrollListener != null) {
                    mScrollListener.onScroll(listView, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });

        // Platform over-scroll effects are switched off only when the bounce preference is on
        // (default true), and only at construction.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("scroll_bounce_anim", true))
            setOverScrollMode(OVER_SCROLL_NEVER);
    }

    public float getCurrentOverScroll() {
        return mCurrentOverScroll;
    }

    /**
     * Holds the listener from setOnScrollListener; it may stay null, and each forward checks for
     * that.
     */
    private AbsListView.OnScrollListener mScrollListener = null;

    /**
     * Sets the listener that receives scroll events.
     */
    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        mScrollListener = listener;
    }

    /**
     * super is never called, so the list's own scroll offset does not change on over-scroll; the
     * bounce shows only as padding, and true is returned.
     */
    @Override
    protected boolean overScrollBy (int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent){
        // deltaY is negative when pulling past the top and positive past the bottom, and it adds
        // straight into the accumulator.
        increaseOverScroll(deltaY, isTouchEvent);
        return true;
    }

    /**
     * Empty hook called by increaseOverScroll with the clamped, signed padding value and whether
     * it came from touch.
     */
    protected void onOverScroll(int scroll, boolean touch) {

    }

    /**
     * The non-touch form, used on release to start the animated bounce.
     */
    protected boolean increaseOverScroll(float amount) {
        return increaseOverScroll(amount, false);
    }

    private ValueAnimator anim = null;

    /**
     * Always returns true. The preference is read on every call, so turning it off stops all
     * padding changes at once.
     */
    protected boolean increaseOverScroll(float amount, boolean fromMotionEvent) {
        if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("scroll_bounce_anim", true)) {
            //Increase Over Scroll
            mCurrentOverScroll += amount;

            //Small check to reset
            if (mCurrentOverScroll >= -1 && mCurrentOverScroll <= 1) {
                // Totals within one pixel either way count as no over-scroll, so rounding noise
                // does not keep a bounce alive.
                mCurrentOverScroll = 0;
            }

            //Round Over Scroll
            int over = Math.round(mCurrentOverScroll);

            //If from Motion Event (touch)
            if (fromMotionEvent) {
                //If over scroll [10, inf] or [-10, -inf]
                if (mCurrentOverScroll >= 10 || mCurrentOverScroll <= -10) {
                    // Touch totals are ten times the pixel scale, so they are divided back.
                    // Anything under 10 in size gives no padding, e.g. -500 gives -50 while -7
                    // gives 0.
                    over = Math.round(mCurrentOverScroll / 10f);
                } else {
                    over = 0;
                }
            }

            //Scale over scroll
            over *= OVER_SCROLL_AMOUNT;

            //Limit over scroll!
            if (over > mOverScrollMax) {
                // The clamp runs after the 0.7 scale, which truncates toward zero because over is
                // an int. For example, -50 becomes -35 and -51 becomes -35.7, then -35.
                over = Math.round(mOverScrollMax);
            }

            //Limit over scroll!
            if (over < -mOverScrollMax) {
                over = -Math.round(mOverScrollMax);
            }

            //Header/Footer calculations
            int newHeaderTop = 0;
            // Only one side gets padding: a negative value pads the header top, a positive total
            // pads the footer bottom, and the other side is reset to 0.
            int newFooterBottom = 0;

            //Set up header/footer location
            if (over < 0) {
                newHeaderTop = -over;
            } else if (mCurrentOverScroll > 0) {
                newFooterBottom = over;
            }

            // Subclasses see the value before any padding is applied.
            onOverScroll(over, fromMotionEvent);

            //If from touch event
            if (fromMotionEvent) {
                //If in over scroll (anim), cancel anim
                if (anim != null)
                    anim.cancel();

                //Set padding
                mHeaderView.setPadding(mHeaderView.getPaddingLeft(), newHeaderTop, mHeaderView.getPaddingRight(), mHeaderView.getPaddingBottom());
                // During touch the padding follows the finger directly, and any running bounce
                // animation has already been cancelled so it cannot overwrite it.
                mFooterView.setPadding(mFooterView.getPaddingLeft(), mFooterView.getPaddingTop(), mFooterView.getPaddingRight(), newFooterBottom);

                // True when the list's last adapter position, as the list counts it with header
                // and footer added, is on screen.
                boolean atLastItem = (getLastVisiblePosition() >= getAdapter().getCount() - 1);

                View last = getChildAt(getChildCount() - 1);

                //Check if last item is visible
                if (newFooterBottom > 0 && atLastItem && (last.getTop() + last.getHeight()) <= getHeight()) {
                    // Keeps the list pinned to its end so the growing footer padding shows as a
                    // gap below the last item instead of scrolling it off.
                    setSelection(getAdapter().getCount() - 1);
                }
            } else {
                // A zero total means there is nothing to bounce back, so no animation starts.
                if (mCurrentOverScroll != 0) {
                    // Only when neither side is padded yet, such as a fling reaching an edge, is a
                    // quarter of the target applied at once as the starting point.
                    if (mFooterView.getPaddingBottom() == 0 && mHeaderView.getPaddingTop() == 0) {
                        //Set padding
                        mHeaderView.setPadding(mHeaderView.getPaddingLeft(), newHeaderTop / 4, mHeaderView.getPaddingRight(), mHeaderView.getPaddingBottom());
                        mFooterView.setPadding(mFooterView.getPaddingLeft(), mFooterView.getPaddingTop(), mFooterView.getPaddingRight(), newFooterBottom / 4);

                        boolean atLastItem = (getLastVisiblePosition() >= getAdapter().getCount() - 1);

                        View last = getChildAt(getChildCount() - 1);

                        //Check if last item is visible
                        if (newFooterBottom > 0 && atLastItem && (last.getTop() + last.getHeight()) <= getHeight()) {
                            setSelection(getAdapter().getCount() - 1);
                        }
                    }

                    //Set up animation for when touch finishes
                    if (anim != null)
                        anim.cancel();
                    // The old animation's cancel listener clears anim, and its end listener sees
                    // anim != animation and skips its return stage, so only the new animation
                    // continues.
                    anim = null;
                    //If scrolled down
                    if (newHeaderTop > 0) {
                        // Stage one grows the header padding from a quarter to the full target.
                        // For example, a release at -35 padding animates 8 to 35.
                        anim = ValueAnimator.ofInt(newHeaderTop / 4, newHeaderTop);
                        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                int val = (Integer) animation.getAnimatedValue();
                                mHeaderView.setPadding(mHeaderView.getPaddingLeft(), val, mHeaderView.getPaddingRight(), mHeaderView.getPaddingBottom());
                            }
                        });

                        final int finalNewHeaderTop = newHeaderTop;
                        anim.addListener(new Animator.AnimatorListener() {

                            @Override
                            public void onAnimationStart(Animator animation) {
                                // Do nothing
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                //Cancelled (a new touch or bounce took over): no return animation
                                if (anim != animation)
                                    return;
                                // Stage two runs only if no other bounce replaced this one, and it
                                // eases the header padding from the target back to 0.
                                anim = ValueAnimator.ofInt(finalNewHeaderTop, 0);
                                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        int val = (Integer) animation.getAnimatedValue();
                                        mHeaderView.setPadding(mHeaderView.getPaddingLeft(), val, mHeaderView.getPaddingRight(), mHeaderView.getPaddingBottom());
                                    }
                                });

                                anim.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        // Do nothing
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        anim = null;
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                        anim = null;
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {
                                        // Do nothing
                                    }
                                });
                                anim.setDuration(OVER_SCROLL_ANIM_DURATION);
                                anim.setInterpolator(new DecelerateInterpolator());
                                anim.start();

                                // The accumulator is cleared when the return stage starts, not
                                // when it finishes, so a new drag during it starts from zero.
                                mCurrentOverScroll = 0;
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                anim = null;
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                                // Do nothing
                            }
                        });
                        // If the header is already at least this tall, as after a touch drag,
                        // stage one takes 0 ms and only the return is visible.
                        anim.setDuration(mHeaderView.getPaddingTop() < newHeaderTop ? 50 : 0);
                        anim.setInterpolator(new DecelerateInterpolator());
                        anim.start();
                    }
                    //If scrolled up
                    else if (newFooterBottom > 0) {
                        // The footer mirror of the header case, with a 100 ms grow stage and the
                        // same 400 ms decelerating return to 0.
                        anim = ValueAnimator.ofInt(newFooterBottom / 4, newFooterBottom);
                        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                int val = (Integer) animation.getAnimatedValue();
                                mFooterView.setPadding(mFooterView.getPaddingLeft(), mFooterView.getPaddingTop(), mFooterView.getPaddingRight(), val);

                                // The bottom pin is re-checked on every frame because the changing
                                // footer padding would otherwise let the list drift up from its
                                // end.
                                boolean atLastItem = (getLastVisiblePosition() >= getAdapter().getCount() - 1);

                                View last = getChildAt(getChildCount() - 1);

                                //Check if last item is visible
                                if (val > 0 && atLastItem && (last.getTop() + last.getHeight()) <= getHeight()) {
                                    setSelection(getAdapter().getCount() - 1);
                                }
                            }
                        });

                        final int finalNewFooterBottom = newFooterBottom;
                        anim.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                // Do nothing
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                //Cancelled (a new touch or bounce took over): no return animation
                                if (anim != animation)
                                    return;
                                anim = ValueAnimator.ofInt(finalNewFooterBottom, 0);
                                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        int val = (Integer) animation.getAnimatedValue();
                                        mFooterView.setPadding(mFooterView.getPaddingLeft(), mFooterView.getPaddingTop(), mFooterView.getPaddingRight(), val);

                                        boolean atLastItem = (getLastVisiblePosition() >= getAdapter().getCount() - 1);

                                        View last = getChildAt(getChildCount() - 1);

                                        //Check if last item is visible
                                        if (val > 0 && atLastItem && (last.getTop() + last.getHeight()) <= getHeight()) {
                                            setSelection(getAdapter().getCount() - 1);
                                        }
                                    }
                                });

                                anim.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        // Do nothing
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        anim = null;
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                        anim = null;
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {
                                        // Do nothing
                                    }
                                });
                                anim.setDuration(OVER_SCROLL_ANIM_DURATION);
                                anim.setInterpolator(new DecelerateInterpolator());
                                anim.start();

                                mCurrentOverScroll = 0;
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                anim = null;
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                                // Do nothing
                            }
                        });
                        // As with the header, stage one is skipped (0 ms) when the footer is
                        // already padded at least to the target.
                        anim.setDuration(mFooterView.getPaddingBottom() < newFooterBottom ? 100 : 0);
                        anim.setInterpolator(new DecelerateInterpolator());
                        anim.start();
                    }
                }
            }
        }

        return true;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent ev) {
        // The bounce-back starts only when a gesture ends with over-scroll left; over-scroll from
        // other sources waits for the next release.
        if ((ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) && mCurrentOverScroll != 0) {
            // Converts the touch-scale total to pixel scale before the non-touch pass. For
            // example, -500 becomes -50, which gives the same 35 px header the drag showed.
            mCurrentOverScroll /= 10;

            // An amount of 0 only re-evaluates the current total, with fromMotionEvent false,
            // which launches the return animation.
            increaseOverScroll(0);
        }

        // The event always reaches ListView as well, so normal scrolling, flinging and clicks
        // still happen.
        return super.onTouchEvent(ev);
    }
}
