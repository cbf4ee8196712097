/*
 * Turns a count of seconds into a zero-padded clock string for display, leaving out the hour field
 * when it is zero.
 */
package ru.garsalor.audiobooks.utils;

public class TimeFormatter {
    /**
     * 3725 gives "01:02:05", 125 gives "02:05", and anything under one minute gives "".
     */
    public static String formatTime(int durationInSeconds) {

        int hours = durationInSeconds / 3600;
        int minutes = (durationInSeconds % 3600) / 60;
        int seconds = durationInSeconds % 60;

        // Negative input also gives "", since hours and minutes then come out zero or negative.
        if ((hours == 0) && (minutes > 0)) {
            return String.format("%02d:%02d", minutes, seconds);
        }
        if (hours > 0) {
            // %02d only sets a minimum width, so 360000 gives "100:00:00".
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return "";
        }
    }
}
