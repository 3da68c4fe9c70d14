/*
 * Turns a vertical ScrollView into one whose single child stretches with extra top or bottom
 * padding when the user drags or flings past either end, then eases back. The scroll callbacks
 * (overScrollBy and onScrollChanged) and the touch release feed deltas into increaseOverScroll.
 * That method keeps a running over-scroll total in mCurrentOverScroll and turns it into child
 * padding, set directly during a drag and through chained ValueAnimators otherwise. The touch
 * handlers also do their own click and long-press detection, with onInterceptTouchEvent scheduling
 * the long-press check on ACTION_DOWN. The bounce only runs while the "scroll_bounce_anim"
 * preference is true, which is its default.
 */
package com.ellalia.launcher10.metroui.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.ScrollView;

public class BounceScrollView extends ScrollView
{
	/**
	 * Scale applied to the rounded over-scroll total before it becomes padding; the product is
	 * stored back into an int, so it is truncated toward zero.
	 */
	public static final float OVER_SCROLL_AMOUNT=0.7f;
	/**
	 * Padding cap in dp; init converts it to pixels and stores it in mOverScrollMax.
	 */
	public static final float OVER_SCROLL_MAX=100f;
    /**
     * Milliseconds for the ease back from full padding to zero.
     */
    public static final int OVER_SCROLL_ANIM_DURATION=400;

    /**
     * This view's own top and bottom padding, captured in init and added into getMaxScrollY.
     */
    private int mDefaultPaddingTop, mDefaultPaddingBottom;

    private float mTapDownX=0, mTapDownY=0;
    /**
     * mTapCancelled is set once a gesture is cancelled or moves past the touch slop. mDoneLongTap
     * records that a long click was consumed, so the matching ACTION_UP does not also click.
     */
    private boolean mTapCancelled=false, mDoneLongTap=false;
    private int mTouchSlop;

    /**
     * Posted on ACTION_DOWN with the long-press timeout; it does nothing if the gesture was
     * cancelled in the meantime.
     */
    private Runnable mLongTapRunnable=new Runnable()
    {
        @Override
        public void run()
        {
            if(!mTapCancelled)
            {
                if(performLongClick())
                {
                    mDoneLongTap=true;
                }
            }
        }
    };

    /**
     * Signed running total: negative means pulled past the top, positive means past the bottom.
     * During a drag it is held at ten times the scale used when not dragging; onTouchEvent
     * converts it on release.
     */
    private float mCurrentOverScroll=0;
	/**
	 * The single active padding animation, or null; later events stop an older bounce by
	 * cancelling or replacing it.
	 */
	private ValueAnimator mAnim;
	private float mOverScrollMax=0;
    /**
     * When false, onTouchEvent returns false and onInterceptTouchEvent never intercepts.
     */
    private boolean mScrollingEnabled=true;

	public BounceScrollView(Context context)
	{
		super(context);
        init(context);
	}

