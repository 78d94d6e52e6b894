/*
 * Holds one shared Otto Bus for export events, together with the three event types posted on it:
 * progress, completion and error.
 */
package com.elmeno.legend.events;

import com.squareup.otto.Bus;

public class ExportBus {

    /**
     * A Bus built with no arguments uses Otto's main-thread enforcer, so register, unregister and
     * post must run on the main thread.
     */
    private static final Bus BUS = new Bus();

    public static Bus getInstance() {
        return BUS;
    }
    private ExportBus() { }

    public static class ProgressEvent {
        public final int progress;
        public ProgressEvent(int progress) {
            this.progress = progress;
        }
    }

    public static class FinishedEvent {

        public final String path;
        /**
         * The file extension; ExportProjectHelper compares it with "gif" and "mp4".
         */
        public final String format;

        public FinishedEvent(String path, String format) {
            this.path = path;
            this.format = format;
        }
    }

    public static class ErrorEvent {
        public final String error;
        public ErrorEvent(String error) {
            this.error = error;
        }
    }
}
