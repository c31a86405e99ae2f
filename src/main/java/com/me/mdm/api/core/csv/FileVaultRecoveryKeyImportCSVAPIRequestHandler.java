/*
 * Imports Mac FileVault recovery keys from CSV under the MacFilevaultKeyImport label, and
 * delegates GET and POST to the parent after setting the label. No error report path is set, so
 * the status of a finished import carries no error_csv link.
 */
package com.me.mdm.api.core.csv;

import com.me.mdm.api.APIRequest;
import com.me.mdm.api.error.APIHTTPException;

/**
 * APIRequestHandler to perform Mac FileVault Recovery Key Import operation
 */
public class FileVaultRecoveryKeyImportCSVAPIRequestHandler extends GenericCSVAPIRequestHandler {
    @Override
    public Object doGet(APIRequest apiRequest) throws APIHTTPException {
        performCommonFileVaultCSVAPIOperations();
        return super.doGet(apiRequest);
    }

    @Override
    public Object doPost(APIRequest apiRequest) throws APIHTTPException {
        performCommonFileVaultCSVAPIOperations();
        return super.doPost(apiRequest);
    }

    private void performCommonFileVaultCSVAPIOperations() throws APIHTTPException {
        className = FileVaultRecoveryKeyImportCSVAPIRequestHandler.class.getSimpleName();
        operation = "MacFilevaultKeyImport";
    }
}
