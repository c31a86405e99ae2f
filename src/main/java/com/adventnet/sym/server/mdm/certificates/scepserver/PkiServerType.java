/*
 * Maps numeric codes, given as strings, to PKI server kinds: ALL is 0, SCEP is 1 and ACME is 2.
 */
package com.adventnet.sym.server.mdm.certificates.scepserver;

public enum PkiServerType {
    ALL(0),
    SCEP(1),
    ACME(2);

    public final int type;

    PkiServerType(int serverType) {
        this.type = serverType;
    }

    public static PkiServerType findByType(String serverType) {
        if(serverType==null) {
            return null;
        }
        // Text that is not a number throws NumberFormatException. A number matching no constant,
        // such as "3", falls through to null, as null input does.
        int serverTypeInt = Integer.parseInt(serverType);
        for (PkiServerType pkiServerType: values()) {
            if (pkiServerType.type == serverTypeInt) {
                return pkiServerType;
            }
        }
        return null;
    }
}
