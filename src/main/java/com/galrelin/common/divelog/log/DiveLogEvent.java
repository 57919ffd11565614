package com.galrelin.common.divelog.log;

/**
 * An event recorded during a dive; LogEntry is its stored form.
 */
public interface DiveLogEvent {
}
