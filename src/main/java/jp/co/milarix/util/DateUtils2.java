/*
 * Converts LocalDate values or epoch millis to and from eight-digit basic ISO date text: year,
 * month, day, no separators.
 */
package jp.co.milarix.util;

import android.support.annotation.NonNull;

import org.threeten.bp.ZoneId;

public class DateUtils2 {

    @NonNull
    public static String formatDateTime(@NonNull org.threeten.bp.LocalDate dateTime) {
        return dateTime.format(org.threeten.bp.format.DateTimeFormatter.BASIC_ISO_DATE);
    }

    @NonNull
    public static org.threeten.bp.LocalDate parseDateTime(@NonNull String string) {
        // Malformed text throws DateTimeParseException instead of returning null.
        return org.threeten.bp.LocalDate.parse(string, org.threeten.bp.format.DateTimeFormatter.BASIC_ISO_DATE);
    }

    @NonNull
    public static String formatMillis(long millis) {
        // Uses the device's default zone, so the same millis can give different dates on devices
        // in other zones.
        return org.threeten.bp.Instant.ofEpochMilli(millis)
                .atZone(ZoneId.systemDefault())
                .toLocalDate()
                .format(org.threeten.bp.format.DateTimeFormatter.BASIC_ISO_DATE);
    }

}
