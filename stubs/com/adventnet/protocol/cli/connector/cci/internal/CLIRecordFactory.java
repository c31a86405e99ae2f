// Stands in for the maker's protocol connector framework (a JCA resource adapter layer for device protocols):
// the record factory of the CLI adapter. CLI records are CLIInputRecord and CLIResponseRecord, so the
// generic mapped and indexed records are not made.
package com.adventnet.protocol.cli.connector.cci.internal;

import com.adventnet.protocol.connector.cci.ProtocolRecordFactory;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;

public class CLIRecordFactory implements ProtocolRecordFactory {

    @Override
    public MappedRecord createMappedRecord(String recordName) throws ResourceException {
        throw new NotSupportedException("CLI has no mapped records");
    }

    @Override
    public IndexedRecord createIndexedRecord(String recordName) throws ResourceException {
        throw new NotSupportedException("CLI has no indexed records");
    }
}
