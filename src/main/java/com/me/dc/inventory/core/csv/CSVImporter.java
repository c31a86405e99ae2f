/*
 * Validates a CSV file's header row and the cells of each row for one user and import type, and
 * builds a CSV error report and a TXT error report from the rows that fail. checkPreconditions
 * reads a per-user status parameter, where "0" means an import is in progress and "1" means it is
 * done. initialize clears old error files, checks the headers and sets the status to "0". The
 * caller then reads rows through the reader, calls resetError and the handle* checks for each row,
 * and calls incrementSuccessRecordCount for rows that pass. persistFailedErrorRecords writes the
 * buffers to per-user files, markCompletion sets the status back to "1", and
 * getImportFailedContent reads the reports back.
 */
package com.me.dc.inventory.core.csv;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.csv.UEMSCSVReader;
import com.me.devicemanagement.framework.server.exception.CSVException;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.core.Response;

public class CSVImporter {

    /**
     * Built by the private constructor, so it has no reader, import type or error file paths; only
     * methods that take their own user and type arguments can work on it.
     */
    private static final CSVImporter csvImporter = new CSVImporter();
    
    private UEMSCSVReader csvReader = null;
    /**
     * Only initialize sets this field; validateHeaders works with a local variable of the same
     * name.
     */
    private boolean isHeaderFailure = false;
    private String[] headers = null;
    /**
     * Once set, handleFailedRecord ignores further failures for the row until resetError clears
     * it, so each failed row appears once in the reports.
     */
    private boolean isErrorRecord = false;
    private int failedRecordCount = 0;
    private int successRecordCount = 0;
    private String csvErrorFile = null;
    private String txtErrorFile = null;
    private CSVImportType csvImportType = null;
    private Long userID = null;
    /**
     * Each failed row is added to both buffers: the CSV form gets the remark as an extra column,
     * and the TXT form appends it to the last column.
     */
    private final StringBuilder csvErrorFileStr = new StringBuilder();
    private final StringBuilder txtErrorFileStr = new StringBuilder();

  private Logger logger = Logger.getLogger(CSVImporter.class.getName());

    private CSVImporter() {

    }

    public static CSVImporter getImmutableInstance() {
        return csvImporter;
    }

    public CSVImporter(CSVImportType csvImportType, Long userID) {
        // Each user gets a folder under the external server home, webapps, DesktopCentral,
        // inventory, csvImports, so two users' error files never share a path; the import type's
        // errorFileName with ".csv" or ".txt" names the two reports.
        String serverHome = ApiFactoryProvider.getUtilAccessAPI().getExternalServerHome()+File.separator + "webapps" + File.separator + "DesktopCentral" +File.separator +  "inventory"+File.separator+"csvImports" + File.separator + userID + File.separator;
        csvErrorFile = serverHome + csvImportType.errorFileName.concat(".csv");
        txtErrorFile = serverHome  + csvImportType.errorFileName.concat(".txt");
        this.csvImportType = csvImportType;
        this.userID = userID;
    }
    
    public CSVImporter(UEMSCSVReader csvReader, CSVImportType csvImportType, Long userID) {
        this(csvImportType, userID);
        this.csvReader = csvReader;
    }
    
    public boolean isImportFlow(CSVImporter isCSVImporter){
        // The result depends only on the argument, which is true for any non-null value; this
        // instance's state plays no part.
        return isCSVImporter != null;
    }
    
    private String getImportStatus(Long userID, CSVImportType csvImportType) {
        // Any exception gives null, which checkPreconditions handles like a user who has no stored
        // status.
        try {
            return SyMUtil.getUserParameter(userID, csvImportType.getParamName("IMPORT_STATUS"));
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception happened for {0}", csvImportType.name());
            logger.log(Level.SEVERE, "Exception while checking whether import for is happening", e);
            return null;
        }
    }
    
