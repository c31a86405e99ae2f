package com.me.devicemanagement.framework.server.csv;

import com.opencsv.CSVWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class UEMSCSVWriter {
    private CSVWriter csvWriter;
    public static final char NO_QUOTE_CHARACTER = '\u0000';

    public UEMSCSVWriter(Writer writer) {
        this.csvWriter = new CSVWriter(writer);
    }

    public UEMSCSVWriter(Writer writer, char separator, char quotechar, char escapechar, String lineEnd) {
        this.csvWriter = new CSVWriter(writer, separator, quotechar, escapechar, lineEnd);
    }

    public void writeNext(String[] nextLine) throws IOException {
        this.csvWriter.writeNext(nextLine);
    }
    public void writeNext(String[] nextLine, boolean applyQuotesToAll) {
        this.csvWriter.writeNext(nextLine, applyQuotesToAll);
    }

    public void writeAll(Iterable<String[]> allLines) {
        this.csvWriter.writeAll(allLines);
    }
    public void writeAll(List<String[]> lines) {
        this.csvWriter.writeAll(lines);
    }

    public void close() throws IOException {
        this.csvWriter.close();
    }



}
