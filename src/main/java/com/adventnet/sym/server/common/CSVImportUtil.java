package com.adventnet.sym.server.common;

import com.me.devicemanagement.framework.server.csv.UEMSCSVReader;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The files a CSV import leaves for the user who ran it, under csvimport/&lt;user id&gt;/ of the
 * server home: the error CSV (the header line, then each record that failed) and the error text
 * (one line per failure, telling why). The user downloads them after the import.
 */
public class CSVImportUtil {

    private static Logger logger = Logger.getLogger(CSVImportUtil.class.getName());

    private static final List<String> CUSTOMER_COLUMNS = Arrays.asList("CUSTOMER_NAME", "EMAIL_ID", "TIMEZONE", "COMPANY_NAME",
            "DESCRIPTION", "COMPUTER_LIMIT", "MOBILE_DEVICE_LIMIT", "ASSIGN_USERS", "DOOR_NO", "STREET", "LANDMARK", "CITY", "STATE",
            "COUNTRY", "POSTALCODE", "LANDLINE", "FAX", "WEB_URL");

    private String errorCSVFileName;

    private String errorTxtFileName;

    /** Names the error files of the user's import. */
    public void setImportFiles(Long userID, String errorCSVName, String errorTxtName) {
        String folder = SyMUtil.getServerHomeDir() + File.separator + "csvimport" + File.separator + userID;
        errorCSVFileName = folder + File.separator + errorCSVName;
        errorTxtFileName = folder + File.separator + errorTxtName;
    }

    public String getErrorCSVFileName() {
        return errorCSVFileName;
    }

    public String getErrorTxtFileName() {
        return errorTxtFileName;
    }

    /** The columns a customer import file may have. */
    public List getAllowedCustomerColumn() {
        return CUSTOMER_COLUMNS;
    }

    /** Removes the error files of an earlier import. */
    public void deleteErrorFiles() throws IOException {
        Files.deleteIfExists(new File(errorCSVFileName).toPath());
        Files.deleteIfExists(new File(errorTxtFileName).toPath());
    }

    /** The file's text; empty when there is no such file. */
    public String getFileAsString(String fileName) throws IOException {
        File file = new File(fileName);
        if (!file.isFile()) {
            return "";
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Records that the reader's current record failed, and why. */
    public void csvErrorHandlingFiles(UEMSCSVReader reader, String message) throws Exception {
        csvErrorHandlingFiles(reader, message, false);
    }

    /**
     * Records a failure: the error text gets the message; the error CSV gets the header line when it
     * is new and, unless the headers themselves failed, the reader's current record.
     */
    public void csvErrorHandlingFiles(UEMSCSVReader reader, String message, boolean isHeaderError) throws Exception {
        File csvFile = new File(errorCSVFileName);
        csvFile.getParentFile().mkdirs();
        StringBuilder csvLines = new StringBuilder();
        if (!csvFile.exists()) {
            csvLines.append(String.join(",", reader.getHeaders())).append(System.lineSeparator());
        }
        if (!isHeaderError) {
            csvLines.append(reader.getRawRecord()).append(System.lineSeparator());
        }
        Files.write(csvFile.toPath(), csvLines.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        Files.write(new File(errorTxtFileName).toPath(), (message + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        logger.log(Level.INFO, "CSV import failure recorded: {0}", message);
    }
}
