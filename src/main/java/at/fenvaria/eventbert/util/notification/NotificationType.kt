/*
 * The kinds of notification this code distinguishes: PUSH and REMINDER_UPDATE.
 */
package at.fenvaria.eventbert.util.notification

enum class NotificationType {
    PUSH, REMINDER_UPDATE
}
