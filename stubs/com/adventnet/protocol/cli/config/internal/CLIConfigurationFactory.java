// Stands in for the maker's protocol connector framework (a JCA resource adapter layer for device protocols):
// the configured CLI connection settings and records, held in memory by id.
package com.adventnet.protocol.cli.config.internal;

import com.adventnet.protocol.cli.connector.cci.model.CLIConnectionSpec;
import com.adventnet.protocol.config.NmsProtocolConfigurationFactory;
import com.adventnet.protocol.connector.cci.ProtocolConnectionSpec;
import com.adventnet.protocol.connector.cci.ProtocolInteractionSpec;
import com.adventnet.protocol.connector.cci.ProtocolRecord;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Record;

public class CLIConfigurationFactory implements NmsProtocolConfigurationFactory {

    private final Map<String, ProtocolConnectionSpec> connectionSpecs = new ConcurrentHashMap<>();
    private final Map<String, Record> records = new ConcurrentHashMap<>();

    @Override
    public ProtocolConnectionSpec getConnectionSpec(String id) throws ResourceException {
        return found(connectionSpecs.get(id), "connection settings", id);
    }

    @Override
    public ProtocolInteractionSpec getInteractionSpec(String id) throws ResourceException {
        throw new NotSupportedException("CLI interaction settings are not kept by this build");
    }

    @Override
    public Record getRecord(String id) throws ResourceException {
        return found(records.get(id), "record", id);
    }

    @Override
    public void addConnectionSpec(ProtocolConnectionSpec cspec) {
        connectionSpecs.put(((CLIConnectionSpec) cspec).getConnectionID(), cspec);
    }

    @Override
    public void addInteractionSpec(ProtocolInteractionSpec ispec) throws ResourceException {
        throw new NotSupportedException("CLI interaction settings are not kept by this build");
    }

    @Override
    public void addRecord(Record record) {
        records.put(((ProtocolRecord) record).getRecordID(), record);
    }

    private static <T> T found(T value, String what, String id) throws ResourceException {
        if (value == null) {
            throw new ResourceException("No CLI " + what + " " + id);
        }
        return value;
    }
}
