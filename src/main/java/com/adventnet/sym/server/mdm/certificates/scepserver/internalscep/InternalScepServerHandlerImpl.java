/*
 * Implements the SCEP server handler hooks for the internal, MDM-type SCEP server, covering
 * request validation and creation of a default root CA. validateRelatedServerDetail checks that no
 * other MDM SCEP server for the customer already uses the same CA choice. For one CA type it also
 * checks that an uploaded custom CA certificate has a matching private key, is a CA and has the
 * required key usages. Add and modify both go through createDefaultScepRootCA. That method
 * generates, stores and registers a built-in root CA only when the server's CA type is 1 and the
 * customer has no credential certificate of type 8 yet. Delete and fetch do no related work.
 */
package com.adventnet.sym.server.mdm.certificates.scepserver.internalscep;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.certificates.CertificateUtil;
import com.adventnet.sym.server.mdm.certificates.PkiCertAndKey;
import com.adventnet.sym.server.mdm.certificates.scepserver.BaseScepServerDBHandler;
import com.adventnet.sym.server.mdm.certificates.scepserver.ScepServer;
import com.adventnet.sym.server.mdm.certificates.scepserver.ScepServerHandler;
import com.adventnet.sym.server.mdm.certificates.scepserver.ScepServerType;
import com.adventnet.sym.server.mdm.config.ProfileCertificateUtil;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.certificate.CertificateUtils;
import com.me.mdm.api.core.certificate.CredentialCertificate;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.security.profile.PayloadSecretFieldsMigrationUtil;

