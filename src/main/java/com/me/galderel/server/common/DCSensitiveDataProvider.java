/*
 * Gathers the values to be treated as sensitive: every non-empty KEY and TOKEN from the AuthToken
 * table, plus the named columns of the Red Hat and SUSE credential tables, read through the
 * inherited addData helper. All results go into one HashSet, so a value found in several tables is
 * kept once.
 */
package com.me.galderel.server.common;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.onpremise.server.sensitive.data.SensitiveDataProvider;

import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;

public class DCSensitiveDataProvider extends SensitiveDataProvider {

    @Override
    public HashSet collectDataList() {
        logger.log(Level.INFO, "started collecting sensitive data list form DCSensitiveDataProvider !");
        HashSet dataList = new HashSet();
        dataList.addAll(getAuthToken());
        dataList.addAll(addData("RedhatCredentials", "RH_PASSWORD"));
        dataList.addAll(addData("SuseAuthTokens", "AUTH_TOKEN"));
        dataList.addAll(addData("SuseProductKeys", "PRODUCT_KEY"));
        return dataList;
    }

    private HashSet getAuthToken() {
        HashSet dataList = new HashSet();
        DataObject data;
        try {
            // All AuthToken rows are read with no criteria. On a DataAccessException the values
            // gathered so far, possibly none, are returned, and the other tables are still
            // collected.
            data = getTableDO("AuthToken", null);
            Iterator iterable = data.getRows("AuthToken");
            while (iterable.hasNext()) {
                Row token = (Row) iterable.next();
                String authToken = (String) token.get("TOKEN");
                String authKey =  (String) token.get("KEY");
                // Null or empty keys and tokens are skipped so that no blank string enters the
                // set.
                if (authKey != null && !authKey.isEmpty()) {
                    dataList.add(authKey);
                }
                if (authToken != null && !authToken.isEmpty()) {
                    dataList.add(authToken);
                }
            }
        } catch (DataAccessException e) {
            logger.log(Level.WARNING, "Exception while getting authToken ", e);
        }
        return dataList;
    }
}
