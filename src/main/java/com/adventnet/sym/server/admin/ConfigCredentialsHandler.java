/*
 * Reads and writes named login credentials in the DCConfigCredentials table, scoped by customer
 * ID. The lookup overloads each build a Criteria on CUSTOMER_ID and add one more column only when
 * that argument is non-empty, then all of them run through the Criteria overload. That overload
 * logs any failure and returns null. The getCredential methods turn the first matching row into
 * Properties and decode the stored password. The add/modify path normalises the input Properties,
 * looks up an existing row by name, and either updates that row or inserts a new one with a
 * freshly encrypted password.
 */
package com.adventnet.sym.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.security.Encoder;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigCredentialsHandler {

    /**
     * Shared by every instance, because getInstance builds a new handler on each call.
     */
    private static Logger logger = Logger.getLogger(ConfigCredentialsHandler.class.getName());

    /**
     * These key names are the Properties keys that addModifyCredentials reads. The getCredential
     * methods write their results under the same literal strings "userName", "password" and
     * "credentialId".
     */
    public static final String CUSTOMER_ID = "customerId";

    public static final String USERNAME = "userName";

    public static final String PASSWORD = "password"; //NO I18N

    public static final String CREDENTIAL_NAME = "credentialName"; //NO I18N
    
    public static final String CREDENTIAL_DESCRIPTION = "credentialDescription"; //NO I18N

    public static final String CREDENTIAL_ID = "credentialId"; //NO I18N

    private ConfigCredentialsHandler() {

    }

    /**
     * Creates a new object on every call, so callers never share one. The handler has no instance
     * fields, so separate instances behave identically.
     */
    public static synchronized ConfigCredentialsHandler getInstance() {
        return new ConfigCredentialsHandler();
    }

    /**
     * When credentialId is null, only the customer filter applies, and every credential row of
     * that customer is returned.
     */
    public DataObject getCredentialDataObject(Long customerId, Long credentialId) {
        Criteria criteria = new Criteria(Column.getColumn("DCConfigCredentials", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        if ((credentialId != null) && (!credentialId.equals(""))) {
            criteria = criteria.and(new Criteria(Column.getColumn("DCConfigCredentials", "CREDENTIAL_ID"),credentialId,QueryConstants.EQUAL));
        }
        return getCredentialDataObject(criteria);
    }

    /**
     * Matches on the CREDENTIAL_UUID string generated at insert time. A null or empty UUID falls
     * back to all rows of the customer.
     */
    public DataObject getCredentialDataObjectUsingUUID(Long customerId, String credentialUUID) {
        Criteria criteria = new Criteria(Column.getColumn("DCConfigCredentials", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        if ((credentialUUID != null) && (!credentialUUID.equals(""))) {
            criteria = criteria.and(new Criteria(Column.getColumn("DCConfigCredentials", "CREDENTIAL_UUID"),credentialUUID,QueryConstants.EQUAL));
        }
        return getCredentialDataObject(criteria);
    }

    /**
     * A null or empty name matches every credential of the customer. getCredential then reads just
     * the first of those rows.
     */
    public DataObject getCredentialDataObject(Long customerId, String credentialName) {
        Criteria criteria = new Criteria(Column.getColumn("DCConfigCredentials", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        if ((credentialName != null) && (!credentialName.equals(""))) {
            criteria = criteria.and(new Criteria(Column.getColumn("DCConfigCredentials", "CREDENTIAL_NAME"),credentialName,QueryConstants.EQUAL));
        }
        return getCredentialDataObject(criteria);
    }

    /**
     * Returns null rather than throwing when the persistence read fails. Callers therefore check
     * for both null and isEmpty.
     */
    public DataObject getCredentialDataObject(Criteria criteria) {
        DataObject credentialDO = null;
        try {
            credentialDO = SyMUtil.getPersistence().get("DCConfigCredentials", criteria);   //NO I18N
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while getting credentilas for : " + criteria, e);
        }
        return credentialDO;
    }

    /**
     * Returns null when no row matches or any step throws. When the name is empty, it returns
     * whichever row getFirstValue yields first for that customer.
     */
    public Properties getCredential(Long customerId, String credentialName) {
        String userName, password;
        Long credentialId;
        Integer encType;
        Properties props = null;
        try {
            DataObject credentialObj = getCredentialDataObject(customerId, credentialName);
            if ((credentialObj != null) && (!credentialObj.isEmpty())) {
                userName = (String) credentialObj.getFirstValue("DCConfigCredentials", "USERNAME");
                password = (String) credentialObj.getFirstValue("DCConfigCredentials", "PASSWORD");
                credentialId = (Long) credentialObj.getFirstValue("DCConfigCredentials", "CREDENTIAL_ID");
                encType = (Integer) credentialObj.getFirstValue("DCConfigCredentials", "ENC_TYPE");

                // The stored ENC_TYPE chooses the decoding. Codes 8 and 9 go to the crypto API
                // with that same code, and any other value is decoded with
                // Encoder.convertFromBase. A null ENC_TYPE fails on unboxing here, and the catch
                // then makes the method return null.
                if (encType != 8 && encType != 9) {
                    password = Encoder.convertFromBase(password);
                } else if (encType == 8) {
                    password = ApiFactoryProvider.getCryptoAPI().decrypt(password, 8);
                } else if (encType == 9) {
                    password = ApiFactoryProvider.getCryptoAPI().decrypt(password, 9);
                }

                // The result holds the decoded plain password alongside the encType that was read.
                props = new Properties();
                props.put("userName", userName);
                props.put("encType", encType);
                props.put("password", password);
                props.put("credentialId", credentialId);

            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getCredential", e);
        }
        return props;
    }

    /**
     * Same decoding as the name-based lookup, but the result omits credentialId, which the caller
     * already holds.
     */
    public Properties getCredential(Long customerId, Long credentialID) {
        String userName, password;
        Integer encType;
        Properties props = null;
        try {
            DataObject credentialObj = getCredentialDataObject(customerId, credentialID);
            if ((credentialObj != null) && (!credentialObj.isEmpty())) {
                userName = (String) credentialObj.getFirstValue("DCConfigCredentials", "USERNAME");
                password = (String) credentialObj.getFirstValue("DCConfigCredentials", "PASSWORD");
                encType = (Integer) credentialObj.getFirstValue("DCConfigCredentials", "ENC_TYPE");
                if (encType != 8 && encType != 9) {
                    password = Encoder.convertFromBase(password);
                } else if (encType == 8) {
                    password = ApiFactoryProvider.getCryptoAPI().decrypt(password, 8);
                } else if (encType == 9) {
                    password = ApiFactoryProvider.getCryptoAPI().decrypt(password, 9);
                }

                props = new Properties();
                props.put("userName", userName);
                props.put("encType", encType);
                props.put("password", password);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getCredential", e);
        }
        return props;
    }

    /**
     * Never auto-generates a name, so a missing name only gets logged and yields null.
     */
    public DataObject addModifyCredentials(Properties credentialProps) throws Exception {
        return addModifyCredentials(credentialProps,false);
    }

    /**
     * Changes the caller's Properties in place: customerId is stored back as a Long and the
     * possibly generated name replaces the old one. Returns null on any failure instead of
     * throwing.
     */
    public DataObject addModifyCredentials(Properties credentialProps,boolean autogenerateName) {
        Long customerId = null;
        DataObject returnObj = null;
        try {
            Object customerIdValue = credentialProps.get(ConfigCredentialsHandler.CUSTOMER_ID);
            String credentialName = (String) credentialProps.get(ConfigCredentialsHandler.CREDENTIAL_NAME);
            // Long.decode also accepts hex and octal forms, so "0x1F" gives 31 and "010" gives 8,
            // while "42" gives 42. Values of any other type leave customerId null.
            if (customerIdValue instanceof String) {
                customerId = Long.decode((String) customerIdValue);
            } else if (customerIdValue instanceof Long) {
                customerId = (Long) customerIdValue;
            }
            // With autogenerateName true and no name, a name such as "auto_1700000000000" is built
            // from the current millisecond clock.
            if ((credentialName==null || credentialName.equals("")) && autogenerateName){
                credentialName = "auto_"+System.currentTimeMillis();
            }
            credentialProps.put(ConfigCredentialsHandler.CUSTOMER_ID, customerId);
            credentialProps.put(ConfigCredentialsHandler.CREDENTIAL_NAME, credentialName);
            if (customerId != null && credentialName!=null) {
                // A failed lookup returns null, which the next overload treats the same as no
                // existing row, so it inserts a new one.
                DataObject dataObject = getCredentialDataObject(customerId, credentialName);
                returnObj = addModifyCredentials(credentialProps, dataObject);
            } else {
                logger.log(Level.WARNING, "customerId/credentialName cannot be null - customerId:{0} and credentialName:{1}", new Object[]{customerId, credentialName});
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in addModifyCredentials : 1", e);
        }
        return returnObj;
    }

    /**
     * The caller must have already stored customerId as a Long, because the cast here fails for a
     * String. Unlike the other overload, it logs the exception and then rethrows it.
     */
    public DataObject addModifyCredentials(Properties credentialProps, DataObject existingCredentialObj) throws Exception {
        String userName, password;
        Long customerId;
        String credentialName,credentialDescription;
        DataObject returnObject = null;
        try {
            customerId = (Long) credentialProps.get(ConfigCredentialsHandler.CUSTOMER_ID);
            userName = (String) credentialProps.get(ConfigCredentialsHandler.USERNAME);
            password = (String) credentialProps.get(ConfigCredentialsHandler.PASSWORD);
            credentialName = (String) credentialProps.get(ConfigCredentialsHandler.CREDENTIAL_NAME);
            credentialDescription = (String) credentialProps.get(ConfigCredentialsHandler.CREDENTIAL_DESCRIPTION);
            // Each of customerId, userName and a non-empty credentialName is required. The
            // password may be absent.
            if ((customerId != null && userName != null && credentialName!=null) &&(!credentialName.equals(""))) {
                logger.log(Level.FINE, "customerId : {0} , userName : {1} , credentialName : {2}", new Object[]{customerId, userName, credentialName});
                Row credentialRow = null;
                boolean isAdded = true;
                
                // Only the first DCConfigCredentials row of a non-empty object is edited. An empty
                // but non-null object is kept and receives the new row.
                if ((existingCredentialObj!=null) && (!existingCredentialObj.isEmpty())) {
                    credentialRow = existingCredentialObj.getRow("DCConfigCredentials");
                    isAdded = false;
                } else {
                    credentialRow = new Row("DCConfigCredentials");
                    if (existingCredentialObj == null) {
                        existingCredentialObj = SyMUtil.getPersistence().constructDataObject();
                    }
                }
                credentialRow.set("CUSTOMER_ID", customerId);
                credentialRow.set("USERNAME", userName);
                // A missing password is stored as the encryption of an empty string. Every save
                // therefore overwrites any earlier password.
                if (password == null) {
                    password = "";
                }

                // Writes always use code 9, whatever type the row held before, so later reads of
                // this row take the code-9 decrypt branch.
                password = ApiFactoryProvider.getCryptoAPI().encrypt(password, 9);
                credentialRow.set("PASSWORD", password);
                credentialRow.set("ENC_TYPE",  9);
                credentialRow.set("CREDENTIAL_NAME", credentialName);
                if (credentialDescription!=null) credentialRow.set("CREDENTIAL_DESCRIPTION", credentialDescription);
                if (isAdded) {
                    // The UUID is set only on insert, so updates keep the original value. Its
                    // format is a random UUID, a hyphen, then the current milliseconds.
                    credentialRow.set("CREDENTIAL_UUID", UUID.randomUUID().toString().concat("-").concat(String.valueOf(System.currentTimeMillis())));
                    existingCredentialObj.addRow(credentialRow);
                } else {
                    existingCredentialObj.updateRow(credentialRow);
                }
                // Returns the data object as persisted, which holds the saved row, including its
                // CREDENTIAL_ID.
                returnObject = SyMUtil.getPersistence().update(existingCredentialObj);
            } else {
                logger.log(Level.WARNING, "check customerId : {0} , userName : {1} , credentialName : {2}", new Object[]{customerId, userName, credentialName});
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while adding credentials...", e);
            throw e;
        }
        return returnObject;
    }

    

}
