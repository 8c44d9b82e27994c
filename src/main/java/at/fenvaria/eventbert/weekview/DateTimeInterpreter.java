package at.fenvaria.eventbert.weekview;

import java.util.Calendar;

/**
 * A date time interpreter which is used by {@link WeekView} to interpret how to convert a {@link Calendar} into a {@link String}; that
 * is useful for {@link WeekView} to convert events, time values, etc. into {@link String} to avoid logical design implementation of
 * {@link WeekView}.
 *
 */public interface DateTimeInterpreter {

     String interpretDate(Calendar date);

     /**
      * Only a whole hour is passed in, so minutes never reach the label.
      */
     String interpretTime(int hour);
}
