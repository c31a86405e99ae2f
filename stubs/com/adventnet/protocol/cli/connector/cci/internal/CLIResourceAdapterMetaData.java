// Stands in for the maker's protocol connector framework (a JCA resource adapter layer for device protocols):
// what the CLI resource adapter is and supports.
package com.adventnet.protocol.cli.connector.cci.internal;

import javax.resource.cci.ResourceAdapterMetaData;

public class CLIResourceAdapterMetaData implements ResourceAdapterMetaData {

    @Override
    public String getAdapterVersion() {
        return "1.0";
    }

    @Override
    public String getAdapterVendorName() {
        return "";
    }

    @Override
    public String getAdapterName() {
        return "CLI";
    }

    @Override
    public String getAdapterShortDescription() {
        return "Resource adapter for device command lines";
    }

    @Override
    public String getSpecVersion() {
        return "1.7";
    }

    @Override
    public String[] getInteractionSpecsSupported() {
        return new String[0];
    }

    @Override
    public boolean supportsExecuteWithInputAndOutputRecord() {
        return false;
    }

    @Override
    public boolean supportsExecuteWithInputRecordOnly() {
        return false;
    }

    @Override
    public boolean supportsLocalTransactionDemarcation() {
        return false;
    }
}
