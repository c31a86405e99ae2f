package com.adventnet.protocol.cli.connector.cci.internal;

import com.adventnet.protocol.cli.connector.cci.model.CLIConnectionSpec;
import com.adventnet.protocol.cli.connector.cci.model.CLITransportParameters;
import com.adventnet.protocol.cli.connector.spi.internal.CLIConnectionRequestInfo;
import com.adventnet.protocol.config.ProtocolConfigurationFactory;
import com.adventnet.protocol.config.RAXMLConfigurationParser;
import com.adventnet.protocol.connector.cci.PlaceHolderMetaData;
import com.adventnet.protocol.connector.cci.ProtocolConnectionFactory;
import com.adventnet.protocol.connector.cci.ProtocolConnectionSpec;
import com.adventnet.protocol.connector.cci.ProtocolConnectionSpecFactory;
import com.adventnet.protocol.connector.cci.ProtocolContext;
import com.adventnet.protocol.connector.cci.ProtocolRecordFactory;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.naming.Reference;
import javax.resource.NotSupportedException;
import javax.resource.Referenceable;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * <code>CLIConnectionFactory</code> creates <code>CLIConnections</code>.
 * @see CLIConnection
 */

public class CLIConnectionFactory implements ProtocolConnectionFactory, ProtocolConnectionSpecFactory, Serializable, Referenceable {
    
    /**
     * Passed as the source class name to the entering and exiting trace calls.
     */
    private static final String CLASS_NAME = CLIConnectionFactory.class.getName();
    
    private ManagedConnectionFactory mcf;
    private ConnectionManager cm;
    private Reference reference;
    private transient LogManager logMgr;
    private transient Logger out;
    private ProtocolConfigurationFactory cfactory ;
    
    public CLIConnectionFactory() {
        out = Logger.getLogger("CLIOUT");
    }
    
    public CLIConnectionFactory(ManagedConnectionFactory mcf, ConnectionManager cm) {
        out = Logger.getLogger("CLIOUT");
        this.mcf = mcf;
        // A null manager leaves cm unset until setConnectionManager is called, and both
        // getConnection methods call through cm.
        if(cm != null) {
            this.cm = cm;
        }
    }
    
    /**
     * Sets the <code>ManagedConnetionFactory</code> that is used to create the connection
     * @param mcf the <code>ManagedConnectionFactory</code> that is used to create the connection.
     */
    public void setManagedConnectionFactory(ManagedConnectionFactory mcf) {
        this.mcf = mcf;
    }
    
    /**
     * Sets the <code>ConnectionManager</code> that is used by the <code>CLIConnections</code>.
     * @param connManager the <code>ConnectionManager</code> that is used by the <code>CLIConnection</code>.
     */
    public void setConnectionManager(ConnectionManager connManager) {
        this.cm = connManager;
    }
    
    
    /**
     * Gets the <code>Connection</code> from the <code>CLIConnectionFactory</code> object.
     * @return the <code>Connection</code> from the <code>CLIConnectionFactory</code> object.
     * @throws <code>ResourceException</code> on error.
     */
    public Connection getConnection() throws ResourceException {
        out.entering(CLASS_NAME,"getConnection");
        Connection con = null;
        // No request info is passed, so the choice or creation of the connection rests with cm and
        // mcf alone.
        con = (Connection) cm.allocateConnection(mcf, null);
        out.exiting(CLASS_NAME,"getConnection");
        return con;
    }
    
    /**
     * {@inheritDoc}
     */
    public Connection getConnection(ConnectionSpec cspec) throws ResourceException {
        out.entering(CLASS_NAME,"getConnection", cspec);
        Connection con = null;
        // The spec is wrapped so that cm and mcf can match or create a connection from its
        // contents.
        ConnectionRequestInfo conReqInfo = new CLIConnectionRequestInfo(cspec);
        con = (Connection) cm.allocateConnection(mcf, conReqInfo);
        out.exiting(CLASS_NAME,"getConnection");
        return con;
    }
    
    /**
     * {@inheritDoc}
     *
     */
    public ResourceAdapterMetaData getMetaData() throws ResourceException {
        return new CLIResourceAdapterMetaData();
    }
    
    /**
     * {@inheritDoc}
     *
     */
    public RecordFactory getRecordFactory() throws ResourceException {
        return new CLIRecordFactory();
    }
    
    @Override
    public ProtocolRecordFactory getProtocolRecordFactory() throws ResourceException{
    	return new CLIRecordFactory();
    }
    
    /**
     * {@inheritDoc}
     *
     */
    public void setReference(Reference reference) {
        this.reference = reference;
    }
    
    /**
     * {@inheritDoc}
     *
     */
    public Reference getReference() {
        return reference;
    }
    
    /**
     *{@inheritDoc}
     */
    @Override
    public RAXMLConfigurationParser getRAXMLConfigurationParser() throws ResourceException{
    	return null; // As of now there is no specific RAXML configration for CLI
    }
    
    
    /**
     *{@inheritDoc} 
     */
    @Override
    public ProtocolConfigurationFactory getProtocolConfigurationFactory() throws ResourceException{
    	return cfactory;
    }
    
