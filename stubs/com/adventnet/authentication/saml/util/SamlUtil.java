// Stand-in for the maker's sign-in library (SAML single sign-on): the state of single sign-on. This stand-in has
// no identity provider, so single sign-on is off.
package com.adventnet.authentication.saml.util;

import com.adventnet.authentication.saml.settings.SamlSettings;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

public class SamlUtil {

    /** Answers whether single sign-on is on, and its settings. */
    public static class SamlAuthHandler {
        public boolean isSamlEnabled(HttpServletRequest request) throws Exception {
            return SamlUtil.isSamlEnabled();
        }

        public SamlSettings getSamlSettings(HttpServletRequest request) {
            return new SamlSettings(null);
        }
    }

    private static final SamlAuthHandler HANDLER = new SamlAuthHandler();

    public static SamlAuthHandler getSamlAuthHandler() {
        return HANDLER;
    }

    public static boolean isSamlEnabled() throws Exception {
        return false;
    }

    /** Where sign-in pages of the web application start. */
    public static String getContextPath(HttpServletRequest request) {
        String context = request.getContextPath();
        return context == null || context.isEmpty() ? "/" : context;
    }

    /** An identifier for a SAML entity or message; XML ids must not start with a digit. */
    public String generateUniqueID() {
        return "_" + UUID.randomUUID().toString().replace("-", "");
    }

    /** Sets the sign-in mode (AUTHCONFIG.AUTH_MODE) to SAML. */
    public static void enableIDP(HttpServletRequest request) throws Exception {
        setAuthMode("SAML");
    }

    /** Sets the sign-in mode (AUTHCONFIG.AUTH_MODE) back to GENERAL. */
    public static void disableSAML(HttpServletRequest request) throws Exception {
        setAuthMode("GENERAL");
    }

    private static void setAuthMode(String mode) throws Exception {
        UpdateQueryImpl update = new UpdateQueryImpl("AUTHCONFIG");
        update.setUpdateColumn("AUTH_MODE", mode);
        if (DataAccess.update(update) == 0) {
            WritableDataObject config = new WritableDataObject();
            Row row = new Row("AUTHCONFIG");
            row.set("AUTH_MODE", mode);
            config.addRow(row);
            DataAccess.add(config);
        }
    }

    /** Deletes the identity providers (SAMLIDP rows) with these ids. */
    public static void deleteIDPdata(String[] ids) throws Exception {
        Long[] keys = new Long[ids.length];
        for (int i = 0; i < ids.length; i++) {
            keys[i] = Long.valueOf(ids[i]);
        }
        DataAccess.delete("SAMLIDP", new Criteria(Column.getColumn("SAMLIDP", "ID"), keys, QueryConstants.IN));
    }
}
