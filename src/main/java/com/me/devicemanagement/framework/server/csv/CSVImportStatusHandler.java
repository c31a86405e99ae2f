package com.me.devicemanagement.framework.server.csv;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

/**
 * The CSV imports of a customer, one an operation (its label). An import checks the file's header with the
 * operation's CSVProcessor, keeps its rows in the operation's table (the label followed by "Info": CUSTOMER_ID and
 * the columns the processor keeps, each cut to its MAX_SIZE), notes in the customer's parameters which of those
 * columns the file has, and hands the rows to the operation's CSVTask in the background. Its progress is kept in the
 * customer's parameters (CSVProcessor's labels, and the label's _Total: the rows imported): STATUS NO_HISTORY before
 * any import, IN_PROGRESS while the task runs, then COMPLETED (or FAILED) as the task leaves it. This class serves the
 * operations OPERATIONS names (the ones the plain handler is asked for); subclasses name the processor and the task of
 * theirs. The files of any other operation are refused.
 */
public class CSVImportStatusHandler {

    private static final Logger LOGGER = Logger.getLogger(CSVImportStatusHandler.class.getName());

    private static CSVImportStatusHandler csvImportStatusHandler = null;

    /** operation = its CSVProcessor class and its CSVTask class. */
    private static final Map<String, String[]> OPERATIONS = Map.of("MoveDevicesToGroup",
            new String[]{"com.me.mdm.server.customgroup.csv.MoveDeviceToGroupProcessor", "com.me.mdm.server.customgroup.csv.AsyncMoveDeviceToGroupTask"},
            "ManagedUserImport", new String[]{"com.me.mdm.server.user.ManagedUserImportProcessor", "com.me.mdm.onpremise.server.user.ManagedUserImportTask"});

    protected CSVImportStatusHandler() {
    }

    public static synchronized CSVImportStatusHandler getInstance() {
        if (csvImportStatusHandler == null) {
            csvImportStatusHandler = new CSVImportStatusHandler();
        }
        return csvImportStatusHandler;
    }

    /** The processor that checks and describes the operation's files; null when the operation has none here. */
    protected CSVProcessor getCSVProcessor(String operation) {
        String[] classes = OPERATIONS.get(operation);
        try {
            return classes == null ? null : (CSVProcessor) Class.forName(classes[0]).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            LOGGER.log(Level.SEVERE, "Unable to create the CSV processor of " + operation, ex);
            return null;
        }
    }

    /** The CSVTask class that processes the operation's kept rows; null when the operation has none here. */
    protected String getCSVTaskClass(String operation) {
        String[] classes = OPERATIONS.get(operation);
        return classes == null ? null : classes[1];
    }

    private static String getTotalLabel(String operation) {
        return operation + "_Total";
    }

    private static long count(String value) {
        try {
            return value == null ? 0L : Long.parseLong(value.trim());
        } catch (NumberFormatException ex) {
            return 0L;
        }
    }

    /**
     * The import's STATUS, and its DETAILS: COMPLETED and TOTAL rows while IN_PROGRESS, SUCCESS and FAILURE rows once
     * it is COMPLETED or FAILED.
     */
    public JSONObject getImportStatus(Long customerID, String operation) {
        CustomerParamsHandler params = CustomerParamsHandler.getInstance();
        String status = params.getParameterValue(CSVProcessor.getStatusLabel(operation), customerID);
        JSONObject importStatus = new JSONObject();
        if (status == null || status.trim().isEmpty()) {
            importStatus.put("STATUS", "NO_HISTORY");
            return importStatus;
        }
        long processed = count(params.getParameterValue(CSVProcessor.getProcessedLabel(operation), customerID));
        long failed = count(params.getParameterValue(CSVProcessor.getFailedLabel(operation), customerID));
        long total = count(params.getParameterValue(getTotalLabel(operation), customerID));
        JSONObject details = new JSONObject();
        if ("IN_PROGRESS".equals(status)) {
            details.put("COMPLETED", processed);
            details.put("TOTAL", total);
        } else {
            details.put("SUCCESS", Math.max(total - failed, 0L));
            details.put("FAILURE", failed);
        }
        importStatus.put("STATUS", status);
        importStatus.put("DETAILS", details);
        return importStatus;
    }

