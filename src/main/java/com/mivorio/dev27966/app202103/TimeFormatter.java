package com.mivorio.dev27966.app202103;

/**
 * Formats a time in milliseconds as minutes and seconds, "m:ss".
 */
final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    static String format(int millis)
    {
        int seconds = Math.max(millis, 0) / 1000;
        return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
    }
}
