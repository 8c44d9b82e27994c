package at.fenvaria.eventbert.weekview;

import java.util.Calendar;
import java.util.List;

/**
 * Loads the events of {@link WeekView} one month at a time: the period index is year * 12 plus the
 * 0-based month, and {@link MonthChangeListener#onMonthChange} receives the 1-based month.
 */
public class MonthLoader implements WeekViewLoader {

    public interface MonthChangeListener {
        /**
         * @param newYear  the year of the month to load
         * @param newMonth the month to load, 1 for January
         * @return the events of that month
         */
        List<? extends WeekViewEvent> onMonthChange(int newYear, int newMonth);
    }

    private final MonthChangeListener mOnMonthChangeListener;

    public MonthLoader(MonthChangeListener listener) {
        this.mOnMonthChangeListener = listener;
    }

    @Override
    public double toWeekViewPeriodIndex(Calendar instance) {
        return instance.get(Calendar.YEAR) * 12 + instance.get(Calendar.MONTH);
    }

    @Override
    public List<? extends WeekViewEvent> onLoad(int periodIndex) {
        return mOnMonthChangeListener.onMonthChange(periodIndex / 12, periodIndex % 12 + 1);
    }
}
