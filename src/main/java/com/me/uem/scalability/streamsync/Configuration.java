/*
 * Holds the settings of one streaming run, fixed once built. ConfigBuilder collects them by
 * chained calls; csvDataFormat() moves to a CsvFormatBuilder that writes the header flag into the
 * same builder, and And() returns to it, as in new
 * ConfigBuilder().SelectQuery(q).PageLimit(500).csvDataFormat().withHeaders(true).And().build().
 */
package com.me.uem.scalability.streamsync;

import com.adventnet.ds.query.SelectQuery;

/**
 * One streaming run: the query, the file it is also written to (filePath/fileName, when both are
 * given), the page size, and the CSV format (with or without a header line).
 */
public class Configuration {

    private final SelectQuery selectQuery;
    private final String fileName;
    private final String filePath;
    private final int pageLimit;
    private final boolean withHeaders;

    /**
     * Copies the builder's values, so later calls on the builder do not change this instance; the
     * SelectQuery object itself is shared, not copied.
     */
    private Configuration(ConfigBuilder builder) {
        this.selectQuery = builder.selectQuery;
        this.fileName = builder.fileName;
        this.filePath = builder.filePath;
        this.pageLimit = builder.pageLimit;
        this.withHeaders = builder.withHeaders;
    }

    public SelectQuery getSelectQuery() {
        return selectQuery;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getPageLimit() {
        return pageLimit;
    }

    public boolean isWithHeaders() {
        return withHeaders;
    }

    /**
     * Unset values keep Java defaults: a null query, file name and path, a page limit of 0 and no
     * header line.
     */
    public static class ConfigBuilder {
        private SelectQuery selectQuery;
        private String fileName;
        private String filePath;
        private int pageLimit;
        private boolean withHeaders;

        public ConfigBuilder SelectQuery(SelectQuery selectQuery) {
            this.selectQuery = selectQuery;
            return this;
        }

        public ConfigBuilder FileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public ConfigBuilder FilePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public ConfigBuilder PageLimit(int pageLimit) {
            this.pageLimit = pageLimit;
            return this;
        }

        public CsvFormatBuilder csvDataFormat() {
            return new CsvFormatBuilder(this);
        }

        /**
         * Nothing is checked here; StreamSyncCsvApi clones the query at the start of each run, so
         * a query must be set before streaming.
         */
        public Configuration build() {
            return new Configuration(this);
        }
    }

    public static class CsvFormatBuilder {
        private final ConfigBuilder configBuilder;

        private CsvFormatBuilder(ConfigBuilder configBuilder) {
            this.configBuilder = configBuilder;
        }

        public CsvFormatBuilder withHeaders(boolean withHeaders) {
            // Writes straight into the parent builder's private field, which a nested class may
            // reach.
            configBuilder.withHeaders = withHeaders;
            return this;
        }

        public ConfigBuilder And() {
            return configBuilder;
        }
    }
}
