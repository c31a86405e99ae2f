package com.adventnet.sym.server.mdm.config;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.csv.CSVProcessor;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.List;

import org.json.simple.JSONObject;

/**
 * CSV files of the URLs of a web content filter payload: one URL a row, under the column URL.
 */
public class WebContentFilterCSVProcessor extends CSVProcessor {

    public static final String OPERATION_LABEL = "WebContentFilter";

    /** The customer parameter recording whether the file has the URL column. */
    public static final String IS_URL_IN_CSV = "WebContentFilter_IsUrlInCSV";

    @Override
    protected String getOperationLabel() {
        return OPERATION_LABEL;
    }

    @Override
    protected void validateCSVHeader(List<String> columnsInCSV) throws Exception {
        if (!columnsInCSV.contains("URL")) {
            throw new SyMException(51019, I18N.getMsg("mdm.profile.webcontentfilter.csv_no_url_column"), null);
        }
    }

    @Override
    protected JSONObject generateTableDetails() throws Exception {
        JSONObject tableDetails = new JSONObject();
        tableDetails.put("URL", generateColumnDetailsJSON(2000, IS_URL_IN_CSV));
        return tableDetails;
    }
}