    public void setProtocolConfigurationFactory(ProtocolConfigurationFactory configfactory){
    	this.cfactory = configfactory;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public ProtocolConnectionSpecFactory getProtocolConnectionSpecFactory() throws ResourceException {
        // This instance is its own spec factory, so customizeConnectionSpec is served from here.
        return this;
    }

    /**
     * {@inheritDoc}
     * 
     * @param ctx -- application context used for the substituion some of the values in the <code>ConnectionSpec</code>
     *               EIS specific. For CLI it is assumed that the <code>ConnectionSpec</code> to have the 
     *               <code>TransportParameters</code>, this method will replace all non-nullable <String> value 
     *               items, and <code>connectionID</code> with value in the <code>TransportParameters<code> <String> value
     *               items and <code>connectionID</code> with value.
     * @return the revised instance of the <code>CLIConnectionSpec</code> with all placeholders replaec with the value
     *         provide by the <code>ApplicationContext</code>.
     */
    @Override
    public ProtocolConnectionSpec customizeConnectionSpec(ProtocolConnectionSpec connSpec, ProtocolContext ctx) throws ResourceException {
        out.log(Level.FINEST,"customizeConnectionSpec entering {0}",connSpec);
        CLIConnectionSpec cliConn=null;
        try{
            // Any spec that is not a CLIConnectionSpec fails here with ClassCastException, and the
            // finally block then logs null.
            cliConn = (CLIConnectionSpec)((CLIConnectionSpec)connSpec).clone();
            // customize TransportParams(value) and connectionID

            String customizedValue = null;
            // customize the TransportParameters
            CLITransportParameters transParams = 
                    cliConn.getTransportParameters();
            // Values are replaced in place in the map held by cliConn, and no placeholder metadata
            // is given to the context lookup.
            substitutePlaceHoldersInMap(transParams, ctx, null);
            
            // The above changes would have happened on the 
            // ConnectionSpec's transportParams reference. 
            // Doing it again to make it clear
            cliConn.setTransportParameters(transParams);

            // An unresolved placeholder makes customizeParam return null, so the connection ID and
            // the transportParamsID both become null. A map value in the same situation is instead
            // left unchanged.
            if(cliConn.getConnectionID() != null){
                customizedValue = customizeParam(cliConn.getConnectionID(), ctx, null);
                cliConn.setConnectionID(customizedValue);
                // set the customized ConnectionID as the transportParamsID in the 
                // transport parameters
                transParams.setTransportParamsID(customizedValue);
                cliConn.setTransportParameters(transParams);
            }
        }finally{
            out.log(Level.FINEST,"customizeConnectionSpec exiting {0}",cliConn);
        }
        return cliConn;
    }

    /**
     * This will substitute any placeholders in the values 
     * of the <code>Map</code> using the
     * <code>ProtocolContext</code>.
     * @param transParams the map who's values needs to be substituted
     * @param ctx the <code>ProtocolContext</code>
     */
    private void substitutePlaceHoldersInMap(Map transParams, ProtocolContext ctx, PlaceHolderMetaData phmd) 
    throws ResourceException{
        // Only existing keys are rewritten, and none are added or removed, so the key set is not
        // changed while it is being iterated.
        Iterator transKeys = transParams.keySet().iterator();
        while(transKeys.hasNext()){
            Object keyObj = transKeys.next();
            // One non-String key aborts the whole call. Entries already substituted before it stay
            // substituted.
            if(! (keyObj instanceof String)){
                throw new NotSupportedException(
                 "Placeholder substitution of values"+ 
                 " with Non String Keys is not supported");
            }
            String keyName = (String) keyObj;
            Object valueObj =  transParams.get(keyObj);
            if(valueObj instanceof String){
                //Only String values can subsitute with placeholders
               String value =  (String)valueObj;
               String customizedValue = customizeParam(value, ctx, phmd);
               // A null result leaves the original text. For example, "$host" stays "$host" when
               // the context has no String for "host".
               if(customizedValue != null){
                   transParams.put(keyName, customizedValue);                   
               }
            }else if(valueObj != null){
                //though legal in java throw
                //NotSupportedException.. as we don't have
                    //place holder substitution for such vaues
                    throw new NotSupportedException("Placeholder "+ 
                     "substitution of Non String values is not supported."+
                    " Key="+
                     keyName + "value="+valueObj);
            }
        }
    }
    
    /**
     *
     * @param param value that needs to be substituted
     * @param ctx application <code>ProtocolContext</code>
     * @return a customized value of the parameter supplied
     *         value depends on the EIS interpretation
     * For CLI adaptor this wil interpret a leadingt '$'
     * as a placeholder and try to see if a String value
     * for that is supplied in the <code>ProtocolContext</code> 
     * Any line having '\' in front will get the '\' replaced
     * with "" an returned with out any substitution.
     */                                  
    private String customizeParam(String param, 
    		                        ProtocolContext ctx,
    								PlaceHolderMetaData phmd) 
    throws ResourceException{

        out.log(Level.FINEST,"customizeParam entering {0}",param);
        String retParams = null;

        try{
                // param must not be null. "$user" is looked up as "user", "\$user" returns the
                // literal "$user", and any other text is returned as is.
                if(param.startsWith("$")){
                    String dynValue = param.substring(1);
                    Object applnValue = ctx.get(dynValue, phmd);               
                    // An absent or non-String context value leaves the result null.
                    if(applnValue instanceof String){
                        retParams = (String)applnValue;
                    }
                }else if(param.startsWith("\\")){
                        // Only the first leading backslash is removed and nothing after it is
                        // substituted. For example, "\\x" gives "\x".
                        retParams = param.substring(1);
			}
                else{
                    retParams = param;
                }
        }finally{
            out.log(Level.FINEST,"exiting {0}",retParams);
        }
        return retParams;
    }
}
