package com.adventnet.sym.server.mdm.inv;

/**
 * The processor types the devices report (MdDeviceInfo.PROCESSOR_TYPE), each with the name
 * (alias) under which it is stored.
 */
public enum ProcessorType {
    SILICON_M1_MAC("Apple M1");

    public final String alias;

    ProcessorType(String alias) {
        this.alias = alias;
    }
}
