/*
 * Holds an event's id, name, location, times, colours, all-day flag and seqnbr; only the colours
 * and the all-day flag can change after construction, and the six-argument constructor leaves the
 * flag false.
 */
package at.fenvaria.eventbert.weekview;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;

import java.util.Calendar;

/**
 * One event shown by {@link WeekView}. Agenda item headers extend it, so its fields are also the
 * agenda item columns; the id is stored as agendaItemId.
 */
public class WeekViewEvent {
    @ColumnInfo(name = "agendaItemId")
    private long mId;
    /**
     * Start and end are kept as the very Calendar objects given, so changing those objects moves
     * the event.
     */
    private Calendar mStartTime;
    private Calendar mEndTime;
    private String mName;
    private String mLocation;
    /**
     * 0 counts as unset: WeekView then fills with a fixed default colour, and mTextColor 0 gives
     * black text.
     */
    private int mColor;
    private int mTextColor;
    /**
     * WeekView does not read this flag; it places all-day events by their start and end times like
     * the rest.
     */
    private boolean mAllDay;
    @NonNull
    private Long seqnbr;

    public WeekViewEvent(long id, String name, String location, Calendar startTime, Calendar endTime, Long seqnbr) {
        this(id, name, location, startTime, endTime, false, seqnbr);
    }

    public WeekViewEvent(long id, String name, String location, Calendar startTime, Calendar endTime, boolean allDay, Long seqnbr) {
        this.mId = id;
        this.mName = name;
        this.mLocation = location;
        this.mStartTime = startTime;
        this.mEndTime = endTime;
        this.mAllDay = allDay;
        this.seqnbr = seqnbr;
    }

    public long getId() {
        return mId;
    }

    public Calendar getStartTime() {
        return mStartTime;
    }

    public Calendar getEndTime() {
        return mEndTime;
    }

    public String getName() {
        return mName;
    }

    public String getLocation() {
        return mLocation;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        this.mColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setTextColor(int textColor) {
        this.mTextColor = textColor;
    }

    public boolean isAllDay() {
        return mAllDay;
    }

    public void setAllDay(boolean allDay) {
        this.mAllDay = allDay;
    }

    public Long getSeqnbr() {
        return seqnbr;
    }
}
