/*
 * Holds shared job status codes and paths, plus one value filled in at startup.
 */
package com.taltaza.birtscheduler;

public final class BirtSchedulerConstants {

    /**
     * Not final: main sets it from configuration; it is the timer period in milliseconds.
     */
    public static long INTERVAL_PERIOD = 0L;

    public static final String DEFAULT_START_PAGE_NUMBER = "0";

    public static final String JOB_SUCCESS = "200";

    public static final String JOB_INTERRUPTED = "400";

    public static final String JOB_INPROCESS = "201";
    
    public static final String JOB_NOT_FOUND = "204";

    public static final String TEMP_FOLDER_PATH = "C://camos//temp";

    private BirtSchedulerConstants() {
    }
}