	public BounceScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
        init(context);
	}

	public BounceScrollView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
        init(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public BounceScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
	}

    private void init(Context context)
    {
        mDefaultPaddingTop=getPaddingTop();
        mDefaultPaddingBottom=getPaddingBottom();
        // 100 dp in pixels, for example 300 px at density 3.
        mOverScrollMax=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, OVER_SCROLL_MAX, context.getResources().getDisplayMetrics());
        mTouchSlop=ViewConfiguration.get(context).getScaledTouchSlop();

        SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
        // Turns off the platform edge effect while the padding bounce is in use.
        if(prefs.getBoolean("scroll_bounce_anim", true))
        {
            setOverScrollMode(OVER_SCROLL_NEVER);
        }
    }

	/**
	 * Scroll offset at which the bottom of the child is reached, counting this view's original
	 * padding. It needs a child at index 0. A result of zero or less means the content fits, and
	 * onInterceptTouchEvent then does not intercept.
	 */
	public int getMaxScrollY()
	{
		return (getChildAt(0).getHeight() - getHeight()) + mDefaultPaddingTop + mDefaultPaddingBottom;
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent)
	{
		// True when this delta would take scrollY below 0 or past getMaxScrollY. For example,
		// scrollY 5 with deltaY -8 gives -3, so -8 is added to the total. The super call runs
		// either way.
		if(((scrollY<=-deltaY && (scrollY+deltaY)<0) || (scrollY>=(getMaxScrollY()-deltaY) && (scrollY+deltaY)>getMaxScrollY())))
		{
			increaseOverScroll(deltaY, isTouchEvent);
		}

		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldX, int oldY)
	{
		// When the content scrolls down while a top over-scroll is showing, the over-scroll is
		// consumed at ten times the scroll distance. A 3 px scroll takes 30 off a total of -50,
		// leaving -20. The clamp stops it crossing zero, so a total of -15 gets only +15.
		if(mCurrentOverScroll<0 && y>oldY)
		{
			float amount=(y-oldY)*10;

			if((mCurrentOverScroll+amount)>0)
			{
				amount=-mCurrentOverScroll;
			}

			if(amount>0)
			{
				increaseOverScroll(amount, true);

				// Keeps the scroll pinned to the top while the top padding shrinks;
				// super.onScrollChanged is skipped in both over-scroll branches.
				if((getScrollY()-amount)<=0)
				{
					scrollTo(getScrollX(), 0);
				}
			}
		}
		else if(mCurrentOverScroll>0 && y<oldY)
		{
			// The bottom case drains at five times the scroll delta, with the same clamp at zero.
			float amount=(y-oldY)*5;

			if((mCurrentOverScroll+amount)<0)
			{
				amount=-mCurrentOverScroll;
			}

			if(amount<0)
			{
				increaseOverScroll(amount, true);
			}
		}
		else
		{
			super.onScrollChanged(x, y, oldX, oldY);
		}
	}

	/**
	 * Non-touch form, used on release, which leads to the animated bounce.
	 */
	protected boolean increaseOverScroll(float amount)
	{
		return increaseOverScroll(amount, false);
	}

	/**
	 * Adds amount to the total and turns the total into top or bottom child padding. It always
	 * returns true, and when the preference is off it does nothing else. Example while dragging
	 * with a total of -250: round(-250/10) is -25, and times 0.7 truncates to -17, so the child
	 * gets 17 px of top padding. Totals within ±1 snap to zero, and while dragging, totals within
	 * ±9 give no padding at all.
	 */
	protected boolean increaseOverScroll(float amount, boolean isTouchEvent)
	{
		// The preference is read on every call, so a change to it takes effect without re-creating
		// the view.
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(getContext());
		if(prefs.getBoolean("scroll_bounce_anim", true))
		{
			mCurrentOverScroll += amount;

			if(mCurrentOverScroll>=-1 && mCurrentOverScroll<=1)
			{
				mCurrentOverScroll=0;
			}

			int overScrollAmount=Math.round(mCurrentOverScroll);

			if(isTouchEvent)
			{
				if(mCurrentOverScroll>=10 || mCurrentOverScroll<=-10)
				{
					overScrollAmount=Math.round(mCurrentOverScroll/10);
				}
				else
				{
					overScrollAmount=0;
				}
			}

			overScrollAmount*=OVER_SCROLL_AMOUNT;

			if(overScrollAmount>mOverScrollMax)
			{
				overScrollAmount=Math.round(mOverScrollMax);
			}

			if(overScrollAmount<-mOverScrollMax)
			{
				overScrollAmount=-Math.round(mOverScrollMax);
			}

			int paddingTop=0;
			int paddingBottom=0;

			if(overScrollAmount<0)
			{
				paddingTop=-overScrollAmount;
			}
			else if(mCurrentOverScroll>0)
			{
				paddingBottom=overScrollAmount;
			}

			if(isTouchEvent)
			{
				if(mAnim!=null)
				{
					mAnim.cancel();
				}

				// One-shot listener: once the new padding is laid out, if the view is scrolled
				// near the end, it scrolls down by the bottom padding so the stretch shows below
				// the content.
				getChildAt(0).addOnLayoutChangeListener(new OnLayoutChangeListener()
				{
					@Override
					public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
					{
						getChildAt(0).removeOnLayoutChangeListener(this);

						if(v.getPaddingBottom()>0 && getScrollY()+v.getPaddingBottom()>=getMaxScrollY())
						{
							scrollTo(getScrollX(), getScrollY()+v.getPaddingBottom());
						}
					}
				});

				// Drag path: the padding follows the finger directly, with no animation, after any
				// running bounce is cancelled.
				getChildAt(0).setPadding(getChildAt(0).getPaddingLeft(), paddingTop, getChildAt(0).getPaddingRight(), paddingBottom);
			}
			else
			{
				// Starting from no padding, the child jumps to a quarter of the target so the
				// animation below can grow from there.
				if(getChildAt(0).getPaddingBottom()==0 && getChildAt(0).getPaddingTop()==0)
				{
					getChildAt(0).addOnLayoutChangeListener(new OnLayoutChangeListener()
					{
						@Override
						public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
						{
							getChildAt(0).removeOnLayoutChangeListener(this);

							if(v.getPaddingBottom()>0 && getScrollY()+v.getPaddingBottom()>=getMaxScrollY())
							{
								scrollTo(getScrollX(), getScrollY()+v.getPaddingBottom());
							}
						}
					});

					getChildAt(0).setPadding(getChildAt(0).getPaddingLeft(), paddingTop/4, getChildAt(0).getPaddingRight(), paddingBottom/4);
				}

				if(mCurrentOverScroll!=0)
				{
					// Cancelling fires the old animator's onAnimationCancel and then its
					// onAnimationEnd. The end handler returns early because mAnim no longer refers
					// to that animator.
					if(mAnim!=null)
					{
						mAnim.cancel();
					}
					mAnim=null;

					if(paddingTop>0)
					{
						// Two stages: grow from a quarter of the top padding to the full amount,
						// then on end run a 400 ms decelerating return to 0 and reset the total.
						mAnim=ValueAnimator.ofInt(paddingTop/4, paddingTop);

						mAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
						{
							@Override
							public void onAnimationUpdate(ValueAnimator valueAnimator)
							{
								int paddingTop=(int)valueAnimator.getAnimatedValue();
								getChildAt(0).setPadding(getChildAt(0).getPaddingLeft(), paddingTop, getChildAt(0).getPaddingRight(), getChildAt(0).getPaddingBottom());
							}
						});

						final int finalPaddingTop=paddingTop;
						mAnim.addListener(new Animator.AnimatorListener()
						{
							@Override
							public void onAnimationStart(Animator animator)
							{

							}

							@Override
							public void onAnimationEnd(Animator animator)
							{
								// Cancelled (a new touch or bounce took over): no return animation
								if(mAnim!=animator)
								{
									return;
								}
								// The return stage replaces mAnim, so a later cancel stops this
								// stage too.
								mAnim=ValueAnimator.ofInt(finalPaddingTop, 0);
								mAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
								{
									@Override
									public void onAnimationUpdate(ValueAnimator valueAnimator)
									{
										int paddingTop=(int)valueAnimator.getAnimatedValue();
										getChildAt(0).setPadding(getChildAt(0).getPaddingLeft(), paddingTop, getChildAt(0).getPaddingRight(), getChildAt(0).getPaddingBottom());
									}
								});

								mAnim.addListener(new Animator.AnimatorListener()
								{
									@Override
									public void onAnimationStart(Animator animator)
									{

									}

									@Override
									public void onAnimationEnd(Animator animator)
									{
										mAnim = null;
									}

									@Override
									public void onAnimationCancel(Animator animator)
									{
										mAnim = null;
									}

									@Override
									public void onAnimationRepeat(Animator animator)
									{

									}
								});
								mAnim.setDuration(OVER_SCROLL_ANIM_DURATION);
								mAnim.setInterpolator(new DecelerateInterpolator());
								mAnim.start();
								// The total is reset when the return starts, not when it finishes;
								// the return's own listeners only clear mAnim.
								mCurrentOverScroll=0;
							}

							@Override
							public void onAnimationCancel(Animator animator)
							{
								mAnim = null;
							}

							@Override
							public void onAnimationRepeat(Animator animator)
							{

							}
						});
						// The grow lasts 100 ms when the current top padding is below the target.
						// Otherwise it lasts 0 ms, so the return begins at once.
						mAnim.setDuration(getChildAt(0).getPaddingTop()<paddingTop?100:0);
						mAnim.setInterpolator(new DecelerateInterpolator());
						mAnim.start();
					}
					else if(paddingBottom>0)
					{
						mAnim = ValueAnimator.ofInt(paddingBottom/4, paddingBottom);
						mAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
						{
							@Override
							public void onAnimationUpdate(ValueAnimator valueAnimator)
							{
								int paddingBottom=(int)valueAnimator.getAnimatedValue();
								// Every frame re-adds the one-shot listener, so the scroll follows
								// the growing bottom padding.
								getChildAt(0).addOnLayoutChangeListener(new OnLayoutChangeListener()
								{
									@Override
									public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
									{
										getChildAt(0).removeOnLayoutChangeListener(this);

										if (v.getPaddingBottom() > 0 && getScrollY() + v.getPaddingBottom() >= getMaxScrollY())
										{
											scrollTo(getScrollX(), getScrollY() + v.getPaddingBottom());
										}
									}
								});

								getChildAt(0).setPadding(getChildAt(0).getPaddingLeft(), getChildAt(0).getPaddingTop(), getChildAt(0).getPaddingRight(), paddingBottom);
							}
						});

						final int finalPaddingBottom=paddingBottom;
						mAnim.addListener(new Animator.AnimatorListener()
						{
							@Override
							public void onAnimationStart(Animator animator)
							{

							}

							@Override
							public void onAnimationEnd(Animator animator)
							{
								// Cancelled (a new touch or bounce took over): no return animation
								if(mAnim!=animator)
								{
									return;
								}
								mAnim=ValueAnimator.ofInt(finalPaddingBottom, 0);
								mAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
								{
									@Override
									public void onAnimationUpdate(ValueAnimator valueAnimator)
									{
										int paddingBottom=(int)valueAnimator.getAnimatedValue();
										getChildAt(0).addOnLayoutChangeListener(new OnLayoutChangeListener()
										{
											@Override
											public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
											{
												getChildAt(0).removeOnLayoutChangeListener(this);

												if(v.getPaddingBottom()>0 && getScrollY()+v.getPaddingBottom()>=getMaxScrollY())
												{
													scrollTo(getScrollX(), getScrollY()+v.getPaddingBottom());
												}
											}
										});

										getChildAt(0).setPadding(getChildAt(0).getPaddingLeft(), getChildAt(0).getPaddingTop(), getChildAt(0).getPaddingRight(), paddingBottom);
									}
								});

								mAnim.addListener(new Animator.AnimatorListener()
								{
									@Override
									public void onAnimationStart(Animator animator)
									{

									}

									@Override
									public void onAnimationEnd(Animator animator)
									{
										mAnim = null;
									}

									@Override
									public void onAnimationCancel(Animator animator)
									{
										mAnim = null;
									}

									@Override
									public void onAnimationRepeat(Animator animator)
									{

									}
								});
								mAnim.setDuration(OVER_SCROLL_ANIM_DURATION);
								mAnim.setInterpolator(new DecelerateInterpolator());
								mAnim.start();
								mCurrentOverScroll=0;
							}

							@Override
							public void onAnimationCancel(Animator animator)
							{
								mAnim = null;
							}

							@Override
							public void onAnimationRepeat(Animator animator)
							{

							}
						});
						// The bottom grow is faster at 50 ms, and again 0 ms when the padding is
						// already at or past the target.
						mAnim.setDuration(getChildAt(0).getPaddingBottom()<paddingBottom?50:0);
						mAnim.setInterpolator(new DecelerateInterpolator());
						mAnim.start();
					}
				}
			}
		}

		return true;
	}

    /**
     * A cancel, or movement beyond the slop, drops the pending long press. A short tap that did
     * not move ends in performClick and returns before any scroll handling.
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent ev)
    {
        switch(ev.getAction())
        {
            case MotionEvent.ACTION_CANCEL:
            {
                mTapCancelled=true;
                removeCallbacks(mLongTapRunnable);
            }
            break;
            case MotionEvent.ACTION_MOVE:
            {
                if(Math.abs(ev.getX()-mTapDownX)>mTouchSlop || Math.abs(ev.getY()-mTapDownY)>mTouchSlop)
                {
                    mTapCancelled=true;
                    removeCallbacks(mLongTapRunnable);
                }
            }
            break;
            case MotionEvent.ACTION_UP:
            {
                if(!mTapCancelled && !mDoneLongTap)
                {
                    removeCallbacks(mLongTapRunnable);
                    return performClick();
                }
            }
            break;
        }

        if(isScrollingEnabled())
        {
            // On release the total is divided by 10 to move from drag scale to non-drag scale
            // without changing the padding. -250 becomes -25, which again gives 17 px. The
            // non-touch path finds 17 is not below the 17 target, so the grow takes 0 ms and the
            // 400 ms return from 17 to 0 starts.
            if((ev.getAction()==MotionEvent.ACTION_UP || ev.getAction()==MotionEvent.ACTION_CANCEL) && mCurrentOverScroll!=0)
            {
                mCurrentOverScroll/=10;
                increaseOverScroll(0);
            }

            return super.onTouchEvent(ev);
        }
        else
        {
            return false;
        }
    }

    /**
     * Does the gesture bookkeeping for events on their way to children. ACTION_DOWN records the
     * point, resets both flags and schedules the long press. After a long press, ACTION_UP returns
     * true so the child does not also receive the release.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        switch(ev.getAction())
        {
            case MotionEvent.ACTION_UP:
            {
                if(!mTapCancelled)
                {
                    if(!mDoneLongTap)
                    {
                        removeCallbacks(mLongTapRunnable);
                    }
                    else
                    {
                        return true;
                    }
                }
            }
            break;
            case MotionEvent.ACTION_DOWN:
            {
                mTapDownX=ev.getX();
                mTapDownY=ev.getY();
                mTapCancelled=false;
                mDoneLongTap=false;
                postDelayed(mLongTapRunnable, ViewConfiguration.getLongPressTimeout());
            }
            break;
            case MotionEvent.ACTION_CANCEL:
            {
                mTapCancelled=true;
                removeCallbacks(mLongTapRunnable);
            }
            break;
            case MotionEvent.ACTION_MOVE:
            {
                if(Math.abs(ev.getX()-mTapDownX)>mTouchSlop || Math.abs(ev.getY()-mTapDownY)>mTouchSlop)
                {
                    mTapCancelled=true;
                    removeCallbacks(mLongTapRunnable);
                }
            }
            break;
        }

        // Intercepts only when scrolling is enabled and the content is taller than the view; when
        // the content fits, the super call is short-circuited away.
        return isScrollingEnabled() && getMaxScrollY()>0 && super.onInterceptTouchEvent(ev);

    }

    public boolean isScrollingEnabled()
    {
        return mScrollingEnabled;
    }

    public void setScrollingEnabled(boolean scrollingEnabled)
    {
        mScrollingEnabled = scrollingEnabled;
    }
}
