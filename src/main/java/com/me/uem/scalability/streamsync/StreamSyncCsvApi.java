/*
 * Turns one page of a query's rows into CSV text. Subclasses map each row through construct, run
 * defers stream until the caller supplies an output stream, and stream buffers the page, writes it
 * to the stream and to any configured file, and reports in a StreamResult whether rows remain and
 * the last row written.
 */
package com.me.uem.scalability.streamsync;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.me.uem.scalability.streamsync.model.StreamResult;

import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Streams one page of a query as CSV. The page starts at the query's range (row 1 when it has none) and
 * holds at most the page limit (all rows when the limit is 0 or less); {@link #construct} gives each
 * row's values. Values holding a comma, quote or line break are quoted.
 */
public abstract class StreamSyncCsvApi {

    /**
     * Called once per row while the data set sits on it; header names come from the data set's
     * columns, not from this list, so the two line up only when the list follows the query's
     * column order.
     */
    public abstract List<Object> construct(DataSet dataSet);

    /**
     * Nothing is queried until the returned function is applied, and each application runs the
     * query again.
     */
    public Function<OutputStream, StreamResult> run(Configuration configuration) {
        return out -> {
            try {
                return stream(configuration, out);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            } catch (Exception ex) {
                throw new IllegalStateException("Streaming of " + configuration.getFileName() + " failed", ex);
            }
        };
    }

    private StreamResult stream(Configuration configuration, OutputStream out) throws Exception {
        // Cloned so that setting the range leaves the query in the configuration untouched for
        // reuse.
        SelectQuery query = (SelectQuery) configuration.getSelectQuery().clone();
        Range range = query.getRange();
        // No range, or a start below 1, begins at row 1; a start of 201 stays 201.
        int start = range == null ? 1 : Math.max(1, range.getStartIndex());
        int limit = configuration.getPageLimit();
        // One row past the page tells whether a next run has rows to stream.
        query.setRange(new Range(start, limit > 0 ? limit + 1 : 0));
        StringBuilder csv = new StringBuilder();
        int written = 0;
        boolean more = false;
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             DataSet dataSet = RelationalAPI.getInstance().executeQuery(query, connection)) {
            if (configuration.isWithHeaders()) {
                List<Object> headers = new ArrayList<>();
                for (int i = 1; i <= dataSet.getColumnCount(); i++) {
                    headers.add(dataSet.getColumnName(i));
                }
                appendLine(csv, headers);
            }
            while (dataSet.next()) {
                // Checked only after next() found a row, so the extra row fetched past the page
                // sets more without being written: with a limit of 100 and 101 rows returned, 100
                // are written and more is true.
                if (limit > 0 && written == limit) {
                    more = true;
                    break;
                }
                appendLine(csv, construct(dataSet));
                written++;
            }
        }
        // Encoded once, so the stream and the file get identical bytes.
        byte[] bytes = csv.toString().getBytes(StandardCharsets.UTF_8);
        out.write(bytes);
        out.flush();
        if (configuration.getFilePath() != null && configuration.getFileName() != null) {
            Files.createDirectories(Paths.get(configuration.getFilePath()));
            Files.write(Paths.get(configuration.getFilePath(), configuration.getFileName()), bytes);
        }
        // A start of 101 with 100 rows written gives a last row of 200; when no row is written, it
        // is the start minus 1.
        return new StreamResult(more, start + written - 1, csv.toString());
    }

    private static void appendLine(StringBuilder csv, List<Object> values) {
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                csv.append(',');
            }
            String value = values.get(i) == null ? "" : String.valueOf(values.get(i));
            // A field a"b,c becomes "a""b,c": quotes inside are doubled and the whole field is
            // wrapped in quotes.
            if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
                value = '"' + value.replace("\"", "\"\"") + '"';
            }
            csv.append(value);
        }
        // Every line, the header and the last line included, ends with CR LF.
        csv.append("\r\n");
    }
}