import java.io.File;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class InternalScepServerHandlerImpl implements ScepServerHandler {

	private static final Logger logger = Logger.getLogger("MdmCertificateIntegLogger");

	/**
	 * APIHTTPException is passed through unchanged so its specific error code reaches the caller;
	 * any other failure is logged and replaced by the generic COM0004 error.
	 */
	@Override
	public void validateRelatedServerDetail(long customerId, JSONObject serverDetails) {
		try {
			boolean isModify = serverDetails.optBoolean("isModify");
			// A missing server_id becomes -1, which later turns off the self-exclusion filter; a
			// missing isModify reads as false.
			long serverId = serverDetails.optLong("server_id",-1);
			validateMdmScepServer(customerId, serverId, serverDetails, isModify);
			return;
		} catch (APIHTTPException ex) {
			throw ex;
		} catch (Exception ex) {
			logger.log(Level.INFO,"Exception occurred {0} :: validateRelatedServerDetail :: {1}", new Object[]{this.getClass().getName(), ex});  //No I18N
			throw new APIHTTPException("COM0004");
		}

	}

	@Override
	public void addRelatedServerDetail(ScepServer scepServer) throws Exception {
		createDefaultScepRootCA(scepServer);
	}

	@Override
	public boolean modifyRelatedServerDetail(long serverId, long customerId, ScepServer server) throws Exception {
		// Modify reuses the add logic, so a server switched to CA type 1 gets the default root CA
		// if the customer has none; the result is always false.
		createDefaultScepRootCA(server);
		return false;
	}

	@Override
	public void deleteRelatedServerDetail(long serverID) throws DataAccessException {
	}

	@Override
	public ScepServer getRelatedServerDetail(long serverID) throws DataAccessException {
		// No related details are loaded; callers always get a new, empty ScepServer.
		return new ScepServer();
	}

	private void validateMdmScepServer(Long customerId, long serverId, JSONObject requestJson, boolean isModify) throws Exception {
		try {
			// A missing ca_certificate_id reads as 0 and a missing ca_type as 0; a certificate id
			// of 0 is turned into a null comparison value below.
			long caCertificateId = requestJson.optLong("ca_certificate_id");
			int caType = requestJson.optInt("ca_type",0); // in this scenario we take default value so it will be won't null .

			Criteria certificateCriteria = new Criteria(Column.getColumn("SCEPServers","CA_CERTIFICATE_ID"),caCertificateId == 0? null : caCertificateId,QueryConstants.EQUAL); //No I18N
			Criteria caTypeCriteria = new Criteria(Column.getColumn("SCEPServers","CA_TYPE"),caType,QueryConstants.EQUAL); //No I18N

			// For CA type 1 only the CA type is matched and any certificate id is ignored, so a
			// customer can have just one MDM SCEP server of that type; other types conflict only
			// when both type and certificate id match.
			if(caType == 1){
				certificateCriteria = caTypeCriteria;
			}
			else{
				certificateCriteria = certificateCriteria.and(caTypeCriteria);
			}

			// When modifying, the server being edited is excluded so its own row does not count as
			// a duplicate; for example, editing server 7 adds SERVER_ID != 7.
			if(isModify && serverId != -1) {
				certificateCriteria = certificateCriteria.and(new Criteria(Column.getColumn("SCEPServers","SERVER_ID"),serverId,QueryConstants.NOT_EQUAL)); //No I18N
			}

			validateMdmRootCASCEPExists(customerId, certificateCriteria);
			// The uploaded certificate is checked only for CA type 2 with a real certificate id,
			// and only after the duplicate check has passed.
			if(caType == 2 && caCertificateId != 0){
				validateCustomerCustomCACertificate(customerId,caCertificateId);
			}
		}catch (APIHTTPException e){
			throw e;
		}catch (Exception e){
			logger.log(Level.INFO, "Exception occurred at validateMdmScepServer ",e); //No I18N
			throw e;
		}
	}

	private void validateMdmRootCASCEPExists(Long customerId, Criteria certificateCriteria) throws Exception {
		// The search is always limited to MDM-type SCEP servers and is narrowed further by the
		// caller's CA criteria.
		Criteria mdmScepCritieria = new Criteria(Column.getColumn("SCEPServers", "TYPE"),ScepServerType.MDM.type, QueryConstants.EQUAL);
		if(certificateCriteria != null) {
			mdmScepCritieria = mdmScepCritieria.and(certificateCriteria);
		}
		DataObject dataObject = BaseScepServerDBHandler.getScepServers(customerId,mdmScepCritieria,null);//No I18N
		// Any matching row counts as a conflict; only the first row is used to build the CA name
		// shown in the CERTREPO002 error.
		if (!dataObject.isEmpty()) {
			Long certificateId = (Long) dataObject.getFirstValue("SCEPServers","CA_CERTIFICATE_ID");
			int caType = (int) dataObject.getFirstValue("SCEPServers","CA_TYPE");
			String caName;
			// For a custom CA (type 2) the error names the certificate's subject DN; every other
			// case uses the fixed built-in CA name.
			if(caType == 2 && certificateId != null) {
				caName = ProfileCertificateUtil.getCACertDetails(customerId,certificateId).getCertificateSubjectDn();
			}
			else{
				caName = "ManageEngine SCEP";
			}
			logger.log(Level.INFO, "SCEP MDM integration with  ca {0} already exists for customer- {1} ",new Object[]{caName, customerId}); //No I18N
			throw new APIHTTPException("CERTREPO002", new Object[]{caName});
		}
	}

	private void validateCustomerCustomCACertificate(Long customerId,Long caCertificateId) throws Exception {
		try {
			CredentialCertificate certificate = ProfileCertificateUtil.getCACertDetails(customerId,caCertificateId);
			// The credential row holds the password for the uploaded PKCS file; next() is called
			// without hasNext(), so at least one row is expected.
			Iterator<Row> certificatesRowsItr = PayloadSecretFieldsMigrationUtil.getCertificateCredentialsInfo(Collections.singletonList(certificate.getCertificateId()), customerId);
			logger.log(Level.INFO, "-----------Fetched CA certificate credential information. Certificate id -{0}-------",new Object[]{caCertificateId}); //No I18N
			String password = (String) certificatesRowsItr.next().get("CERTIFICATE_PASSWORD");
			String credPath = MDMUtil.getCredentialCertificateFolder(customerId);
			// The certificate file is looked up by its stored file name inside the customer's
			// credential certificate folder.
			String filePath =credPath+ File.separator + certificate.getCertificateFileName();
			PkiCertAndKey pkiCertAndKey = CertificateUtil.getInstance().getCertificateAndPrivateKeyFromPKCSFilePath(filePath,password);
			X509Certificate x509Certificate = pkiCertAndKey.getCertificate();
			logger.log(Level.INFO, "---------------Going to validate Custom CA certificate {0} for customer {1} Certificate id -{2}",new Object[]{x509Certificate.getSubjectDN().getName(),customerId,caCertificateId}); //No I18N
			// Checks run in order (key matches certificate, then CA flag, then key usages), and
			// the first failure decides the error code.
			if (!CertificateUtils.isValidCertificateAndPrivateKey(pkiCertAndKey.getCertificate(), pkiCertAndKey.getPrivateKey())) {
				throw new APIHTTPException("CERTREPO003");
			}
			// getBasicConstraints returns -1 for a certificate that is not a CA, so any negative
			// value is rejected.
			if (x509Certificate.getBasicConstraints() < 0) {
				throw new APIHTTPException("CERTREPO005");
			}
			boolean[] keyUsages = x509Certificate.getKeyUsage();
			// Bits 0, 5 and 6 of the X.509 KeyUsage list are digitalSignature, keyCertSign and
			// cRLSign; all three must be set, and if the extension is absent they all count as
			// missing.
			if(keyUsages == null || !(keyUsages[0] && keyUsages[5] && keyUsages[6])){
				throw new APIHTTPException("CERTREPO007",new Object[]{getKeyUsages(keyUsages,new HashSet<>(Arrays.asList(0,5,6)))}); //No I18N
			}
			logger.log(Level.INFO, "-------Validation is successful for custom ca certificate -{0}---------",new Object[]{x509Certificate.getSubjectDN().getName()}); //No I18N

		}catch (KeyStoreException e) {
			logger.log(Level.SEVERE,"--------------private key is not present in the uploaded custom ca certificate customerId -{0} caCertificateId -{1}-------------", new Object[]{customerId, caCertificateId});    //NO I18N
			throw new APIHTTPException("CERTREPO006");
		}
	}
	/**
	 * Returns, in bit order, the names of the required usages that are not set, each followed by a
	 * space. For example, with bits 0 and 5 set and bit 6 unset it returns "CRLSign ", and with a
	 * null array it returns "DigitalSignature KeyCertSign CRLSign ".
	 */
	private String getKeyUsages(boolean[] keyUsages,Set<Integer> allowedKeyUsages){
		String[] allKeyUsages = {"DigitalSignature","NonRepudiation","KeyEncipherment","DataEncipherment","KeyAgreement","KeyCertSign","CRLSign","EncipherOnly","DecipherOnly"}; //No I18N
		StringBuilder builder = new StringBuilder();
		for(int i = 0 ; i < allKeyUsages.length ; i++){
			// An array that is null or too short counts as having the bit unset, so no index ever
			// goes out of range.
			if(allowedKeyUsages.contains(i) && (keyUsages == null || i >= keyUsages.length || !keyUsages[i])){
				builder.append(allKeyUsages[i]);
				builder.append(" ");
			}
		}
		return builder.toString();
	}

	private void createDefaultScepRootCA(ScepServer scepServer) throws Exception{
		// Looks up the customer's existing credential certificates of type 8; if one is found, the
		// default root CA is not created again.
		DataObject defaultCertDO = ProfileCertificateUtil.getInstance().getCredentialCertificateDetailsDO(null,null, scepServer.getCustomerId(), 8);
		// This guard makes repeated add or modify calls generate at most one default root CA per
		// customer.
		if(scepServer.getCaType() == 1 && defaultCertDO.isEmpty()) {
			logger.log(Level.INFO, "InternalScepServerHandlerImpl :: createDefaultScepRootCA :: Going to add Internal SCEP Default CA Certificate for customer -{0}", new Object[]{scepServer.getCustomerId()});
			InternalScepRootCAGenerator scepRootCAGenerator = new InternalScepRootCAGenerator();
			X509Certificate certificate = scepRootCAGenerator.createRootCACertificate(scepServer.getCustomerId());
			// Order matters: the CA and its key are stored first, then registered as a credential
			// certificate, and the resulting id and thumbprint are attached to the server before
			// it is saved.
			CredentialCertificate credentialCertificate = addInternalCACertificateToCredentials(scepServer.getCustomerId(), certificate);
			scepServer.setCertificate(credentialCertificate);
			BaseScepServerDBHandler.updateScepServer(scepServer);
		}
	}

	private CredentialCertificate addInternalCACertificateToCredentials(Long customerId, X509Certificate certificate) throws Exception {
		JSONObject jsonObject = new JSONObject();
		String certThumbPrint = CertificateUtils.getCertificateFingerPrint(certificate);
		jsonObject.put("CommonName", "ManageEngine SCEP CA");                                                       //No I18N
		jsonObject.put("CERTIFICATE_THUMB_PRINT", certThumbPrint);                                                 //No I18N
		jsonObject.put("customerId",customerId);
		jsonObject.put("certificateType", 8);
		jsonObject.put("CERTIFICATE_SERIAL_NUMBER", certificate.getSerialNumber());
		jsonObject.put("CERTIFICATE_ISSUER_DN", certificate.getIssuerDN());
		jsonObject.put("CERTIFICATE_SUBJECT_DN", certificate.getSubjectDN());
		jsonObject.put("NotBefore", certificate.getNotBefore().getTime());
		jsonObject.put("NotAfter", certificate.getNotAfter().getTime());
		// The file name and password are left empty because no PKCS file is written for this CA;
		// its private key is kept only through the PKI DAO in the generator.
		jsonObject.put("certFileName", "");
		jsonObject.put("certPassword", "");
		Long certificateId = ProfileCertificateUtil.getInstance().addOrUpdateCredentialCertificateDetails(jsonObject);
		logger.log(Level.INFO, "--------------Added {0} to certificate credentials---------------", new Object[]{"ManageEngine SCEP CA"});
		CredentialCertificate credentialCertificate = new CredentialCertificate();
		credentialCertificate.setCertificateId(certificateId);
		credentialCertificate.setCertificateThumbprint(certThumbPrint);
		// Only the certificate id and thumbprint are set on the returned object, which is enough
		// for the server record to refer to it.
		return credentialCertificate;
	}
}
