package com.me.fdaaa.mdm;

/**
 * The keys of the MDM implementations of the file download module, by which FdaaaFactoryProvider hands them out.
 */
public final class FdAaaMdmModule {

    /** The download addresses of the documents the devices get (FDAAAmdmDocImpl). */
    public static final String MDM_DOC_IMPL = "MDM_DOC_IMPL";

    private FdAaaMdmModule() {
    }
}
