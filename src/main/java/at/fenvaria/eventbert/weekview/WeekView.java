/*
 * Draws one day as a vertical timeline and turns touches into either vertical scrolling or a swipe
 * request. The first movement of a gesture locks its direction. Vertical movement and flings
 * change mOriginY, which setOriginY always clamps, while horizontal movement only adds up in
 * mSwipeDistance until a fling or release passes it to the ScrollListener. Each onDraw first calls
 * loadEvents, then draws the hour grid, the events and the now line. drawEvents rebuilds
 * mDrawnEvents and mDrawnRects on every frame, and single taps are matched against what the last
 * frame drew.
 */
package at.fenvaria.eventbert.weekview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * The schedule of one day: hour labels on the left and the day's events beside them, scrolling
 * vertically. A horizontal swipe does not scroll; it goes to the {@link ScrollListener}, which
 * chooses the day to show with {@link #goToDate}. Events come month by month from the
 * {@link MonthLoader}: the months before and after the shown day's are loaded with it.
 */
public class WeekView extends View {

    public interface EventClickListener {
        void onEventClick(WeekViewEvent event, RectF eventRect);
    }

    public interface EventLongPressListener {
        void onEventLongPress(WeekViewEvent event, RectF eventRect);
    }

    public interface EmptyViewLongPressListener {
        void onEmptyViewLongPress(Calendar time);
    }

    /**
     * onFirstVisibleDayChanged is called only from goToDate and only when the day really changes;
     * the swipe methods only ask, so the view stays on its day unless the listener answers with
     * goToDate.
     */
    public interface ScrollListener {
        void onFirstVisibleDayChanged(Calendar newFirstVisibleDay, Calendar oldFirstVisibleDay);

        /** The finger moved to the right: the day on the left (earlier) is asked for. */
        void onAgendaSwipeLeft();

        /** The finger moved to the left: the day on the right (later) is asked for. */
        void onAgendaSwipeRight();
    }

    private static final long HOUR = 3600000L;
    /** Events shorter than this (or without duration) are drawn this long. */
    private static final long MIN_EVENT_DURATION = HOUR / 4;
    private static final int NONE = 0, VERTICAL = 1, HORIZONTAL = 2;

    private final Paint mTimeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mEventTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLocationTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mEventPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint();
    private final Paint mNowLinePaint = new Paint();
    private final float mPadding;
    private final GestureDetector mGestureDetector;
    private final OverScroller mScroller;

    /**
     * Midnight of the shown day in the default time zone; event layout and the now line measure
     * from its millis.
     */
    private Calendar mFirstVisibleDay = dayOf(Calendar.getInstance());
    /** The position of 0:00 relative to its place without scrolling; 0 or less. */
    private float mOriginY = 0;
    /**
     * Hour that goToHour could not apply because the view had no height yet; negative means none
     * is waiting.
     */
    private double mPendingHour = -1;
    private int mHourHeight;
    /**
     * Recomputed at the start of every draw from the widest hour label plus padding, so layout and
     * hit rectangles use the value of the current frame.
     */
    private float mTimeColumnWidth;
    private float mXScrollingSpeed = 1f;
    private int mEventCornerRadius = 0;
    private boolean mShowNowLine = true;
    private boolean mVerticalFlingEnabled = true;
    private boolean mHorizontalFlingEnabled = true;
    private int mDirection = NONE;
    /**
     * Signed horizontal drag distance of the gesture, scaled by mXScrollingSpeed; positive when
     * the finger moved right.
     */
    private float mSwipeDistance;

    private Calendar mMinDate;
    private Calendar mMaxDate;
    private ArrayList<Calendar> mEventDays = new ArrayList<>();
    private DateTimeInterpreter mDateTimeInterpreter;
    private WeekViewLoader mWeekViewLoader;
    private EventClickListener mEventClickListener;
    private ScrollListener mScrollListener;

    private final List<WeekViewEvent> mEvents = new ArrayList<>();
    private int mFetchedPeriod = Integer.MIN_VALUE;
    private boolean mRefreshEvents = false;
    private final List<WeekViewEvent> mDrawnEvents = new ArrayList<>();
    private final List<RectF> mDrawnRects = new ArrayList<>();

    public WeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPadding = dp(4);
        mHourHeight = Math.round(dp(60));
        mTimeTextPaint.setTextAlign(Paint.Align.RIGHT);
        mTimeTextPaint.setColor(Color.DKGRAY);
        mTimeTextPaint.setTextSize(sp(12));
        mEventTextPaint.setTextSize(sp(12));
        mEventTextPaint.setFakeBoldText(true);
        mLocationTextPaint.setTextSize(sp(12));
        mLinePaint.setColor(Color.LTGRAY);
        mNowLinePaint.setColor(Color.RED);
        mNowLinePaint.setStrokeWidth(dp(2));
        mScroller = new OverScroller(context);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                mScroller.forceFinished(true);
                mDirection = NONE;
                mSwipeDistance = 0;
                // Returning true claims the down event through onTouchEvent, which keeps the rest
                // of the gesture coming to this view.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The first step fixes the direction for the whole gesture; e.g. distanceX -12 and
                // distanceY 5 give HORIZONTAL, and later vertical movement of that gesture is
                // ignored.
                if (mDirection == NONE)
                    mDirection = Math.abs(distanceX) > Math.abs(distanceY) ? HORIZONTAL : VERTICAL;
                if (mDirection == VERTICAL) {
                    // distanceY is the previous minus the current position, so dragging down
                    // (distanceY below 0) raises mOriginY towards 0 and reveals earlier hours.
                    setOriginY(mOriginY - distanceY);
                } else {
                    // Nothing moves here; the distance only decides the swipe later, on fling or
                    // release.
                    mSwipeDistance -= distanceX * mXScrollingSpeed;
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (mDirection == VERTICAL && mVerticalFlingEnabled) {
                    // Flings between minOriginY and 0; computeScroll then feeds each step of the
                    // animation through setOriginY.
                    mScroller.fling(0, (int) mOriginY, 0, (int) velocityY, 0, 0, (int) minOriginY(), 0);
                    postInvalidateOnAnimation();
                } else if (mDirection == HORIZONTAL && mHorizontalFlingEnabled) {
                    // A horizontal fling decides at once; clearing the direction stops
                    // onTouchEvent, which sees the same release afterwards, from swiping a second
                    // time.
                    swipe(velocityX);
                    mDirection = NONE;
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mEventClickListener == null) return false;
                // Searched from the last drawn rectangle backwards, so where rectangles overlap
                // the one drawn later wins.
                for (int i = mDrawnRects.size() - 1; i >= 0; i--) {
                    if (mDrawnRects.get(i).contains(e.getX(), e.getY())) {
                        playSoundEffect(SoundEffectConstants.CLICK);
                        mEventClickListener.onEventClick(mDrawnEvents.get(i), mDrawnRects.get(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = mGestureDetector.onTouchEvent(event);
        // A slow drag across a third of the width counts as a swipe as well.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && mDirection == HORIZONTAL
                && Math.abs(mSwipeDistance) > getWidth() / 3f) {
            // Positive means the finger moved right; e.g. on a 900 px wide view the drag must
            // exceed 300 px.
            swipe(mSwipeDistance);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
            mDirection = NONE;
        return handled;
    }

    /**
     * Only the sign matters, for drag distance and fling velocity alike: above 0 asks for the
     * earlier day, 0 or below for the later one.
     */
    private void swipe(float towardsRight) {
        if (mScrollListener == null) return;
        if (towardsRight > 0) mScrollListener.onAgendaSwipeLeft();
        else mScrollListener.onAgendaSwipeRight();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (mScroller.computeScrollOffset()) {
            setOriginY(mScroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A goToHour that came before layout is applied now; otherwise the current origin is
        // clamped again, since minOriginY depends on the new height.
        if (mPendingHour >= 0) goToHour(mPendingHour);
        else setOriginY(mOriginY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // loadEvents returns at once unless the shown period changed or a refresh was requested.
        loadEvents();
        float top = topOffset() + mOriginY;
        mTimeColumnWidth = 0;
        if (mDateTimeInterpreter != null)
            for (int hour = 0; hour < 24; hour++)
                mTimeColumnWidth = Math.max(mTimeColumnWidth, mTimeTextPaint.measureText(mDateTimeInterpreter.interpretTime(hour)));
        mTimeColumnWidth += 2 * mPadding;
        for (int hour = 0; hour < 24; hour++) {
            float y = top + hour * mHourHeight;
            canvas.drawLine(mTimeColumnWidth, y, getWidth(), y, mLinePaint);
            if (mDateTimeInterpreter != null)
                canvas.drawText(mDateTimeInterpreter.interpretTime(hour), mTimeColumnWidth - mPadding,
                        y + mTimeTextPaint.getTextSize() / 3, mTimeTextPaint);
        }
        drawEvents(canvas, top);
        Calendar now = Calendar.getInstance();
        // Both sides are midnight in the default time zone, so equal millis mean the shown day is
        // today.
        if (mShowNowLine && dayOf(now).getTimeInMillis() == mFirstVisibleDay.getTimeInMillis()) {
            // e.g. 14:30 with 120 px hours lies 14.5 * 120 = 1740 px below the 0:00 line.
            float y = top + (now.getTimeInMillis() - mFirstVisibleDay.getTimeInMillis()) / (float) HOUR * mHourHeight;
            canvas.drawLine(mTimeColumnWidth, y, getWidth(), y, mNowLinePaint);
        }
    }

    /**
     * Lays out the events of the shown day: overlapping events share the width in columns.
     */
    private void drawEvents(Canvas canvas, float top) {
        mDrawnEvents.clear();
        mDrawnRects.clear();
        long dayStart = mFirstVisibleDay.getTimeInMillis();
        Calendar nextDay = (Calendar) mFirstVisibleDay.clone();
        nextDay.add(Calendar.DATE, 1);
        long dayEnd = nextDay.getTimeInMillis();
        List<WeekViewEvent> dayEvents = new ArrayList<>();
        for (WeekViewEvent event : mEvents)
            if (start(event) < dayEnd && end(event) > dayStart) dayEvents.add(event);
        Collections.sort(dayEvents, (a, b) -> Long.compare(start(a), start(b)));

        int first = 0;
        while (first < dayEvents.size()) {
            List<List<WeekViewEvent>> columns = new ArrayList<>();
            // groupEnd is the latest end in the group so far; an event joins while it starts
            // before that, so a chain of overlaps forms one group.
            long groupEnd = end(dayEvents.get(first));
            int next = first;
            while (next < dayEvents.size() && (next == first || start(dayEvents.get(next)) < groupEnd)) {
                WeekViewEvent event = dayEvents.get(next++);
                List<WeekViewEvent> column = null;
                for (List<WeekViewEvent> candidate : columns)
                    if (end(candidate.get(candidate.size() - 1)) <= start(event)) {
                        column = candidate;
                        break;
                    }
                if (column == null) columns.add(column = new ArrayList<>());
                column.add(event);
                groupEnd = Math.max(groupEnd, end(event));
            }
            // Each group is split on its own, so a lone event takes the full width beside the time
            // column.
            float width = (getWidth() - mTimeColumnWidth) / columns.size();
            for (int c = 0; c < columns.size(); c++)
                for (WeekViewEvent event : columns.get(c)) {
                    float left = mTimeColumnWidth + c * width;
                    // Times before or after the day are cut off at its edges; one pixel is left
                    // free at each side and at the bottom so neighbours stay apart.
                    RectF rect = new RectF(left + 1, top + (Math.max(start(event), dayStart) - dayStart) / (float) HOUR * mHourHeight,
                            left + width - 1, top + (Math.min(end(event), dayEnd) - dayStart) / (float) HOUR * mHourHeight - 1);
                    drawEvent(canvas, event, rect);
                }
            first = next;
        }
    }

    private void drawEvent(Canvas canvas, WeekViewEvent event, RectF rect) {
        // Rectangles wholly outside the view are neither drawn nor recorded, so they cannot be
        // tapped.
        if (rect.bottom < 0 || rect.top > getHeight()) return;
        // Colour 0 counts as unset and gets a fixed default fill; text colour 0 likewise becomes
        // black.
        mEventPaint.setColor(event.getColor() != 0 ? event.getColor() : Color.rgb(0x9f, 0xc6, 0xe7));
        canvas.drawRoundRect(rect, mEventCornerRadius, mEventCornerRadius, mEventPaint);
        mDrawnEvents.add(event);
        mDrawnRects.add(rect);
        int textColor = event.getTextColor() != 0 ? event.getTextColor() : Color.BLACK;
        canvas.save();
        canvas.clipRect(rect);
        float y = drawLines(canvas, event.getName(), mEventTextPaint, textColor, rect, rect.top + mPadding);
        drawLines(canvas, event.getLocation(), mLocationTextPaint, textColor, rect, y);
        canvas.restore();
    }

    /**
     * Draws text wrapped to the width of rect from y on and returns where the next line starts.
     */
    private float drawLines(Canvas canvas, String text, Paint paint, int color, RectF rect, float y) {
        if (text == null) return y;
        paint.setColor(color);
        float width = rect.width() - 2 * mPadding;
        int start = 0;
        while (start < text.length() && y < rect.bottom) {
            int count = paint.breakText(text, start, text.length(), true, width, null);
            // breakText returns 0 when not even one character fits the width; stopping here avoids
            // a loop that never advances.
            if (count <= 0) break;
            y += paint.getTextSize();
            canvas.drawText(text, start, start + count, rect.left + mPadding, y, paint);
            y += paint.getTextSize() / 4;
            start += count;
        }
        return y;
    }

    private void loadEvents() {
        if (mWeekViewLoader == null) return;
        int period = (int) mWeekViewLoader.toWeekViewPeriodIndex(mFirstVisibleDay);
        if (period == mFetchedPeriod && !mRefreshEvents) return;
        List<WeekViewEvent> events = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        // Loads the month before, the shown month and the month after; with the MonthLoader from
        // setMonthChangeListener, period - 1 for January is December of the year before.
        for (int i = period - 1; i <= period + 1; i++) {
            List<? extends WeekViewEvent> loaded = mWeekViewLoader.onLoad(i);
            if (loaded == null) continue;
            // An event crossing a month's end comes with both months.
            for (WeekViewEvent event : loaded)
                if (!ids.contains(event.getId())) {
                    ids.add(event.getId());
                    events.add(event);
                }
        }
        mEvents.clear();
        mEvents.addAll(events);
        mFetchedPeriod = period;
        // The loader may ask for a refresh while it loads; that request is answered by this load.
        mRefreshEvents = false;
    }

    private static long start(WeekViewEvent event) {
        return event.getStartTime().getTimeInMillis();
    }

    private static long end(WeekViewEvent event) {
        // e.g. an event from 10:00 to 10:05, or one whose end is not after its start, counts as
        // ending at 10:15 for layout and overlap.
        return Math.max(event.getEndTime().getTimeInMillis(), start(event) + MIN_EVENT_DURATION);
    }

    private static Calendar dayOf(Calendar time) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time.getTimeInMillis());
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    private float topOffset() {
        // Room above 0:00 for half a label, so the first hour label is not cut off at the top.
        return mTimeTextPaint.getTextSize() / 2 + mPadding;
    }

    private float minOriginY() {
        // The lowest allowed origin is the view height minus the full day with both offsets; e.g.
        // height 1000, hours of 120 px and offset 20 give 1000 - 2920 = -1920. A day shorter than
        // the view gives 0, so it cannot scroll.
        return Math.min(0, getHeight() - (24 * mHourHeight + 2 * topOffset()));
    }

    private void setOriginY(float originY) {
        mOriginY = Math.max(minOriginY(), Math.min(0, originY));
        invalidate();
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    public void setXScrollingSpeed(float xScrollingSpeed) {
        // Scales the horizontal drag distance, so 2 lets a drag across a sixth of the width swipe.
        mXScrollingSpeed = xScrollingSpeed;
    }

    public void setOnEventClickListener(EventClickListener listener) {
        mEventClickListener = listener;
    }

    public void setMonthChangeListener(MonthLoader.MonthChangeListener listener) {
        // A replacing loader is not asked until the shown month changes or a refresh is requested,
        // because mFetchedPeriod is kept.
        mWeekViewLoader = new MonthLoader(listener);
    }

    public void setScrollListener(ScrollListener listener) {
        mScrollListener = listener;
    }

    public void setVerticalFlingEnabled(boolean enabled) {
        mVerticalFlingEnabled = enabled;
    }

    public void setHorizontalFlingEnabled(boolean enabled) {
        mHorizontalFlingEnabled = enabled;
    }

    public void setEventCornerRadius(int radius) {
        mEventCornerRadius = radius;
        invalidate();
    }

    /** Size of the hour labels, in pixels. */
    public void setTimeTextSize(int size) {
        mTimeTextPaint.setTextSize(size);
        invalidate();
    }

    /** Size of the event locations, in pixels. */
    public void setLocationTextSize(int size) {
        mLocationTextPaint.setTextSize(size);
        invalidate();
    }

    public int getHourHeight() {
        return mHourHeight;
    }

    /** Sets the height of an hour in pixels; the hour at the top stays at the top. */
    public void setNewHourHeight(int hourHeight) {
        // e.g. origin -600 with 60 px hours shows hour 10 at the top; with 80 px the origin
        // becomes -800, clamped as usual.
        float firstVisibleHour = (float) getFirstVisibleHour();
        mHourHeight = hourHeight;
        setOriginY(-firstVisibleHour * hourHeight);
    }

    /** The days that hold events, at midnight; set by the owner. */
    public ArrayList<Calendar> getEventDays() {
        return mEventDays;
    }

    public void setEventDays(ArrayList<Calendar> eventDays) {
        mEventDays = eventDays;
    }

    public DateTimeInterpreter getDateTimeInterpreter() {
        return mDateTimeInterpreter;
    }

    public void setDateTimeInterpreter(DateTimeInterpreter dateTimeInterpreter) {
        mDateTimeInterpreter = dateTimeInterpreter;
        invalidate();
    }

    /** The shown day, at midnight. */
    public Calendar getFirstVisibleDay() {
        return mFirstVisibleDay;
    }

    public double getFirstVisibleHour() {
        return -mOriginY / mHourHeight;
    }

    /** Shows the day of date and tells the ScrollListener when the day changes. */
    public void goToDate(Calendar date) {
        Calendar day = dayOf(date);
        if (day.getTimeInMillis() == mFirstVisibleDay.getTimeInMillis()) return;
        Calendar old = mFirstVisibleDay;
        mFirstVisibleDay = day;
        invalidate();
        if (mScrollListener != null) mScrollListener.onFirstVisibleDayChanged(day, old);
    }

    /** Scrolls so that hour (e.g. 9.5 for 9:30) is at the top, once the view has its size. */
    public void goToHour(double hour) {
        if (getHeight() == 0) {
            mPendingHour = hour;
            return;
        }
        mPendingHour = -1;
        // Clamped like any scroll, so a late hour may stop short when the day's end reaches the
        // bottom.
        setOriginY((float) (-hour * mHourHeight));
    }

    /** The events are loaded again when the view is next drawn. */
    public void notifyDatasetChanged() {
        mRefreshEvents = true;
        invalidate();
    }

    /** Loads the events of the shown day's months now. */
    public void reload() {
        mRefreshEvents = true;
        loadEvents();
        invalidate();
    }

    public void setShowNowLine(boolean showNowLine) {
        mShowNowLine = showNowLine;
        invalidate();
    }

    /** The first day the owner allows, or null for none. */
    public void setMinDate(Calendar minDate) {
        mMinDate = minDate == null ? null : dayOf(minDate);
    }

    /** The last day the owner allows, or null for none. */
    public void setMaxDate(Calendar maxDate) {
        mMaxDate = maxDate == null ? null : dayOf(maxDate);
    }

    /** Whether the day of date lies within the min and max dates. */
    public boolean dateIsValid(Calendar date) {
        long day = dayOf(date).getTimeInMillis();
        // Both bounds are inclusive and null means open; e.g. a min date set at 15:00 still allows
        // its whole day.
        return (mMinDate == null || day >= mMinDate.getTimeInMillis())
                && (mMaxDate == null || day <= mMaxDate.getTimeInMillis());
    }
}
