/*
 * Immutable page, status filter, server filter and sort order for the reports view; each change
 * returns a new copy.
 */
package dev.norbelix.model;

public record ReportView(int page, String status, String server, boolean newestFirst) {
    public static ReportView defaults() {
        return new ReportView(0, "ACTIVE", "ALL", true);
    }

    public ReportView withPage(int page) {
        // Negative pages are clamped, so withPage(-1) gives page 0.
        return new ReportView(Math.max(0, page), status, server, newestFirst);
    }

    public ReportView withStatus(String status) {
        // Changing a filter or the sort order resets the page to 0.
        return new ReportView(0, status, server, newestFirst);
    }

    public ReportView withServer(String server) {
        return new ReportView(0, status, server, newestFirst);
    }

    public ReportView toggleSort() {
        return new ReportView(0, status, server, !newestFirst);
    }
}
