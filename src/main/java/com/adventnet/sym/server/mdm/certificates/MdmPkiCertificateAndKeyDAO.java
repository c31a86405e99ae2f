/*
 * Stores and loads an X.509 certificate and private key for each certificate type and customer in
 * the MdmPkiCertificateAndKey table, both kept as Base64 text of their encoded bytes. Every public
 * operation starts with getMDMCertificateDO, which selects rows matching both the type and the
 * customer. Insertion adds a row only when none matches, and update rewrites only the certificate
 * column of the first match. The two readers decode the first match back into objects. Update and
 * both readers throw when no row matches, so a row must be inserted before they can succeed.
 */
package com.adventnet.sym.server.mdm.certificates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MdmPkiCertificateAndKeyDAO {
	/**
	 * Shared by every method to log the serial number, type and customer of each stored or loaded
	 * entry.
	 */
	public Logger logger = Logger.getLogger("MDMIosEnrollmentClientCertificateLogger");
	/**
	 * Holds the one instance handed out by getInstance once it has been created.
	 */
	private static MdmPkiCertificateAndKeyDAO mdmPkiCertificateAndKeyDAO = null;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static MdmPkiCertificateAndKeyDAO getInstance() {
		if (mdmPkiCertificateAndKeyDAO == null) {
			mdmPkiCertificateAndKeyDAO = new MdmPkiCertificateAndKeyDAO();
		}
		return mdmPkiCertificateAndKeyDAO;
	}

	/**
	 * A row that already exists for this type and customer is left unchanged and only logged, so
	 * calling this again with a new certificate does not replace the stored one.
	 */
	public void insertCertificateAndPrivateKey(Long customerId, PkiCertificateType certType, X509Certificate x509Certificate, PrivateKey privateKey) throws Exception {
		DataObject mdmCertificateAndKeyDO = getMDMCertificateDO(certType, customerId);
		// Both values are encoded before the existence check, so a certificate or key whose
		// getEncoded fails makes the call throw even when a row already exists.
		String certificateString = Base64.getEncoder().encodeToString(x509Certificate.getEncoded());
		String privateKeyString = Base64.getEncoder().encodeToString(privateKey.getEncoded());
		if (mdmCertificateAndKeyDO.isEmpty()) {
			logger.log(Level.INFO,"Going to insert certificate {0} and private Key",x509Certificate.getSerialNumber());
			Row mdmCertificateAndKeyRow = new Row("MdmPkiCertificateAndKey");
			mdmCertificateAndKeyRow.set("CERTIFICATE_TYPE", certType.getValue());
			mdmCertificateAndKeyRow.set("CERTIFICATE", certificateString);
			mdmCertificateAndKeyRow.set("PRIVATE_KEY", privateKeyString);
			mdmCertificateAndKeyRow.set("CUSTOMER_ID", customerId);
			// The new row goes into the DataObject the lookup returned empty, and that DataObject
			// is what gets persisted.
			mdmCertificateAndKeyDO.addRow(mdmCertificateAndKeyRow);
			SyMUtil.getPersistence().add(mdmCertificateAndKeyDO);
			logger.log(Level.INFO,"Certificate and private key is added successfully in database {0}",x509Certificate.getSerialNumber());
		} else {
			logger.log(Level.INFO,"Certificate type - {0} with  customer id {1} is already there",new Object[]{certType.getValue(),customerId});
		}
	}

	/**
	 * Only the CERTIFICATE column is rewritten, so the private key stored earlier is still the one
	 * getPkiCertAndKey returns with the new certificate.
	 */
	public void updateCertificateInDB(PkiCertificateType pkiCertificateType, X509Certificate x509Certificate, Long customerId) throws Exception {
		DataObject mdmCertificateDO = getMDMCertificateDO(pkiCertificateType, customerId);
		if (!mdmCertificateDO.isEmpty()) {
			// If several rows match the type and customer, only the first one is changed.
			Row certificateRow = mdmCertificateDO.getFirstRow("MdmPkiCertificateAndKey");
			certificateRow.set("CERTIFICATE", Base64.getEncoder().encodeToString(x509Certificate.getEncoded()));
			mdmCertificateDO.updateRow(certificateRow);
			SyMUtil.getPersistence().update(mdmCertificateDO);
			logger.log(Level.INFO,"Certificate {0} is updated successfully",x509Certificate.getSerialNumber());
		} else {
			logger.log(Level.INFO,"Certificate type - {0} is not present in db",pkiCertificateType.getValue());
			// A missing row is an error here, not an insert, so insertCertificateAndPrivateKey
			// must have stored an entry first.
			throw new Exception("Certificate is not present in db");
		}
	}

	public X509Certificate getCertificateFromDB(PkiCertificateType pkiCertificateType, Long customerId) throws Exception {
		DataObject mdmCertificateDO = getMDMCertificateDO(pkiCertificateType, customerId);
		if (!mdmCertificateDO.isEmpty()) {
			Row certificateRow = mdmCertificateDO.getFirstRow("MdmPkiCertificateAndKey");
			String certificateString = (String)certificateRow.get("CERTIFICATE");
			// Reverses the encoding used on insert: the Base64 text is decoded back to the
			// certificate's encoded bytes.
			InputStream x509Stream = new ByteArrayInputStream(Base64.getDecoder().decode(certificateString.getBytes(StandardCharsets.UTF_8)));
			// The bytes are parsed as a chain, but only its first element is returned.
			X509Certificate x509Certificate = (X509Certificate) CertificateUtil.convertInputStreamToX509CertificateChain(x509Stream)[0];
			logger.log(Level.INFO,"Certificate is loaded {0} successfully from DB",x509Certificate.getSerialNumber());
			return x509Certificate;
		} else {
			logger.log(Level.INFO,"No certificate is present with certificate type {0}", pkiCertificateType.getValue());
			throw new Exception("Certificate and key is not found in db");
		}
	}

	/**
	 * Rebuilds both the certificate and the key from the first matching row and returns them
	 * together; it throws when no row matches, so callers need the pair inserted beforehand.
	 */
	public PkiCertAndKey getPkiCertAndKey(PkiCertificateType certType, Long customerId) throws Exception {
		DataObject mdmCertificateAndKeyDO = getMDMCertificateDO(certType, customerId);
		if (!mdmCertificateAndKeyDO.isEmpty()) {
			logger.log(Level.INFO,"Going to get the certificate  and private key for certificateType -{0} ,customer -{1}",new Object[]{certType.getValue(),customerId});
			Row certificateAndKeyRow = mdmCertificateAndKeyDO.getFirstRow("MdmPkiCertificateAndKey");
			String certificateString = (String)certificateAndKeyRow.get("CERTIFICATE");
			InputStream x509Stream = new ByteArrayInputStream(Base64.getDecoder().decode(certificateString.getBytes(StandardCharsets.UTF_8)));
			X509Certificate x509Certificate = (X509Certificate) CertificateUtil.convertInputStreamToX509CertificateChain(x509Stream)[0];
			String privateKeyString = (String)certificateAndKeyRow.get("PRIVATE_KEY");
			InputStream keyStream = new ByteArrayInputStream(Base64.getDecoder().decode(privateKeyString.getBytes(StandardCharsets.UTF_8)));
			// The key bytes are parsed by the RSA-specific converter, whichever key type was
			// stored.
			PrivateKey privateKey = CertificateUtil.convertInputStreamToRsaPrivateKey(keyStream);
			PkiCertAndKey pkiCertAndKey = new PkiCertAndKey(x509Certificate, privateKey);
			logger.log(Level.INFO,"Certificate  and private key for certificateType -{0} ,customer -{1} is loaded",new Object[]{certType.getValue(),customerId});
			return pkiCertAndKey;
		} else {
			logger.log(Level.INFO,"PkiCertAndKey is not found for certificate type {0} and Customer {1} in db",new Object[]{certType.getValue(),customerId});
			throw new Exception("Certificate and key is not found in db");
		}
	}


	/**
	 * The returned DataObject is empty when nothing matches, and the other methods test for that
	 * with isEmpty.
	 */
	public DataObject getMDMCertificateDO(PkiCertificateType pkiCertificateType, Long customerId) throws DataAccessException {
		SelectQuery mdmCertificateAndKeyQuery = new SelectQueryImpl(new Table("MdmPkiCertificateAndKey"));
		Criteria certificateTypeCri = new Criteria(Column.getColumn("MdmPkiCertificateAndKey", "CERTIFICATE_TYPE"), pkiCertificateType.getValue(), QueryConstants.EQUAL);
		Criteria customerCri = new Criteria(Column.getColumn("MdmPkiCertificateAndKey", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
		mdmCertificateAndKeyQuery.setCriteria(certificateTypeCri.and(customerCri));
		// Selects every column so that the fetched rows can be read for their certificate and key
		// and also modified and written back.
		mdmCertificateAndKeyQuery.addSelectColumn(new Column("MdmPkiCertificateAndKey", "*"));
		return SyMUtil.getPersistence().get(mdmCertificateAndKeyQuery);
	} 
}
