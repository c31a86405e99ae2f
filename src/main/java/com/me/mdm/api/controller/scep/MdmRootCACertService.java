/*
 * Produces a customer's internal SCEP root CA certificate as bytes. It first ensures the CA
 * exists, then reads it from the PKI certificate store and encodes it.
 */
package com.me.mdm.api.controller.scep;

import com.adventnet.sym.server.mdm.certificates.MdmCertAuthUtil;
import com.adventnet.sym.server.mdm.certificates.MdmPkiCertificateAndKeyDAO;
import com.adventnet.sym.server.mdm.certificates.PkiCertificateType;

import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MdmRootCACertService {
	private final Logger logger = Logger.getLogger("MDMIosEnrollmentClientCertificateLogger");

	/**
	 * Returns the DER encoding of this customer's internal SCEP root CA, made first when the customer
	 * has none.
	 */
	public byte[] downloadCertificate(Long customerId) throws Exception {
		// This must run before the lookup, so that a customer with no root CA yet still gets a
		// certificate back.
		MdmCertAuthUtil.Scep.createRootCAIfMissing(customerId);
		X509Certificate certificate = MdmPkiCertificateAndKeyDAO.getInstance().getCertificateFromDB(PkiCertificateType.INTERNAL_SCEP_ROOT_CA, customerId);
		logger.log(Level.INFO, "---------------Fetched Internal SCEP Root CA certificate for customer -{0}--------", new Object[]{customerId});
		// Encoding failures are not caught here and propagate through the declared throws clause.
		return certificate.getEncoded();
	}
}
