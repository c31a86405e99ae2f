/*
 * Keeps the SAML single sign-on settings in the SAMLIDP, SAMLSP and AUTHCONFIG tables and the
 * service provider's certificate and key files under the server's conf folder. addIDP checks an
 * identity provider's certificate from a metadata map, writes the SAMLIDP row, and then calls
 * checkAndUpdatePropertyChanges. That method rebuilds the service provider's ACS and SLS URLs from
 * the web server settings through initSAMLSP. When the host or port differs from the stored ACS
 * URL, it regenerates the self-signed certificate and copies it into SAMLSP. initSAMLSP must run
 * before certificate generation, because updateCertificatesToDatabase only logs when no SAMLSP row
 * exists yet.
 */
package com.me.dc.saml.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.galderel.server.authentication.DCUserHandler;
import com.me.devicemanagement.framework.server.authentication.UserMgmtUtil;
import com.me.devicemanagement.framework.server.certificate.CertificateUtils;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.webclient.common.OnlineUrlLoader;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.start.util.CertificateGenerator;
import com.me.ems.summaryserver.common.util.ProbePropertyUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

public class SamlUtil extends com.adventnet.authentication.saml.util.SamlUtil {

    /**
     * Instance logger shared by every method here; all messages go to the user-management log.
     */
    Logger logger = Logger.getLogger("UserManagementLogger");

    /**
     * Single instance, created on the first getInstance call and reused afterwards; addIDP reaches
     * checkAndUpdatePropertyChanges through it.
     */
    private static SamlUtil samlUtil = null;

    public static SamlUtil getInstance() {
        if (samlUtil == null) {
            samlUtil = new SamlUtil();
        }
        return samlUtil;
    }

    /**
     * Reads the whole file into one string using the platform default charset, with no trimming or
     * PEM handling.
     */
    public static String readFile(File uploadedCertificate) throws IOException {
        return new String(Files.readAllBytes(Paths.get(uploadedCertificate.getAbsolutePath())));
    }

    /**
     * Pure delegation: the account lookup by name ID value and system is done entirely by
     * DCUserHandler.
     */
    public static DataObject getAccountDOEmail(String nameIDValue, String system) throws DataAccessException {
        return DCUserHandler.getAccountDOEmail(nameIDValue, system);
    }