    /**
     * A missing path or file throws BAD_REQUEST; a null or "1" status returns true, "0" throws
     * IMPORT_IN_PROGRESS, and any other stored value returns false.
     */
    public boolean checkPreconditions(Long userID, CSVImportType csvImportType, String csvFilePath) throws DCAPIException, SyMException{
        String importStatus = getImportStatus(userID, csvImportType);
        try {
            if (csvFilePath == null || !ApiFactory.getFileAccessAPI().isFileExists(csvFilePath) ) {
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.EMPTY_CSV_FILE, "dc.som.somListPage.RemoteOffice.csv.No_datatoimport");
            }
            if (importStatus == null) {
                return true;
            }
            if (String.valueOf(0).equalsIgnoreCase(importStatus)) {
                throw new DCAPIException(DCAPIErrorCodes.IMPORT_IN_PROGRESS, "Import already in progress. Kindly try after sometime");
            } 

            if (String.valueOf(1).equalsIgnoreCase(importStatus)) {
                return true;
            }
        }catch (DCAPIException e){
            // Rethrown as is so the generic handler below does not wrap it as an internal error.
            throw e;
        }catch (Exception e) {
            logger.log(Level.SEVERE, "Unknown exception occured while checking precondition", e); 
            // Sets the status to "1" before failing, so the next check does not find an import
            // left in progress.
            markCompletion();
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "Exception while retrieveing import status");
        }
        return false;
    }
    
    //Transform the report for number of failed records
    public void handleFailedRecord(String message, String... remarkArgs) throws IOException, CSVException {
        // failedRecordCount therefore counts failed rows, not failed checks.
        if (isErrorRecord) {
            return; // Don't add same line again
        }
        message = I18N.getMsg(message, remarkArgs);
        csvErrorFileStr.append(formatCSVRemark(message, false));
        txtErrorFileStr.append(formatTXTRemark(message, false));
        setError();
    }
    
      public void persistFailedErrorRecords(String fileFormat) {
        // A null format writes both files, ".csv" or ".txt" (any case) writes only that one, and
        // any other value writes neither.
        boolean isCSVWritten = !".csv".equalsIgnoreCase(fileFormat) && fileFormat != null ? false : writeFile(csvErrorFile, csvErrorFileStr.toString());
        boolean isTXTWritten = !".txt".equalsIgnoreCase(fileFormat) && fileFormat != null ? false : writeFile(txtErrorFile, txtErrorFileStr.toString());
        logger.log(Level.INFO, "Error Files records write status for csv and txt respectively are {0},{1}", new Object[]{isCSVWritten, isTXTWritten});
    }

    private boolean writeFile(String fileName, String content) {
        try {
          // Any write failure is logged and returns false, so a failed write never stops the
          // import.
          ApiFactoryProvider.getFileAccessAPI().writeFile(fileName, content.getBytes());
          return true;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while writing error file :", e);
         return false;
        }
    }

    public void setError() {
        // Unlike handleFailedRecord, this method does not check the flag, so a direct call counts
        // the row again.
        isErrorRecord = true;
        failedRecordCount++;
      logger.log(Level.INFO, "Error status for the record isError,failedCount,headerFailureStatus{0},{1},{2}", new Object[]{isErrorRecord, failedRecordCount, isHeaderFailure});
    }
    
    private String formatTXTRemark(String colRemark, boolean isHeader) throws IOException, CSVException {
        // The header row is used when isHeader is true; otherwise the reader's current row is
        // used, so the reader must be on the row being reported.
        String[] txtRow = isHeader ? headers : csvReader.getValues();
        txtRow = normalizeRowData(txtRow, headers.length);
        // The remark is appended to the last column instead of a separate column
        txtRow[txtRow.length - 1] = txtRow[txtRow.length - 1] + " - " + colRemark;
        return String.join(",", txtRow)
                .concat(System.lineSeparator())
                .concat(System.lineSeparator());
    }
    
    private String formatCSVRemark(String colRemark, boolean isHeader) throws IOException, CSVException {
        String[] csvRow = isHeader ? headers : csvReader.getValues();
        // One slot more than the header count holds the remark; with headers [a,b] and row
        // [1,2,3], the third value is cleared and replaced by the remark, giving [1,2,msg].
        csvRow = normalizeRowData(csvRow, headers.length + 1);
        csvRow[csvRow.length - 1] = colRemark;
        // The list is the same size as csvRow, so toArray fills that same array again.
        csvRow = Stream.of(csvRow)
                .map(cell -> complyRFC4180(cell))
                .collect(Collectors.toList())
                .toArray(csvRow);
        return String.join(",", csvRow)
                .concat(System.lineSeparator());
    }
    
    private String[] normalizeRowData(String[] recordRow, int newSize) {
        int obtainedSize = recordRow.length;
        // Keeps at most headers.length original values whatever newSize is, and clears everything
        // after them to "".
        int fromIndexShrunkToLessThanToIndex = obtainedSize <= headers.length ? obtainedSize : headers.length;
        // With 3 headers, a 5-value row and newSize 4, the fourth value is cleared; with a 1-value
        // row and newSize 3, the null padding from copyOf becomes "" so joined output never shows
        // "null".
        recordRow = Arrays.copyOf(recordRow, newSize);
        Arrays.fill(recordRow, fromIndexShrunkToLessThanToIndex, newSize, "");
        return recordRow;
    }
    
    public String complyRFC4180(String cell) {
        String escapedCell = cell;
        // cell must be non-null; a cell holding a comma, quote, CR or LF is wrapped in quotes with
        // inner quotes doubled, so a"b,c becomes "a""b,c".
        if (cell.contains(",") || cell.contains("\"")
                || cell.contains("\n") || cell.contains("\r")) {
            cell = cell.replace("\"", "\"\"");
            escapedCell = "\"" + cell + "\"";
        }
        return escapedCell;
    }

    public void resetError() {
        // Must be called before each new row is checked; otherwise handleFailedRecord keeps
        // ignoring every failure after the first recorded one.
        isErrorRecord = false;
    }

    public CSVImporter initialize() throws Exception {
        // Resets the failure count before the header check, which may raise it to 1;
        // successRecordCount is not reset here.
        failedRecordCount = 0;
        deleteErrorFiles();
        if(validateHeaders()) {
            headers = csvReader.getHeaders();
            markInitiation();
            logger.log(Level.INFO, "CSV Processing started for {0}", csvImportType.name());
        } else {
            // The status is not set to "0" on this branch, but both buffers already hold the
            // header row with its failure remark.
            isHeaderFailure = true;
            logger.log(Level.INFO, "Failed Header Status {0}", isHeaderFailure);
            logger.log(Level.INFO, "Failed Record Count {0}", failedRecordCount);
        }
        return this;
    }

    private void markInitiation() throws SyMException {
        // "0" is the value checkPreconditions rejects with IMPORT_IN_PROGRESS until markCompletion
        // writes "1".
        SyMUtil.updateUserParameter(userID, csvImportType.getParamName("IMPORT_STATUS"), String.valueOf(0));
    }
    
    public boolean validateHeaders() throws Exception {
        headers = csvReader.getHeaders();
        // Header names are compared with exact, case-sensitive equality, here and in the
        // extra-header check.
        boolean isMandatoryHeaderAbsent = !Arrays.asList(headers).containsAll(csvImportType.mandatoryHeaders);
        ArrayList<String> allowedColumns = getAllowedColumns();
        boolean isExtraHeaderPresent = Arrays.stream(headers).anyMatch(item -> !allowedColumns.contains(item));
        // HashSet.add returns false for a name seen before, so for [a,b,a] allMatch stops at the
        // second a and reports a duplicate.
        boolean isDuplicateHeaderPresent = !Arrays.stream(headers).allMatch(new HashSet<String>()::add);
        boolean isHeaderFailure = isMandatoryHeaderAbsent || isExtraHeaderPresent || isDuplicateHeaderPresent;
        // The header row goes into both reports either way; its remark column reads "Remarks" when
        // the headers are fine and the localized missing-header message when they are not.
        String remarks = isHeaderFailure ? I18N.getMsg("dc.rest.api_import_header_missing") : "Remarks";
        logger.log(Level.INFO, "Headers {0}", headers);
        logger.log(Level.INFO, "Mandatory Header Status {0}", isMandatoryHeaderAbsent);
        logger.log(Level.INFO, "Extra Header Status {0}", isExtraHeaderPresent);
        logger.log(Level.INFO, "Duplicate Header Status {0}", isDuplicateHeaderPresent);
        logger.log(Level.INFO, "Remarks {0}", remarks);
        csvErrorFileStr.append(formatCSVRemark(remarks, true));
        txtErrorFileStr.append(formatTXTRemark(remarks, true));
        if (isHeaderFailure) {
            // A bad header row counts as one failed record.
            ++failedRecordCount;
            return false;
        }
        return true;
    }
    
    public boolean isHeaderPresent(String header){
        // headers must already be set by validateHeaders or initialize, because Arrays.asList
        // throws on a null array.
        return Arrays.asList(headers).contains(header);
    } 

    public boolean isHeaderFailure() {
        return isHeaderFailure;
    }

    private ArrayList<String> getAllowedColumns() {
        ArrayList<String> allowedColumns = new ArrayList<>();
        allowedColumns.addAll(csvImportType.mandatoryHeaders);
        allowedColumns.addAll(csvImportType.optionalHeaders);
        logger.log(Level.INFO, "Allowed header columns {0}", allowedColumns);
        return allowedColumns;
    }
    
    /**
     * Deleting the reports and setting the status to "1" lets the next checkPreconditions call
     * pass.
     */
    public void abort() throws DCAPIException, SyMException {
        deleteErrorFiles();
        markCompletion();
    }

    private void deleteErrorFiles() throws DCAPIException {
        boolean isCSVDeleted = deleteFile(csvErrorFile);
        boolean isTXTDeleted = deleteFile(txtErrorFile);
        logger.log(Level.INFO, "Error Files deletion status for csv and txt respectively are {0},{1}", new Object[]{isCSVDeleted, isTXTDeleted});
    }
    
    public void markCompletion() throws SyMException {
        SyMUtil.updateUserParameter(userID, csvImportType.getParamName("IMPORT_STATUS"), String.valueOf(1));
    }

    private boolean deleteFile(String fileName) throws DCAPIException {
        try {
            // A file that does not exist counts as deleted; a delete that fails returns false, but
            // a failure while checking existence throws, which also stops initialize and abort.
            if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(fileName)) {
                return true;
            } else {
              logger.log(Level.INFO, "File Exists");
                try {
                    ApiFactoryProvider.getFileAccessAPI().deleteFile(fileName);
                    return true;
                } catch (Exception e) {
                      logger.log(Level.INFO, "Error while deleting the given file {0}", fileName);
                      logger.log(Level.SEVERE, "Exception while deleting file", e);
                    return false;
                }
            }
        } catch (Exception e) {
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "Can't check if a file exists"); //NO I18N
        }
    }

    public boolean isErrorRecord() { 
		return isErrorRecord;
	}

    public int getFailedRecordCount() {
        return failedRecordCount;
    }
    
    public int getSuccessRecordCount() {
        return successRecordCount;
    }

    public void incrementSuccessRecordCount() {
        // This is the only place the count changes, so it grows across repeated initialize calls
        // on the same instance.
        ++successRecordCount;
    }

    public String getImportFailedContent(Long userID,
                                         String csvImportTypeString,
                                         String fileFormat) throws DCAPIException {
        CSVImportType csvImportType = (CSVImportType) CSVImportType.csvImportRelations.get(csvImportTypeString);
        return getImportFailedContent(userID, csvImportType, fileFormat);
    }
    
    public String getImportFailedContent(Long userID, CSVImportType csvImportType, String fileFormat) throws DCAPIException {
        // A new importer is built only to get this user's error file paths for the type, so this
        // works from the shared instance as well.
        CSVImporter csvImporter = new CSVImporter(csvImportType, userID);
        try {
            // Here the format is compared case-sensitively; any exception while reading becomes
            // IMPORT_FAILED_FILE_NOT_FOUND.
            String filePath = ".csv".equals(fileFormat) ? csvImporter.csvErrorFile : 
                                    ".txt".equals(fileFormat) ? csvImporter.txtErrorFile : "";
            String fileContent = getFileContent(filePath);
            return fileContent;
        }catch(Exception e){
          logger.log(Level.SEVERE, "Exception while retrieving failed content", e);
            throw new DCAPIException(DCAPIErrorCodes.IMPORT_FAILED_FILE_NOT_FOUND, "Import failed file not found");
        }
    }
    
    public String getImportFailedContent(String fileFormat) {
        // Returns this instance's in-memory buffers rather than the files; fileFormat must be
        // non-null.
        if (fileFormat.equalsIgnoreCase(".csv")) {
            return csvErrorFileStr.toString();
        } else if (fileFormat.equalsIgnoreCase(".txt")) {
            return txtErrorFileStr.toString();
        }
        return "Data Unavailable";
    }

  public String getFileContent(String filePath) throws Exception {
    if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(filePath)) {
      // A missing file is returned as that literal text, not as an exception, so callers get it as
      // the content.
      return "File does not exist";
    }
    String fileContent = ApiFactoryProvider.getFileAccessAPI().readFileIntoString(filePath);
      return fileContent;
  }
    
    public CSVImporter handleLengthConditions(String input, Integer length, Integer onFailCriteria, String remarks, String... args) throws IOException, CSVException {
        // When length is given, onFailCriteria must be non-null because it is unboxed below; codes
        // other than 0 and 2 check nothing.
        if (length == null) {
            return this;
        }
        input = input.trim();
        // 0: length must not exceed the limit
        if (0 == onFailCriteria && onFail(input.length() <= length)) {
            handleFailedRecord(remarks, args);
        }
        // 2: length must match exactly
        if (2 == onFailCriteria && onFail(input.length() == length)) {
            handleFailedRecord(remarks, args);
        }
        return this;
    }

    public CSVImporter handleEmptyCondition(String input, Integer onFailCriteria, String remarks, String... args) throws IOException, CSVException {
        // 5: value must not be empty
        if (5 == onFailCriteria && onFail(!input.equalsIgnoreCase(""))) {
            handleFailedRecord(remarks, args);
        }
        // 6: value must be empty
        if (6 == onFailCriteria && onFail(input.equalsIgnoreCase(""))) {
            handleFailedRecord(remarks, args);
        }
        return this;
    }
    
    public CSVImporter handleStringConditions(String input, String[] checkList, Integer onFailCriteria, String remarks, String... args) throws IOException, CSVException {
        if (onFailCriteria == null) {
            return this;
        }
        // 3: value must end with one of the given entries
        if (3 == onFailCriteria && onFail(Arrays
                .stream(checkList)
                .anyMatch(item -> input.toLowerCase().endsWith(item)))) { //--Add lowercase conversion on need basis
            handleFailedRecord(remarks, args);
        }
        // 4: value must equal one of the given entries
        if (4 == onFailCriteria && onFail(Arrays
                .stream(checkList)
                .anyMatch(item -> input.equalsIgnoreCase(item)))) {
            handleFailedRecord(remarks, args);
        }
        return this;
    }

    public CSVImporter handleNumberConditions(String input, Long valueToBeCompared, Integer onFailCriteria, String remarks, String... args) throws IOException, CSVException {
        if (valueToBeCompared == null) {
            return this;
        }
        if (onFailCriteria == null) {
            return this;
        }
        Long longValue = null;
        try {
            // When this records the caller's remark, the flag is already set, so a parse failure
            // that follows adds no second entry.
            if(input.length() > 19){
                handleFailedRecord(remarks, args);
            }
            longValue = Long.valueOf(input);
         }catch(NumberFormatException e) {
             // The key is used without arguments, and the early return skips the range checks.
             handleFailedRecord("dc.inv.csv.enter_valid_column");
             return this;
        }
        // 0: value must not exceed the limit
        if (0 == onFailCriteria && onFail(longValue <= valueToBeCompared)) {
            handleFailedRecord(remarks, args);
        }
        // 1: value must be greater than the limit
        if (1 == onFailCriteria && onFail(longValue > valueToBeCompared)) {
            handleFailedRecord(remarks, args);
        }
        return this;
    }
    
    public CSVImporter handleIfInvalidNumber(String input, Integer radix, String remarks, String... args) throws IOException, CSVException {
        try {
            if (radix == null) {
                radix = 10;
            }
            // BigInteger takes any length and an optional sign, so "1F" passes in radix 16 but
            // fails in radix 10; an empty string also fails.
            new BigInteger(input, radix); //-- This is just for validation purpose
        } catch (NumberFormatException e) {
            handleFailedRecord(remarks, args);
        }
        return this;
    }
    
    public CSVImporter handleSpecialCharCondition(String input, String remarks, String... args) throws IOException, CSVException {
        // Any one of these nine characters anywhere in the input fails the row.
        boolean isSplCharPresent = Arrays.stream(new String[]{"<", ">", ":", "\"", "\\", "/", "|", "?", "*"}).anyMatch(input::contains);
        if(isSplCharPresent) {
          handleFailedRecord(remarks, args);
        }        
        return this;
    }

    private boolean onFail(boolean criteria) {
        // Callers pass the condition a valid value meets, so true here means the value broke that
        // rule and a failure should be recorded.
        boolean isConditionMet = !criteria;
        return isConditionMet;
    }
    
    
}
