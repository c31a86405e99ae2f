/*
 * SCEP server kinds with fixed integer codes; GENERIC_ACME uses 101, outside the 1 to 5 run.
 */
package com.adventnet.sym.server.mdm.certificates.scepserver;

public enum ScepServerType {

	GENERIC(1), DIGICERT(2), ADCS(3), EJBCA(4), MDM(5), GENERIC_ACME(101);

	public final int type;

	ScepServerType(int type) {
		this.type = type;
	}
}