    /**
     * Function that creates or updates the identity provider details in the SAMLIDP table.
     * Message keys in source bundle - dc.saml.certificate_invalid,dc.saml.xml_multiple_certs_error
     * 
     * @param identityProviderMap
     * @throws DCAPIException
     */
    public void addIDP(Map<String, Object> identityProviderMap) throws DCAPIException {
        // Turns off customer filtering for the current thread before any table access, and it is
        // not reset here, so it stays set for later work on the same thread.
        CustomerInfoThreadLocal.setSkipCustomerFilter("true");
        String ssoURL = (String) identityProviderMap.get("saml.idp.single_sign_on_service.url");
        // The presence of the first indexed multi-certificate key means the metadata carried more
        // than one signing certificate; this is rejected before any value is read or stored.
        if (identityProviderMap.containsKey("saml2.idp.x509certMulti.0")) {
            throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.SAML_MULTIPLE_CERTS, "dc.saml.xml_multiple_certs_error");
        }
        String certificate = (String) identityProviderMap.get("saml.idp.x509cert");
        String algorithm = (String) identityProviderMap.get("algorithm");
        String idpName = (String) identityProviderMap.get("idpName");
        String nameID = (String) identityProviderMap.get("nameID");
        // The IdP name is saved before the certificate is checked, so it stays stored even when
        // validation below throws.
        UserMgmtUtil.updateUserMgmtParameter("idpName", idpName);
        try {
            // Bare base64 is wrapped in PEM markers so CertificateFactory can parse it; for
            // example "abc" becomes the BEGIN line, "abc" and the END line on three lines.
            if(!certificate.contains("BEGIN CERTIFICATE")){
                certificate = "-----BEGIN CERTIFICATE-----\n"+certificate+"\n-----END CERTIFICATE-----";
            }
            // Throws a PRECONDITION_FAILED DCAPIException carrying a help URL on a parse failure,
            // and the catch below rethrows it unchanged.
            isValidCertificate(certificate);
            // The markers are stripped again, so the CERTIFICATE column holds only the base64
            // body, including any inner newlines.
            certificate = certificate.replace("-----BEGIN CERTIFICATE-----", "").replace("-----END CERTIFICATE-----", "");
            // A second check through CertificateUtils; an empty parse result is treated as an
            // invalid certificate even though CertificateFactory accepted it.
            if(CertificateUtils.parseX509Certificate(certificate).length()<1) {
                throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.SAML_INVALID_CERT, "dc.saml.certificate_invalid");
            }
            // The IdP row is written first, and only then are the service provider URLs and
            // certificate refreshed; a failure in the refresh leaves the new IdP row in place.
            updateDetails(ssoURL, certificate, algorithm, nameID);
            getInstance().checkAndUpdatePropertyChanges();
        } catch (Exception e) {
            logger.log(Level.WARNING, "SAML: Exception occurred in addIDP - ", e);
            if (e instanceof DCAPIException) {
                throw (DCAPIException) e;
            }
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }

    }

    /**
     * Upserts the IdP settings. If SAMLIDP already has a row, the first one is changed in place;
     * otherwise a new row is added and AUTHCONFIG is switched to SAML mode. Each branch writes an
     * event log entry.
     */
    private void updateDetails(String ssoURL, String certificate, String algorithm, String nameID)
            throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table("SAMLIDP"));
        query.addSelectColumn(new Column("SAMLIDP", "*"));
        DataObject samlIDPDO = SyMUtil.getPersistence().get(query);
        Row samlIDPRow = new Row("SAMLIDP");
        boolean isUpdate = false;
        Long customerID = null;
        // The customer ID is used only for the event log entry. It falls back to the logged-in
        // user's customer, and stays null if both lookups fail.
        try{ 
            customerID = CustomerInfoUtil.getInstance().getCustomerId(); 
            } 
            catch(Exception e){ 
                try{ 
                    customerID = CustomerInfoUtil.getInstance().getCustomerIDForLoginUser(); 
                    } catch (Exception e1){ 
                        logger.log(Level.WARNING,"SAML: Exception occurred - ", e1); 
                        } 
            }
        // Only the first row is ever read or changed, so the table is treated as holding a single
        // identity provider.
        if (!samlIDPDO.isEmpty()) {
            samlIDPRow = samlIDPDO.getFirstRow("SAMLIDP");
            isUpdate = true;
        }
        samlIDPRow.set("SSO_URL", ssoURL);
        samlIDPRow.set("ALGORITHM", algorithm);
        samlIDPRow.set("CERTIFICATE", certificate);
        samlIDPRow.set("DOMAIN", new URI(ssoURL).getHost());
        samlIDPRow.set("ENABLED", Boolean.TRUE);
        samlIDPRow.set("NAME_ID", nameID);
        // Only "mailID", in any letter case, selects the email address format; every other value,
        // including null, gets the unspecified format.
        if(nameID != null && nameID.equalsIgnoreCase("mailID")) {
            samlIDPRow.set("NAME_ID_FORMAT", "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");
        }
        else {
            samlIDPRow.set("NAME_ID_FORMAT", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
        }
        // The update path leaves AUTH_MODE as it is, so editing an existing IdP does not re-enable
        // SAML mode.
        if (isUpdate) {
            samlIDPDO.updateRow(samlIDPRow);
            ((Persistence) BeanUtil.lookup("Persistence")).update(samlIDPDO);
            DCEventLogUtil.getInstance().addEvent(121, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null,
                I18N.getMsg("dc.saml.modify_success"), null, true, customerID);
        } else {
            // First-time setup sets AUTH_MODE on the AUTHCONFIG row to SAML, which is the value
            // isSamlEnabled checks; the new IdP row and the AUTHCONFIG change are saved in two
            // separate calls.
            DataObject dob = ((Persistence) BeanUtil.lookup("Persistence")).get("AUTHCONFIG", (Criteria) null);
            samlIDPDO.addRow(samlIDPRow);
            dob.set("AUTHCONFIG", "AUTH_MODE", "SAML");
            ((Persistence) BeanUtil.lookup("Persistence")).add(samlIDPDO);
            ((Persistence) BeanUtil.lookup("Persistence")).update(dob);
            DCEventLogUtil.getInstance().addEvent(121, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null,
                I18N.getMsg("dc.saml.config_success"), null, true, customerID);
            // Probe servers also record the enabled status in their probe properties, and only on
            // first creation.
            if(SyMUtil.isProbeServerOP()) {
                ProbePropertyUtil.updateProbeProperty("probe.saml.status", Boolean.toString(Boolean.TRUE));
                logger.log(Level.INFO,"Updating SAML status as {0} in ProbeProperties.",Boolean.TRUE);
            }
        }

    }

    /**
     * Returns a fixed list of five signature algorithm names.
     */
    private List<String> getSupportedAlgorithms() {
        return Arrays.asList("DSA_SHA1", "RSA_SHA1", "RSA_SHA256", "RSA_SHA384", "RSA_SHA512");
    }
    /**
     * This places the certificate in the server conf folder and updates the database.
     * 
     * @param option
     * @throws DCAPIException
     */
    public void createOrUpdateCertificate(int option) throws DCAPIException {
        logger.log(Level.INFO, "createCertificate method starts");
        // The certificate subject defaults to the server FQDN; it is replaced below when the web
        // settings give a SAML-specific FQDN.
        String serverFQDN = SyMUtil.getServerFQDNName();
        String serverHome = ApiFactoryProvider.getUtilAccessAPI().getServerHome();
        // Both files live at fixed names in serverHome/conf, and these same paths are read back by
        // updateCertificatesToDatabase.
        String certificatePath = serverHome + File.separator + "conf" + File.separator + "saml.cer";
        String keyPath = serverHome + File.separator + "conf" + File.separator + "saml.key";
        boolean isCertificateCreationAllowed = true;
        //Option 1 does not recreate the certificate when certificate and key files already exist.
        if(option == 1 && (Files.exists(Paths.get(certificatePath)) && Files.exists(Paths.get(keyPath))))
        {
            // Any option other than 1, such as the 2 passed from checkAndUpdatePropertyChanges,
            // always regenerates, even when both files exist.
            isCertificateCreationAllowed = false;
        }
        try {
            if(isCertificateCreationAllowed)
            {
                String serverFQDNFromConf = com.me.devicemanagement.onpremise.start.util.WebServerUtil.getWebSettingsSamlFqdnName();
                // A null or empty SAML FQDN in the web settings leaves the server FQDN as the
                // subject.
                if(serverFQDNFromConf!=null && !serverFQDNFromConf.isEmpty())
                {
                    serverFQDN = serverFQDNFromConf;
                }
                // generate new SSCA cert and private key.
                CertificateGenerator.getInstance().generateSelfSignedServerCACertificate(certificatePath, keyPath, serverFQDN, "SHA256withRSAEncryption");
                // The newly written PEM files are copied into the SAMLSP row, so the database and
                // the conf files hold the same certificate and key.
                updateCertificatesToDatabase(certificatePath, keyPath);
            }
        } catch (Exception e) {
            // Every failure, including a DCAPIException from updateCertificatesToDatabase, is
            // logged and reported as the same generic internal error.
            logger.log(Level.WARNING, "SAML: Exception occurred while generating saml certificate - ", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
        logger.log(Level.INFO, "createCertificate method ends");
    }

    /**
     * Reads both generated files as text and stores them in the CERTIFICATE and PRIVATE_KEY
     * columns of the first SAMLSP row. When there is no SAMLSP data it only logs and returns
     * normally, so the files exist on disk but not in the database.
     */
    private void updateCertificatesToDatabase(String certificateGenerationPath, String keyGenerationPath) throws DCAPIException {
        logger.log(Level.INFO, "updateCertificatesToDatabase method starts");
        try {
            String publicKey = new String(Files.readAllBytes(Paths.get(certificateGenerationPath)));
            String privateKey = new String(Files.readAllBytes(Paths.get(keyGenerationPath)));
            DataObject samlDataObject = getServiceProviderDO();
            if(samlDataObject==null || samlDataObject.isEmpty() || !samlDataObject.containsTable("SAMLSP"))
            {
                logger.log(Level.WARNING, "SAML: Invalid data/no data present in samlDataObject");
            }
            else
            {
                Row samlspRow = samlDataObject.getFirstRow("SAMLSP");
                if (samlspRow == null)
                {
                    throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
                }
                samlspRow.set("CERTIFICATE", publicKey);
                samlspRow.set("PRIVATE_KEY", privateKey);
                samlDataObject.updateRow(samlspRow);
                ((Persistence) BeanUtil.lookup("Persistence")).update(samlDataObject);
            }

        } catch (Exception e) {
            logger.log(Level.WARNING, "SAML: Exception occuured in updateCertificatesToDatabase", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }

        logger.log(Level.INFO, "updateCertificatesToDatabase method ends");
    }

    /**
     * Returns the data object of the SAMLSP table, which holds the sp certificate.
     * @return
     * @throws DCAPIException
     */
    public DataObject getServiceProviderDO() throws DCAPIException {
        logger.log(Level.FINE, "getServiceProviderDO method starts");
        try {
            // Selects every SAMLSP column with no criteria; the result is empty rather than null
            // when the table has no rows.
            SelectQueryImpl samlSelectQuery = new SelectQueryImpl(Table.getTable("SAMLSP"));
            samlSelectQuery.addSelectColumn(new Column("SAMLSP", "*"));
            return DataAccess.get(samlSelectQuery);
        } catch (Exception e) {
            logger.log(Level.WARNING, "SAML: Exception occured in getServiceProviderDO ", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }
    
    private String getAcsURL(String serverFQDN,int serverPort) {
        if(serverFQDN!=null && !serverFQDN.trim().isEmpty()) {
            if(serverPort == 443) {
                return "https://" + serverFQDN + "/SamlResponseServlet";
            }
            return "https://" + serverFQDN + ":"+ serverPort + "/SamlResponseServlet";
        }
        return null;
    }

    /**
     * Returns false when the SP row was not written.
     */
    public boolean initSAMLSP() {
        logger.log(Level.INFO, "initSAMLSP method starts");
        boolean spWritten = true;
        try {
            Properties webServerSettings = com.me.devicemanagement.onpremise.start.util.WebServerUtil.getWebServerSettings();
            String fqdnContentFromConf = webServerSettings.getProperty("saml.fqdn.name");
            String portContentFromConf = webServerSettings.getProperty("saml.fqdn.port");
            // The port 443 here only serves to build a URL for the syntax check; the real port is
            // worked out below.
            boolean isFQDNFromConfValid = isValidFQDN(getAcsURL(fqdnContentFromConf, 443));
            String sgsCorrectedFQDN = SyMUtil.getSGSCorrectedFQDN();
            String serverFQDN =  isFQDNFromConfValid ? fqdnContentFromConf.toLowerCase().trim() : sgsCorrectedFQDN.toLowerCase().trim();
            int serverPort = SyMUtil.getSSLPort();
            // saml.fqdn.port overrides the SSL port. A value that is not a number is logged, and
            // the SSL port is kept.
            if(portContentFromConf!=null && !portContentFromConf.trim().isEmpty()) {
                try {
                    serverPort = Integer.parseInt(portContentFromConf.trim());
                }
                catch(Exception e) {
                    logger.log(Level.WARNING, "SAML: Could not parse saml.fqdn.port "+portContentFromConf, e);
                }
            }
            String acsURL = getAcsURL(serverFQDN, serverPort);
            UserMgmtUtil.getUserMgmtParameter("nameID");
            DataObject serviceProviderDO = getServiceProviderDO();
            // For an existing row, ACS and SLS both get the same URL and the entity ID is left
            // unchanged, so the IdP keeps recognising this service provider.
            if (serviceProviderDO != null && !serviceProviderDO.isEmpty()) {
                DataObject samlSPDataObject = DataAccess.get("SAMLSP", (Criteria) null);
                Row samlSPRow = samlSPDataObject.getFirstRow("SAMLSP");
                samlSPRow.set("ACS_URL", acsURL);
                samlSPRow.set("SLS_URL", acsURL);
                samlSPDataObject.updateRow(samlSPRow);
                ((Persistence) BeanUtil.lookup("Persistence")).update(samlSPDataObject);
            } else {
                // The entity ID is generated only when the row is created, with CERTIFICATE and
                // PRIVATE_KEY still unset; createOrUpdateCertificate fills those in later.
                String entityID = generateUniqueID();
                DataObject samlSPDataObject = DataAccess.constructDataObject();
                Row samlSPRow = new Row("SAMLSP");
                samlSPRow.set("ACS_URL", acsURL);
                samlSPRow.set("SLS_URL", acsURL);
                samlSPRow.set("ENTITY_ID", entityID);
                samlSPDataObject.addRow(samlSPRow);
                ((Persistence) BeanUtil.lookup("Persistence")).add(samlSPDataObject);
            }
        } catch (Exception e) {
            // All failures are logged and swallowed; the answer false tells that the SP row was
            // not written.
            spWritten = false;
            logger.log(Level.WARNING, "SAML: Exception occurred in initSAMLSP ", e);
        }
        logger.log(Level.INFO, "initSAMLSP method ends");
        return spWritten;
    }

    /**
     * Wraps a string as a downloadable attachment. The bytes are written as UTF-8 only when JAX-RS
     * streams the response, so an encoding or write failure appears then as an IOException with a
     * fixed message.
     */
    public Response getDownloadFile(final String content, final String fileName) {
        StreamingOutput fileStream = new StreamingOutput() {
            @Override
            public void write(OutputStream output) throws IOException {
                try {
                    output.write(content.getBytes("UTF-8"));
                    output.flush();
                } catch (Exception e) {
                    throw new IOException("Exception occurred in SAML - getSPCertificate");
                }
            }
        };
        // The filename is placed into the content-disposition header exactly as given, without
        // quoting.
        return Response.ok(fileStream, "application/octet-stream").header("content-disposition", "attachment; filename = " + fileName).build();
    }

    /**
     * Function that checks the certificate validity.
     * Message key in source bundle - dc.saml.certificate_invalid
     * @param certificateContent
     * @throws DCAPIException 
     */
    public void isValidCertificate(String certificateContent) throws DCAPIException {
        // Parses the text as one X.509 certificate, in PEM or DER form, and keeps nothing. Any
        // failure becomes a PRECONDITION_FAILED error that carries the SSO help URL, fetched from
        // OnlineUrlLoader.
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            cf.generateCertificate(new ByteArrayInputStream(certificateContent.getBytes("UTF-8")));
        } catch (Exception ex) {
            String referenceURI = OnlineUrlLoader.getInstance().getValue("url.saml.sso_authentication_help",true);
            logger.log(Level.WARNING, "SAML: Exception occurred in isValidCertificate ", ex);
            throw new DCAPIException(Response.Status.PRECONDITION_FAILED, referenceURI, DCAPIErrorCodes.SAML_INVALID_CERT, "dc.saml.certificate_invalid");
        }
    }

    /**
     * Starts from the shared all-users query and restricts it to users whose AaaUserStatus is
     * ACTIVE.
     */
    public DataObject getAllUserEmailDO() throws DataAccessException {
        SelectQuery userEmailQuery = DCUserHandler.getAllUsersQuery();
        userEmailQuery.setCriteria(new Criteria(Column.getColumn("AaaUserStatus", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
        return SyMUtil.getPersistence().get(userEmailQuery);
    }

    /**
     * Returns the stored service provider certificate text, which comes from the conf file and so
     * includes its PEM markers. It skips customer filtering for the thread, and reports an
     * internal error when no SAMLSP row exists.
     */
    public String getSPcert() throws DCAPIException, DataAccessException {
        logger.log(Level.INFO, "getSPcert method starts");
        CustomerInfoThreadLocal.setSkipCustomerFilter("true");
        DataObject serviceproviderDO = getServiceProviderDO();
        Row samlspRow = serviceproviderDO.getFirstRow("SAMLSP");
        if (samlspRow == null)
        {
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
        return (String) samlspRow.get("CERTIFICATE");
    }
    /**
     * Same query as getServiceProviderDO, but for SAMLIDP; it returns an empty DataObject when no
     * IdP has been configured.
     */
    public DataObject getIdentityProviderDO() throws DCAPIException {
        logger.log(Level.FINE, "getIdentityProviderDO method starts");
        try {
            SelectQueryImpl samlSelectQuery = new SelectQueryImpl(Table.getTable("SAMLIDP"));
            samlSelectQuery.addSelectColumn(new Column("SAMLIDP", "*"));
            return DataAccess.get(samlSelectQuery);
        } catch (Exception e) {
            logger.log(Level.WARNING, "SAML: Exception occured in getServiceProviderDO ", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }
    /**
     * Reads through the cached persistence, so the answer reflects what that cache holds. It is
     * true only when AUTH_MODE of the first AUTHCONFIG row is exactly "SAML"; case matters.
     */
    public static boolean isSamlEnabled() throws Exception {
        DataObject dob = ((ReadOnlyPersistence) BeanUtil.lookup("CachedPersistence")).get("AUTHCONFIG", (Criteria) null);
        if (!dob.isEmpty() && dob.getFirstValue("AUTHCONFIG", "AUTH_MODE").equals("SAML")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates an AUTHCONFIG row in GENERAL mode only when the table is empty; an existing row,
     * whatever its mode, is never changed.
     */
    public void addAuthConfigRow() throws DCAPIException {
        try {
            DataObject dob = ((ReadOnlyPersistence) BeanUtil.lookup("Persistence")).get("AUTHCONFIG", (Criteria) null);
            if (dob == null || dob.isEmpty()) {
                DataObject authConfigDO = DataAccess.constructDataObject();
                Row authConfigRow = new Row("AUTHCONFIG");
                authConfigRow.set("AUTH_MODE", "GENERAL");
                authConfigDO.addRow(authConfigRow);
                ((Persistence) BeanUtil.lookup("Persistence")).add(authConfigDO);
            }
        } catch (Exception e) {
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }

    /**
     * Returns the host stored in the IdP row's DOMAIN column, or an empty string when no IdP is
     * configured.
     */
    public String getIdPDomainName() throws DCAPIException,DataAccessException {
        DataObject identityProviderDO = getIdentityProviderDO();
        if (identityProviderDO != null && !identityProviderDO.isEmpty()) {
            Row serviceProvRow =identityProviderDO.getRow("SAMLIDP");
            return (String)serviceProvRow.get("DOMAIN");
        }
        return new String();
    }

    public void checkAndUpdatePropertyChanges() throws DCAPIException {
        try {
            Properties webServerSettings = com.me.devicemanagement.onpremise.start.util.WebServerUtil.getWebServerSettings();
            String fqdnContentFromConf = webServerSettings.getProperty("saml.fqdn.name");
            boolean isFQDNFromConfValid = isValidFQDN(getAcsURL(fqdnContentFromConf, 443));
            String serverFqdn = SyMUtil.getWebSettingsServerFQDN();
            String currentFQDN =  isFQDNFromConfValid ? fqdnContentFromConf.toLowerCase().trim() : serverFqdn.toLowerCase().trim();
            boolean isFQDNChanged;
            try
            {
                // On first setup getSPDomainName returns an empty string, so any non-empty current
                // FQDN counts as changed and a certificate is generated.
                String existingFQDN = getSPDomainName();
                isFQDNChanged = !currentFQDN.equalsIgnoreCase(existingFQDN);
            }
            catch(DCAPIException dce)
            {
                isFQDNChanged = true;//If the SP details can't be read, treat FQDN as changed so the certificate is regenerated.
            }
            String portContentFromConf = webServerSettings.getProperty("saml.fqdn.port");
            int currentServerPort = SyMUtil.getSSLPort();
            if(portContentFromConf!=null && !portContentFromConf.trim().isEmpty()) {
                try {
                    currentServerPort = Integer.parseInt(portContentFromConf.trim());
                }
                catch(Exception e) {
                    logger.log(Level.WARNING, "SAML: Could not parse saml.fqdn.port "+portContentFromConf, e);
                }
            }
            // The stored port must be read before initSAMLSP overwrites the ACS URL; afterwards
            // the comparison would always find no change.
            int existingServerPort = getSPPort();
            boolean isPortChanged = currentServerPort != existingServerPort;
            if (!initSAMLSP()) {//Updation before certificate to make sure properties are updated.
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
            }
            if (isFQDNChanged || isPortChanged) { // If FQDN has changed possibility of certificate changing is high and certificate has to be regenerated.
                // Option 2 forces a new certificate even when both files exist. addAuthConfigRow
                // then makes sure an AUTHCONFIG row exists, and the flag records the FQDN or port
                // change.
                createOrUpdateCertificate(2);
                addAuthConfigRow();
                UserMgmtUtil.updateUserMgmtParameter("SAML_FQDN_CHANGED", "true");
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "SAML: checkAndUpdatePropertyChanges - Exception occurred - ", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }

    /**
     * Only checks that the string is non-blank and parses as a URI; the host that getHost returns
     * is not inspected.
     */
    private boolean isValidFQDN(String url) {
        boolean isValid = true;
        if(url != null && !url.trim().isEmpty()) {
            try {
                new URI (url).getHost();
            } catch (Exception e) {
                isValid = false;
                logger.log(Level.WARNING, "SAML: Invalid url passed "+url,e);
            }
            return isValid;
        }
        return false;
    }

    /**
     * Returns the host of the stored ACS URL. It returns an empty string when there is no SAMLSP
     * row or the URL cannot be parsed, and the parse failure is logged.
     */
    private String getSPDomainName() throws DCAPIException {
        DataObject serviceProviderDO = getServiceProviderDO();
        if (serviceProviderDO != null && !serviceProviderDO.isEmpty()) {
            try {
                Row serviceProvRow = serviceProviderDO.getRow("SAMLSP");
                String spURL = (String) serviceProvRow.get("ACS_URL");
                return new URI (spURL).getHost();
            }
            catch (Exception e) {
                logger.log(Level.WARNING, "SAML: getSPDomainName - Exception occurred - ", e) ;
            }
        }
        return new String();
    }

    private int getSPPort() throws DCAPIException {
        int port = SyMUtil.getSSLPort();
        DataObject serviceProviderDO = getServiceProviderDO();
        if (serviceProviderDO != null && !serviceProviderDO.isEmpty()) {
            try {
                Row serviceProvRow = serviceProviderDO.getRow("SAMLSP");
                String spURL = (String) serviceProvRow.get("ACS_URL");
                int uriPort = new URI (spURL).getPort();
                // The ACS URL omits the default https port 443
                port = uriPort == -1 ? 443 : uriPort;
            }
            catch (Exception e) {
                logger.log(Level.WARNING, "SAML: getSPPort - Exception occurred, returning default SSL port for url " , e) ;
            }
        }
        return port;
    }
}
