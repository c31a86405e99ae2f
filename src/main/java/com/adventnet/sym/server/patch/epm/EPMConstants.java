package com.adventnet.sym.server.patch.epm;

public class EPMConstants {

	/**
	 * The update type ids (PMPatchType.TYPE, UpdateDefinition.UPDATEID) of third-party updates:
	 * 2, the id the patch database settings add on every platform when third-party updates are on.
	 */
	public static final Integer[] TP_UPDATE_ARRAY = {2};
}
