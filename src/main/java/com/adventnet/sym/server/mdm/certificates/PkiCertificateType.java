/*
 * Maps each stored certificate kind to the integer code saved in the CERTIFICATE_TYPE column.
 */
package com.adventnet.sym.server.mdm.certificates;

public enum PkiCertificateType {
	MDM_SIGNING_CERTIFICATE(1),INTERNAL_SCEP_ROOT_CA(2);

	private final int type;

	private PkiCertificateType(int type) {
		this.type = type;
	}

	public int getValue() {
		return this.type;
	}
}
