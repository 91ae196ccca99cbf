/*
 * Report states, stored by name; OPEN and CLAIMED count as active.
 */
package dev.norbelix.model;

public enum ReportStatus {
    OPEN,
    CLAIMED,
    CLOSED,
    DENIED
}
