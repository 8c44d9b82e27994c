package at.fenvaria.eventbert.weekview;

import java.util.Calendar;
import java.util.List;

/**
 * Supplies WeekView with events one period at a time. toWeekViewPeriodIndex returns a double but
 * onLoad receives an int, so any fractional part of an index cannot reach onLoad. Each
 * implementation decides how a calendar's year and month map to an index.
 */
public interface WeekViewLoader {

    /**
     * Convert a {@link Calendar calendar} with its year and month to a period index.
     * For example, if the event list contains events from different months, let's say:
     * <ul>
     *     <li>September, 2016</li>
     *     <li>October, 2016</li>
     *     <li>November, 2016</li>
     * </ul>
     * then you may return:
     * <ul>
     *     <li>September, 2016: return the index 0</li>
     *     <li>October, 2016: return the index 1</li>
     *     <li>November, 2016: return the index 2</li>
     * </ul>
     * For the first position at the calendar view, the period index will always be 0 (no
     * matter what the calendar's year and month is). Now, if the user hits the button:
     * <ul>
     *     <li>"Today"</li>
     *     <li>"+1 month"</li>
     *     <li>"-1 month"</li>
     * </ul>
     * then {@link WeekView} will call {@link #onLoad(int)} for the calendar's corresponding year
     * and month. And you have to return the events for that certain period.
     * @param calendar The {@link Calendar} with its year and month, which is used to calculate
     *                 the period index.
     * @return The double representation of the period index for the calendar's year and month.
     */
    public double toWeekViewPeriodIndex(Calendar calendar);

    /**
     * Triggers when a particular period needs to be fetched.
     * @param periodIndex The index of the period that needs to be fetched.
     * @return A list of {@link WeekViewEvent}s of the fetched period.
     */
    public List<? extends WeekViewEvent> onLoad(int periodIndex);

}
