/*
 * Each to-storage method has a partner that must read back exactly what it wrote, and one shared
 * Gson serves every JSON pair. The nullable pairs turn null into a NULL column and back. The pairs
 * for hints, estimation answers, choices and answers take only non-null lists and throw if the
 * stored text parses to null.
 */
package at.fenvaria.eventbert.database

import androidx.room.TypeConverter
import at.fenvaria.eventbert.data.Answer
import at.fenvaria.eventbert.data.Challenge
import at.fenvaria.eventbert.data.Choice
import at.fenvaria.eventbert.data.EstimationAnswer
import at.fenvaria.eventbert.data.EventApp
import at.fenvaria.eventbert.data.Hint
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Calendar
import java.util.Date

/**
 * Column conversions for AppDatabase: calendars and dates as epoch milliseconds, objects and lists
 * as JSON text.
 */
class Converters {
    private val gson = Gson()

    /**
     * Captures the full generic type, such as List<Hint>, in an anonymous TypeToken subclass so
     * Gson rebuilds typed elements instead of generic maps; a null column gives null.
     */
    private inline fun <reified T> fromJson(value: String?): T? =
        value?.let { gson.fromJson<T>(it, object : TypeToken<T>() {}.type) }

    @TypeConverter
    fun calendarToTimestamp(calendar: Calendar): Long = calendar.timeInMillis

    /**
     * Calendar.getInstance uses the device's default zone and locale, so only the instant survives
     * the round trip, not the stored zone.
     */
    @TypeConverter
    fun calendarFromTimestamp(value: Long): Calendar =
        Calendar.getInstance().apply { timeInMillis = value }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? = date?.time

    @TypeConverter
    fun dateFromTimestamp(value: Long?): Date? = value?.let { Date(it) }

    @TypeConverter
    fun eventAppToJson(eventApp: EventApp?): String? = eventApp?.let { gson.toJson(it) }

    @TypeConverter
    fun eventAppFromJson(value: String?): EventApp? = fromJson(value)

    @TypeConverter
    fun challengesToJson(challenges: ArrayList<Challenge>?): String? = challenges?.let { gson.toJson(it) }

    @TypeConverter
    fun challengesFromJson(value: String?): ArrayList<Challenge>? = fromJson(value)

    @TypeConverter
    fun hintsToJson(hints: List<Hint>): String = gson.toJson(hints)

    /**
     * The !! throws when the text is the JSON literal null; hintsToJson, given a non-null list,
     * writes an array such as [] instead.
     */
    @TypeConverter
    fun hintsFromJson(value: String): List<Hint> = fromJson(value)!!

    @TypeConverter
    fun estimationAnswersToJson(answers: List<EstimationAnswer>): String = gson.toJson(answers)

    @TypeConverter
    fun estimationAnswersFromJson(value: String): List<EstimationAnswer> = fromJson(value)!!

    @TypeConverter
    fun choicesToJson(choices: List<Choice>): String = gson.toJson(choices)

    @TypeConverter
    fun choicesFromJson(value: String): List<Choice> = fromJson(value)!!

    @TypeConverter
    fun answersToJson(answers: List<Answer>): String = gson.toJson(answers)

    @TypeConverter
    fun answersFromJson(value: String): List<Answer> = fromJson(value)!!

    /**
     * Stored as a JSON array such as [3,7]; reading it back gives Long elements because the
     * TypeToken names ArrayList<Long>.
     */
    @TypeConverter
    fun idsToJson(ids: ArrayList<Long>?): String? = ids?.let { gson.toJson(it) }

    @TypeConverter
    fun idsFromJson(value: String?): ArrayList<Long>? = fromJson(value)
}
