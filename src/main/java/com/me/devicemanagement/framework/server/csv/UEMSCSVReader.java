/*
 * Wraps an opencsv reader so CSV data from a file path or a Reader can be read either as raw
 * string arrays or as maps keyed by the header row. Each constructor builds the parser and then
 * peeks at the first row, so the headers are known without consuming that row. The first readMap
 * call skips the header row and fixes the column positions. After that, readNextWithHeader stores
 * the current row, and getValues, get and getRawRecord read from it. The hasNext flag is only used
 * by readLines and readNextCustom.
 */
package com.me.devicemanagement.framework.server.csv;

import com.me.devicemanagement.framework.server.exception.CSVException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.RFC4180Parser;
import com.opencsv.exceptions.CsvException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UEMSCSVReader {

    /**
     * Maps each header name to its column position. It stays empty until the first readMap call
     * fills it from headers.
     */
    private final Map<String, Integer> headerIndex = new LinkedHashMap<>();
    private CSVReader reader;
    private List<String> headers;
    private Path filePath;
    private Map<String, String> currentRow;
    /**
     * Only the three-argument Reader constructor can set this to true. With any other constructor,
     * readLines returns an empty list.
     */
    public boolean hasNext;

    public UEMSCSVReader(String filePath) throws IOException {
        // The path is rejected only when it has suspect characters and its canonical form also
        // lies outside the server home. Either condition alone passes.
        if (FileAccessUtil.isPathHasVulnerableChars(filePath) && !(new File(filePath)).getCanonicalPath().startsWith(ApiFactoryProvider.getFileAccessAPI().getPathForServerHomeValidation())) {
            throw new IOException("Filepath is outside Server Home and has vulnerable chars :- "+filePath);
        }else{
            this.filePath = Paths.get(filePath);
            // The reader is opened on the real path, so a missing file fails here with an
            // IOException. On a header-parsing failure it is closed before the exception is
            // rethrown, so no handle leaks.
            BufferedReader fileReader = Files.newBufferedReader(this.filePath.toRealPath());
            try {
                initializeWithoutEscape(fileReader);
            } catch (IOException | RuntimeException e) {
                fileReader.close();
                throw e;
            }
        }
    }
    public UEMSCSVReader(Reader reader, boolean isEscapeRequired) throws IOException {
        if(!isEscapeRequired){
            initializeWithoutEscape(reader);
        }else{
            initializeWithEscape(reader);
        }
    }
    public UEMSCSVReader(Reader reader, char escapeChar) throws IOException {
        initializeWithEscape(reader,escapeChar);
    }
    private void initializeWithoutEscape(Reader reader) throws IOException {
        // RFC4180Parser has no escape character. A quote inside a quoted field must be doubled,
        // and a backslash stays literal.
        this.reader = new CSVReaderBuilder(reader).withCSVParser(new RFC4180Parser()).build();
        initializeHeadersWithReader();
    }
    private void initializeWithEscape(Reader reader) throws IOException {
        // A default CSVReader treats backslash as an escape character, unlike the RFC 4180 setup.
        this.reader = new CSVReader(reader);
        initializeHeadersWithReader();
    }
    private void initializeWithEscape(Reader reader,char escape) throws IOException {
        com.opencsv.CSVParser parser = new CSVParserBuilder().withSeparator(',').withQuoteChar('"').withEscapeChar(escape).build();
        this.reader = new CSVReaderBuilder(reader).withCSVParser(parser).build();
        initializeHeadersWithReader();
    }

    public UEMSCSVReader(File file) throws IOException {
        this(file.getAbsolutePath());
    }
    
    public UEMSCSVReader(Reader reader) throws IOException {
        initializeWithoutEscape(reader);
    }

    /**
     * Because headers were only peeked, the first readNext returns the header row itself. The
     * header index is then built and a second readNext gets the first data row. On an empty input
     * both reads return null, so the result is null.
     */
    public Map<String, String> readMap() throws IOException, CSVException {
        String[] strings = readNext();
        if(headerIndex == null || headerIndex.isEmpty()){
            initializeHeader();
            strings = readNext();
        }
       boolean isDataFound = true;
       while (isDataFound) {
           if (strings == null) {
               return null;
           } else {
               // A blank line parses as one empty field and is skipped. With a single-column
               // header its length equals the header count, so it is not skipped and gives a map
               // with one empty value.
               if (strings.length != headerIndex.size() && strings.length ==1 && strings[0].equalsIgnoreCase("")) {
                  strings = readNext();
                  continue;
               }
               isDataFound = false;
               Map<String, String> resultMap = new LinkedHashMap<>(headerIndex.size() * 2);
               for (Map.Entry<String, Integer> entry : headerIndex.entrySet()) {
                   // Columns past the end of a short row are left out of the map rather than set
                   // to empty. For example, headers a,b,c and row "1,2" give {a=1, b=2}.
                   if (entry.getValue() < strings.length) {
                       resultMap.put(entry.getKey(), strings[entry.getValue()].trim());
                   }
               }
               return resultMap;
           }
       }
       return null;
    }

    private void initializeHeader() throws IOException {
        if (headers != null && !headers.isEmpty()) {
            String[] header = headers.toArray(new String[0]);
            for (int i = 0; i < header.length; i++) {
                // If a header name repeats, the later position overwrites the earlier one. The map
                // then has fewer entries than there are columns.
                headerIndex.put(header[i], i);
            }
        }
    }

    public UEMSCSVReader(Reader reader, boolean hasNext,boolean initializeHeader) throws IOException {
        this.reader = new CSVReader(reader);
        if(hasNext){
            // A false argument leaves the field at its default of false.
            this.hasNext = hasNext;
        }
        // When this is false, headers stay null until getHeaders or getHeadersAsList loads them by
        // peeking at the next row.
        if(initializeHeader) {
            initializeHeadersWithReader();
        }
    }

    private void initializeHeaders() throws IOException {

        if(filePath != null && FileAccessUtil.isPathHasVulnerableChars(filePath.toRealPath().toString()) && !(new File(filePath.toRealPath().toString())).getCanonicalPath().startsWith(ApiFactoryProvider.getFileAccessAPI().getPathForServerHomeValidation())) {
            throw new IOException("Filepath is outside Server Home and has vulnerable chars :- "+filePath.toRealPath());
        }
        if(filePath == null){
            if(reader != null){
                initializeHeadersWithReader();
                return;
            }
            throw new IOException("Uninitialized File Path");
        }
        if (!Files.exists(filePath)) {
            throw new FileNotFoundException("File not found: " + filePath.toString());
        }
        try (BufferedReader br = Files.newBufferedReader(filePath.toRealPath())) {
            // Headers come from peeking at the existing CSV reader, not at the newly opened file
            // reader.
            String[] strArr = reader.peek();
            for (int i = 0; i < strArr.length; i++) {
                strArr[i] = strArr[i].trim();
            }
            headers = Arrays.asList(strArr);
        }
    }
    private void initializeHeadersWithReader() throws IOException {
        String[] strArr = reader.peek();
        if (strArr == null) {
            headers = new ArrayList<>();
            return;
        }
        for (int i = 0; i < strArr.length; i++) {
            strArr[i] = strArr[i].trim();
        }
        headers = Arrays.asList(strArr);
    }

    public String[] getHeaders() throws IOException {
        if (this.headers == null) {
            this.initializeHeaders();
        }
        return headers.toArray(new String[0]);
    }
    public List<String> getHeadersAsList() throws IOException {
        if (this.headers == null) {
            this.initializeHeaders();
        }
        return headers;
    }
    public Integer getHeaderIndex(String header) throws IOException {
        // Returns -1 when the header is absent, as List.indexOf does.
        return this.getHeadersAsList().indexOf(header);
    }

    public String[] readNext() throws IOException, CSVException {
        try {
            return this.reader.readNext();
        } catch (CsvException e) {
            // Only the message of the opencsv exception is kept; its cause is dropped.
            throw new CSVException(e.getMessage());
        }
    }

    public boolean readNextWithHeader() throws CSVException, IOException {
        // Stores the row for getValues and the get methods. A null row means the input is
        // exhausted.
        currentRow = this.readMap();
        return currentRow != null;
    }
    public List readAll() throws IOException, CSVException {
        try {
            return this.reader.readAll();
        } catch (CsvException e) {
            throw new CSVException(e.getMessage());
        }
    }

    public String[] getValues() throws CSVException {
        if (currentRow == null) {
            throw new CSVException("Line is Empty");
        }
        // Values come in header order but omit missing trailing columns, so a short row yields
        // fewer values than headers.
        return  this.currentRow.values().toArray(new String[0]);
    }

    public String getRawRecord() throws CSVException {
        // Values are joined with the parser's separator without re-quoting. A value that contains
        // the separator therefore splits differently when parsed again.
        return String.join(String.valueOf(this.reader.getParser().getSeparator()), this.getValues());
    }

    public String get(String header) throws CSVException {
        if (currentRow == null) {
            throw new CSVException("Line is Empty");
        }
        String output = currentRow.get(header);
        return output == null ? "" : output;
    }

    public String get(int index) throws CSVException, IOException {
        if (currentRow == null) {
            throw new CSVException("Line is Empty");
        }
        // The index is checked against the header count, not the row length. With three headers
        // and a two-value row, get(2) passes this check and returns "" below.
        if (this.getHeaders().length <= index) {
            throw new CSVException("Index Out of bounds: " + index + ". Size: " + this.getHeaders().length);
        }
        String[] values = this.getValues();
        return index >= values.length || values[index] == null ? "" : values[index];
    }

    public List readLines(int limit) throws IOException ,APIException, CSVException {
        List<String[]> arrayList = new ArrayList<String[]>();
        int counter = 0;
        // A null row clears hasNext through readNextCustom, which ends the loop. A limit of zero
        // or less returns an empty list.
        while (hasNext && counter < limit) {
            String[] strArray = this.readNextCustom();
            if (strArray != null) {
                arrayList.add(strArray);
                counter++;
            }
        }
        return arrayList;
    }

    public String[] readNextCustom() throws IOException, APIException, CSVException {
        String[] readNext = this.readNext();
        if (readNext == null) {
            this.hasNext = false;
        }
        return readNext;
    }

    public void close() {
        if (this.reader != null) {
            try {
                this.reader.close();
            } catch (IOException e) {
                // Closing the CSVReader also closes the Reader it wraps. Any IOException is
                // rethrown unchecked so that close declares no checked exception.
                throw new RuntimeException(e);
            }
        }
    }
}