    /** Forgets the customer's import of the operation: its progress and its kept rows. */
    public void clearImportStatus(Long customerID, String operation) throws Exception {
        for (String label : new String[]{CSVProcessor.getStatusLabel(operation), CSVProcessor.getProcessedLabel(operation),
                CSVProcessor.getFailedLabel(operation), getTotalLabel(operation)}) {
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("CustomerParams", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("CustomerParams", "PARAM_NAME"), label, QueryConstants.EQUAL)));
        }
        if (getCSVProcessor(operation) != null) {
            deleteRows(customerID, operation);
        }
    }

    private static void deleteRows(Long customerID, String operation) throws Exception {
        DeleteQuery deleteQuery = new DeleteQueryImpl(operation + "Info");
        deleteQuery.setCriteria(new Criteria(Column.getColumn(operation + "Info", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        SyMUtil.getPersistence().delete(deleteQuery);
    }

    private static JSONObject failure(String code, String cause) {
        JSONObject result = new JSONObject();
        result.put("STATUS", "FAILURE");
        if (code != null) {
            result.put("CODE", code);
        }
        result.put("CAUSE", cause);
        return result;
    }

    /**
     * Imports the CSV file's rows for the operation and starts its task; STATUS SUCCESS once the task is handed the
     * rows, FAILURE (with the header's error CODE and CAUSE when the processor rejects the header) otherwise. The
     * inputJSON's entries go to the task with the customer, and with the user (userID) of its loginID. An empty file has
     * no header: the processor refuses it as a header without the columns it needs.
     */
    public JSONObject processCSVFile(InputStream csvContent, JSONObject inputJSON, Long customerID, String operation) throws Exception {
        CSVProcessor processor = getCSVProcessor(operation);
        String taskClass = getCSVTaskClass(operation);
        if (processor == null || taskClass == null) {
            LOGGER.log(Level.WARNING, "No CSV import is known for the operation {0}", operation);
            return failure(null, "Unknown CSV import " + operation);
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(csvContent, StandardCharsets.UTF_8))) {
            reader.mark(1);
            boolean empty = reader.read() == -1;
            reader.reset();
            UEMSCSVReader csvReader = empty ? null : new UEMSCSVReader(reader, false);
            List<String> headers = empty ? new ArrayList<String>() : csvReader.getHeadersAsList();
            try {
                processor.validateCSVHeader(headers);
            } catch (SyMException ex) {
                return failure(String.valueOf(ex.getErrorCode()), ex.getMessage());
            }
            JSONObject tableDetails = processor.generateTableDetails();
            String table = operation + "Info";
            deleteRows(customerID, operation);
            CustomerParamsHandler params = CustomerParamsHandler.getInstance();
            for (Object column : tableDetails.keySet()) {
                JSONObject columnDetails = (JSONObject) tableDetails.get(column);
                params.addOrUpdateParameter(String.valueOf(columnDetails.get("PARAM_NAME")), String.valueOf(headers.contains(String.valueOf(column))), customerID);
            }
            long total = 0;
            DataObject rows = DataAccess.constructDataObject();
            while (csvReader.readNextWithHeader()) {
                Row row = new Row(table);
                row.set("CUSTOMER_ID", customerID);
                for (Object column : tableDetails.keySet()) {
                    if (headers.contains(String.valueOf(column))) {
                        String value = csvReader.get(String.valueOf(column));
                        int maxSize = Integer.parseInt(String.valueOf(((JSONObject) tableDetails.get(column)).get("MAX_SIZE")));
                        row.set(String.valueOf(column), value == null ? null : value.trim().substring(0, Math.min(value.trim().length(), maxSize)));
                    }
                }
                rows.addRow(row);
                total++;
            }
            if (total > 0) {
                SyMUtil.getPersistence().add(rows);
            }
            params.addOrUpdateParameter(getTotalLabel(operation), String.valueOf(total), customerID);
            params.addOrUpdateParameter(CSVProcessor.getProcessedLabel(operation), "0", customerID);
            params.addOrUpdateParameter(CSVProcessor.getFailedLabel(operation), "0", customerID);
            params.addOrUpdateParameter(CSVProcessor.getStatusLabel(operation), "IN_PROGRESS", customerID);
        }
        Properties taskProps = new Properties();
        if (inputJSON != null) {
            for (Object key : inputJSON.keySet()) {
                taskProps.setProperty(String.valueOf(key), String.valueOf(inputJSON.get(key)));
            }
        }
        taskProps.setProperty("customerID", String.valueOf(customerID));
        if (inputJSON != null && inputJSON.get("loginID") != null) {
            taskProps.setProperty("userID", String.valueOf(DMUserHandler.getUserIdForLoginId(Long.valueOf(String.valueOf(inputJSON.get("loginID"))))));
        }
        HashMap taskInfoMap = new HashMap();
        taskInfoMap.put("taskName", operation + "CSVImport");
        taskInfoMap.put("schedulerTime", System.currentTimeMillis());
        ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(taskClass, taskInfoMap, taskProps);
        JSONObject result = new JSONObject();
        result.put("STATUS", "SUCCESS");
        return result;
    }
}
