/*
 * Represents a certificate template of the DIGICERT type: the constructor passes that type and the
 * name to the parent and keeps the certificate OID in a public final field.
 */
package com.adventnet.sym.server.mdm.certificates.templates.digicert;

import com.adventnet.sym.server.mdm.certificates.templates.MdmCertTemplate;
import com.adventnet.sym.server.mdm.certificates.templates.MdmCertTemplateType;

public class DigicertCertTemplate extends MdmCertTemplate {
	public final String certificateOID;

	public DigicertCertTemplate(final String templateName, final String certificateOID) {
		super(MdmCertTemplateType.DIGICERT, templateName);
		this.certificateOID = certificateOID;
	}
}
