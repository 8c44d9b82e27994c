package at.fenvaria.eventbert.util.extensions

import java.util.Calendar

/**
 * The same wall-clock time in the device's time zone: 10:00 of a calendar in UTC+2 becomes 10:00
 * local time, whatever the local offset is.
 */
val Calendar.convertToLocalTime: Calendar
    get() = Calendar.getInstance().also {
        it.clear()
        it.set(get(Calendar.YEAR), get(Calendar.MONTH), get(Calendar.DAY_OF_MONTH),
            get(Calendar.HOUR_OF_DAY), get(Calendar.MINUTE), get(Calendar.SECOND))
        it.set(Calendar.MILLISECOND, get(Calendar.MILLISECOND))
    }
