package com.me.fdaaa.core.factory;

import com.me.fdaaa.mdm.FdAaaMdmModule;
import com.me.fdaaa.mdm.doc.FDAAAmdmDocImpl;

/**
 * Hands out the implementations of the file download module by their key (FdAaaMdmModule). The tree holds one,
 * the documents' download addresses.
 */
public class FdaaaFactoryProvider {

    private static final FDAAAmdmDocImpl MDM_DOC_IMPL = new FDAAAmdmDocImpl();

    /** The implementation of the key; an unknown key is refused. */
    public static Object getFDAAAmoduleImpl(String moduleImplKey) {
        if (FdAaaMdmModule.MDM_DOC_IMPL.equals(moduleImplKey)) {
            return MDM_DOC_IMPL;
        }
        throw new IllegalArgumentException("No file download module implementation of the key " + moduleImplKey);
    }
}
