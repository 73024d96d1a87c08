/*
 * One stored reminder as OverlayReminderService reads it from the "reminders" JSON array.
 */
package unnamed;

/**
 * Immutable holder of one stored reminder's fields; it does no parsing or checking, so each field
 * holds whatever value the caller passed in.
 */
public final class Reminder {
    public final String id;
    /**
     * Same fireAt as in the stored JSON, which ReminderAlarmReceiver compares with
     * System.currentTimeMillis, so it is in epoch milliseconds.
     */
    public final long fireAt;
    public final String title;
    public final String body;
    public final String dest;
    public final String pkg;
    public final String advice;
    /**
     * ReminderAlarmReceiver leaves entries whose kind is "care" out of its last-fire record.
     */
    public final String kind;

    public Reminder(String id, long fireAt, String title, String body, String dest, String pkg, String advice, String kind) {
        this.id = id;
        this.fireAt = fireAt;
        this.title = title;
        this.body = body;
        this.dest = dest;
        this.pkg = pkg;
        this.advice = advice;
        this.kind = kind;
    }
}
