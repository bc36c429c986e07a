package com.raltara.service;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Scheduling of the push service work.
 */
public class PushJobSchedulerService {

    /**
     * Time of day with milliseconds, as the push logs write it.
     */
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
}
