package com.me.ems.summaryserver.integration.api;

import com.me.devicemanagement.framework.webclient.api.util.APIRequest;

import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the summary server asks of a product's Report BI data: its modules and tables, the consent to
 * share the data, the files it hands over and the clean-up of deleted data.
 */
public interface ReportBIDataConnectorAPI {

    void getAvailableModulesAndTables(JSONArray jsonArray, Properties ssInfo);

    JSONObject invokeSummaryProbeConsent(APIRequest request);

    JSONObject getReportBiConsent();

    JSONObject updateConsentStatus(Long useId, Long userLoginId, String userName);

    void getEnhancedFileDetails(JSONObject fileDetails, String moduleName);

    JSONObject invokeDeletionCleanup(Properties ssInfo);

    void removeAPlusFileDetails(String filePath, Properties ssInfo);
}
