/*
 * Static factories for predicates that filter FileMetrics by a duration or size range and filter
 * files by age or by name.
 */
package com.me.devicemanagement.onpremise.server.logger.filter;

import com.google.common.collect.Range;
import com.me.devicemanagement.onpremise.server.logger.entity.FileMetrics;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.util.function.Predicate;

public class LogRules {

    private LogRules() {
        // Private constructor to prevent instantiation
    }

    public static Predicate<FileMetrics> daysFilter(Range<Long> range) {
        return x -> range.contains(x.getTotalLogsDurationInDays());
    }

    public static Predicate<FileMetrics> sizeFilter(Range<Double> range) {
        return file -> range.contains(file.getSizeInMB());
    }

    /**
     * Duration.toDays truncates, so with a threshold of 2 a file modified 2 days 23 hours ago
     * gives 2 and fails; it must be at least 3 whole days old to pass.
     */
    public static Predicate<File> lastModified(int daysThreshold) {
        return file -> {
            Instant now = Instant.now();
            Instant lastModifiedTime = Instant.ofEpochMilli(file.lastModified());
            Duration duration = Duration.between(lastModifiedTime, now);
            long days = duration.toDays();
            return days > daysThreshold;
        };
    }

    public static Predicate<File> filterLogFiles() {
        // The match is case-sensitive and may fall anywhere in the name, so "app.log.1" passes but
        // "APP.LOG" does not.
        return file -> file.getName().contains(".txt") || file.getName().contains(".log");
    }
}
