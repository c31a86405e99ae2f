package com.me.devicemanagement.framework.server.util;

/**
 * The framework's access to the product's meta data handler (the client and server data folders, the meta
 * data files agents download): the product's com.adventnet.sym.server.deploy.DCMetaDataUtil does the work.
 */
public class DCMetaDataUtil {

    /** Master repository order of the data every distribution server keeps for all its offices. */
    public static final Integer DS_GLOBAL_DATA = com.adventnet.sym.server.deploy.DCMetaDataUtilCore.DS_GLOBAL_DATA;

    public static com.adventnet.sym.server.deploy.DCMetaDataUtil getInstance() {
        return com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance();
    }
}
