/*
 * Reads and writes a customer's SuseProductKeys rows, keyed by customer and OS edition, through
 * the framework persistence. Reading can mask each code. Replacing a stored code deletes the
 * matching SuseAuthTokens row, so the next token refresh fetches a token with the new code.
 */
package com.me.uems.patch_mgmt.suse_settings.onpremise.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.uems.patch_mgmt.suse_settings.onpremise.api.v1.model.SuseProductKey;
import com.me.uems.patch_mgmt.suse_settings.onpremise.util.SuseCoreUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A customer's SUSE registration codes (SuseProductKeys), one per OS edition.
 */
public class SuseSettingsService {

    public boolean isProductKeysExist(Long customerId) {
        return SuseCoreUtil.isProductKeysExist(customerId);
    }

    /**
     * The customer's codes by edition; masked shows only the last four characters of each code.
     */
    public List<SuseProductKey> getProductKeys(Long customerId, boolean masked) throws Exception {
        List<SuseProductKey> productKeys = new ArrayList<SuseProductKey>();
        Iterator rows = SyMUtil.getPersistence().get("SuseProductKeys", customerCriteria(customerId)).getRows("SuseProductKeys");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            String key = (String) row.get("PRODUCT_KEY");
            // Null codes and codes of four characters or fewer are returned as stored. Example:
            // "ABCD-1234-WXYZ" (14 characters) keeps its last four and becomes ten stars followed
            // by "WXYZ"; the regex dot replaces the characters of the first part one by one.
            if (masked && key != null && key.length() > 4) {
                key = key.substring(0, key.length() - 4).replaceAll(".", "*") + key.substring(key.length() - 4);
            }
            productKeys.add(new SuseProductKey(key, (String) row.get("OS_EDITION")));
        }
        return productKeys;
    }

    /**
     * Stores each code for its edition, replacing the edition's earlier code (whose auth token is
     * then dropped). Entries without a code or an edition are skipped.
     */
    public void addOrUpdateProductKeys(List<SuseProductKey> productKeys, Long customerId) throws Exception {
        Persistence persistence = SyMUtil.getPersistence();
        for (SuseProductKey productKey : productKeys) {
            // The code is trimmed before it is checked and stored, but the edition is used as
            // given, so " SLES" and "SLES" count as different editions.
            if (productKey == null || productKey.getProductKey() == null || productKey.getProductKey().trim().isEmpty()
                    || productKey.getOsEdition() == null) {
                continue;
            }
            Criteria criteria = customerCriteria(customerId)
                    .and(new Criteria(Column.getColumn("SuseProductKeys", "OS_EDITION"), productKey.getOsEdition(), QueryConstants.EQUAL));
            // Each entry is persisted before the next one is read, so a list that names one
            // edition twice stores the second entry's code over the first.
            DataObject keyDO = persistence.get("SuseProductKeys", criteria);
            String code = productKey.getProductKey().trim();
            Row row = keyDO.isEmpty() ? new Row("SuseProductKeys") : keyDO.getFirstRow("SuseProductKeys");
            // An unchanged code leaves the row, its MODIFIED_TIME and the edition's auth token as
            // they are.
            if (!keyDO.isEmpty() && code.equals(row.get("PRODUCT_KEY"))) {
                continue;
            }
            row.set("CUSTOMER_ID", customerId);
            row.set("OS_EDITION", productKey.getOsEdition());
            row.set("PRODUCT_KEY", code);
            row.set("MODIFIED_TIME", System.currentTimeMillis());
            if (keyDO.isEmpty()) {
                keyDO.addRow(row);
            } else {
                keyDO.updateRow(row);
                // The old token was fetched with the replaced code, so it is removed here; the
                // edition has no token until the SuseAuthtokenTask schedule runs again.
                persistence.delete(new Criteria(Column.getColumn("SuseAuthTokens", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("SuseAuthTokens", "OS_EDITION"), productKey.getOsEdition(), QueryConstants.EQUAL)));
            }
            persistence.update(keyDO);
        }
    }

    /**
     * Shared by both reads; addOrUpdateProductKeys narrows it to one edition.
     */
    private static Criteria customerCriteria(Long customerId) {
        return new Criteria(Column.getColumn("SuseProductKeys", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
    }
}
