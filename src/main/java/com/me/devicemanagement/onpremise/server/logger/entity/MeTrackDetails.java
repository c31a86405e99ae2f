/*
 * Immutable summary of totals plus a list of FileMetrics rows, assembled through the nested
 * Builder and rendered as a JSON object by getJSON. Callers set values on the Builder, call build,
 * then read the getters or the JSON. The constructor reads every builder field once and copies the
 * list, so later builder changes do not reach an instance already built.
 */
package com.me.devicemanagement.onpremise.server.logger.entity;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeTrackDetails {

    private final double totalSizes;
    private final int totalFilesCount;
    private final long totalLoggersCount;
    private final ImmutableList<FileMetrics> filteredFileMetrics;

    /**
     * Guava's copyOf throws NullPointerException when the list or any element in it is null, so
     * setFilteredFileMetrics must be given a non-null list before build is called.
     */
    public MeTrackDetails(Builder builder) {
        this.totalSizes = builder.totalSizes;
        this.totalFilesCount = builder.totalFilesCount;
        this.totalLoggersCount = builder.totalLoggersCount;
        this.filteredFileMetrics = ImmutableList.copyOf(builder.filteredFileMetrics);
    }

    public JSONObject getJSON() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("TOTAL_SIZES", totalSizes);
        jsonObject.put("TOTAL_FILES_COUNT", totalFilesCount);
        jsonObject.put("TOTAL_LOGGERS_COUNT", totalLoggersCount);
        JSONArray jsonArray = new JSONArray();
        // Each row becomes a nested entry holding the four toArray values in order; an empty list
        // gives an empty FILE_METRICS array.
        filteredFileMetrics.forEach(fileMetrics -> jsonArray.put(fileMetrics.toArray()));
        jsonObject.put("FILE_METRICS", jsonArray);
        return jsonObject;
    }

    public double getTotalSizes() {
        return totalSizes;
    }

    public int getTotalFilesCount() {
        return totalFilesCount;
    }

    public long getTotalLoggersCount() {
        return totalLoggersCount;
    }

    public ImmutableList<FileMetrics> getFilteredFileMetrics() {
        return filteredFileMetrics;
    }

    public static Builder builder() {
        return new Builder();
    }
    public static class Builder {
        private double totalSizes;
        private int totalFilesCount;
        /**
         * The numeric fields default to 0 when their setters are never called.
         */
        private long totalLoggersCount;
        private List<FileMetrics> filteredFileMetrics;

        public Builder setTotalSizes(double totalSizes) {
            this.totalSizes = totalSizes;
            return this;
        }

        public Builder setTotalFilesCount(int totalFilesCount) {
            this.totalFilesCount = totalFilesCount;
            return this;
        }

        public Builder setTotalLoggersCount(long totalLoggersCount) {
            this.totalLoggersCount = totalLoggersCount;
            return this;
        }

        /**
         * The list is held by reference only until build copies it.
         */
        public Builder setFilteredFileMetrics(List<FileMetrics> filteredFileMetrics) {
            this.filteredFileMetrics = filteredFileMetrics;
            return this;
        }

        public MeTrackDetails build() {
            return new MeTrackDetails(this);
        }
    }
}
