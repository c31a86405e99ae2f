/*
 * Builds the per-branch-office agent install property sets and writes them into MST transform
 * files under the customer's agent directory, in a subfolder named by the branch ID. run hands off
 * to the inherited doPropertyCreation, so a creator can run on its own thread.
 * generateAgentInstallProps merges server, remote-office, general and auth properties into a DS
 * set (only when the branch has one) and a WAN agent set, writes each MST, logs the outcome and
 * stores the combined result in propGenerateStatus. The pre hook deletes a DS MST the branch no
 * longer needs, and the post hook pauses for a configured interval. The static
 * generateLANAgentProperties builds one customer-level LAN MST.
 */
package com.me.galderel.server.admin;

import com.adventnet.sym.server.admin.AgentInstallPropCreator;
import com.adventnet.sym.server.admin.DCServerSpec;
import com.adventnet.sym.server.admin.WANHandler;
import com.adventnet.sym.server.agent.AgentConstants;
import com.adventnet.sym.server.agent.AgentUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.msi.MSTLogHandler;
import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.winaccess.WinAccessProvider;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.galderel.server.authentication.DCAPIKeyImpl;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

public class BranchOfficeMSTCreator extends AgentInstallPropCreator implements Runnable {

    /**
     * Read once per instance from the WAN handler's MST parameters.
     * postInstallPropGenerationActions passes it to Thread.sleep as milliseconds, and 0 turns the
     * pause off.
     */
    Long threadSleepInterval = ( Long ) WANHandler.getInstance().getAgentMSTParameter( "THREAD_INTERVAL" );

    public BranchOfficeMSTCreator( String branchofficeID, DCServerSpec dcServerSpec, Long regenerationTime, boolean isModifyDSMsts ) {
        super( branchofficeID, dcServerSpec, regenerationTime, isModifyDSMsts );
    }

    @Override
    public void run() {
        doPropertyCreation();
    }

    /**
     * The DS MST is written only when isModifyDSMsts is set; otherwise the props just gain USEJSON
     * and true is returned without touching any file.
     */
    private boolean generateDSInstallProps( Properties dsAgentProperties, Properties branchProps ) throws SyMException {
        // CUSTOMER_ID is held as a String and parsed, while BRANCH_OFFICE_ID must already be a
        // Long object; any other type throws ClassCastException.
        Long customerID = Long.parseLong( branchProps.getProperty( "CUSTOMER_ID" ) );
        Long branchIDLong = ( Long ) branchProps.get( "BRANCH_OFFICE_ID" );
        String branchOfficeName  = ( String ) branchProps.get( "BRANCH_OFFICE_NAME" );

        Properties agentPathProperties = WANHandler.getInstance().getAgentMSIFilesToProperties( Boolean.TRUE , isModifyDSMsts );
        String newDistributionServerMSIPath = agentPathProperties.getProperty( "DSAGENTMSIPATH" );
        // Example: customer agent dir, then "42", then "42_" plus the DS MST name, for branch 42.
        String distributionServerMSTPath = BranchOfficeUtil.getAgentDir(customerID) + File.separator + branchIDLong + File.separator + branchIDLong + "_" + AgentConstants.DISTRIBUTIONSERVERAGENTMST;

        // Called before ModifyMSIProperty so that USEJSON="false" is part of what gets written
        // into the transform.
        addDSInfoProps( dsAgentProperties );

        boolean dsGenerateStatus = Boolean.TRUE;

        if ( isModifyDSMsts ) {
            // The MSI is modified through a temporary copy; if the copy fails, the path is null,
            // no MST is written and the status becomes false.
            String tempDistributionServerMSIPath = WANHandler.getInstance().copyMSIToTempDirPath( newDistributionServerMSIPath );
            mstCreationLogger.fine( branchID + " Dist server Temporary file name "  + tempDistributionServerMSIPath );
            if( tempDistributionServerMSIPath == null ) {
                mstCreationLogger.info( branchID + " Copying original MSI to client-data/temp dir path failed.." );
                dsGenerateStatus = false;
            } else {
                dsGenerateStatus = WinAccessProvider.getInstance().ModifyMSIProperty( dsAgentProperties, newDistributionServerMSIPath, tempDistributionServerMSIPath, distributionServerMSTPath );
            }

            // Logged whether or not modification succeeded; the first flag is true here, against
            // false for WAN and LAN entries.
            MSTLogHandler.getInstance().logMSTAccessStatus( branchIDLong , branchOfficeName , true , false ,SyMUtil.getCurrentTimeWithDate() , dsGenerateStatus );

            try
            {
                // The temp copy is removed after logging; a delete failure is only logged and
                // leaves the returned status unchanged.
                ApiFactory.getFileAccessAPI().deleteFile( tempDistributionServerMSIPath );
            }
            catch ( Exception ex )
            {
                mstCreationLogger.log( Level.SEVERE, "Exception while deleting the temp file "+tempDistributionServerMSIPath , ex);
            }
            mstCreationLogger.log( Level.INFO , "Distribution Server of Remote Office Name : {0} mst generated status  : {1} " , new Object[] {branchOfficeName , dsGenerateStatus});
        }
        return dsGenerateStatus;
    }

    /**
     * Returns the WAN agent set and changes the caller's serverPorps by adding remote-office and
     * general props to it. The DS status counts only when HAS_MASTERAGENT is true.
     */
    public Properties generateAgentInstallProps(final Properties paramProps,Properties serverPorps,Properties roProps) throws SyMException {
        String branchOfficeName  = ( String ) paramProps.get("BRANCH_OFFICE_NAME");
        Long customerID = Long.parseLong(paramProps.getProperty( "CUSTOMER_ID" ));
        Long branchIDLong = ( Long ) paramProps.get("BRANCH_OFFICE_ID");
        // HAS_MASTERAGENT must be a non-null Boolean; null throws while unboxing.
        boolean hasDSServer = ( Boolean ) paramProps.get( "HAS_MASTERAGENT" );
        boolean dsGenerateStatus = Boolean.TRUE;
        Properties authProps = new DCAPIKeyImpl().getDSAuthProperties(branchIDLong,customerID);
        // putAll order sets precedence: roProps overwrite serverPorps on shared keys, then the
        // general RO props overwrite both.
        serverPorps.putAll(roProps);
        serverPorps.putAll(DCApiFactoryProvider.getDCUtilAccessAPI().getGeneralAgentROPropsMst());
        if( hasDSServer ) {
            // Server props are merged after the branch-specific DS props, so server values win on
            // any shared key, and VALUE1/VALUE2 from authProps win over both.
            Properties dsAgentProperties = getDistributionServerMSIProperies( paramProps );
            dsAgentProperties.putAll(serverPorps);
            if(authProps!=null){
                dsAgentProperties.setProperty("VALUE1", authProps.getProperty("VALUE1"));
                dsAgentProperties.setProperty("VALUE2", authProps.getProperty("VALUE2"));
            }
            // Only this copy, without PROXYPASSWORD, VALUE1 and VALUE2, is logged; the set passed
            // on still holds them.
            Properties logProperties = new Properties();
            logProperties.putAll(dsAgentProperties);
            logProperties.remove("PROXYPASSWORD");
            logProperties.remove("VALUE1");
            logProperties.remove("VALUE2");
            mstCreationLogger.log(Level.INFO, "DS Master Agent Properties =>" + logProperties.toString());
            mstCreationLogger.log( Level.INFO , "Distribution Server Agent Remote Office Name : {0}  isModifyDSMSts : {1} Properties : {2} " , new Object[] {branchOfficeName , isModifyDSMsts , logProperties});
            // With no DS the status stays true, so it never blocks the combined result below.
            dsGenerateStatus = generateDSInstallProps( dsAgentProperties , paramProps );
        }
        Properties wanAgentProps = getWANAgentProperties( paramProps );
        wanAgentProps.putAll(serverPorps);
        if(authProps!=null){
                wanAgentProps.setProperty("VALUE1", authProps.getProperty("VALUE1"));
                wanAgentProps.setProperty("VALUE2", authProps.getProperty("VALUE2"));
        }
        Properties logProperties = new Properties();
        logProperties.putAll(wanAgentProps);
        logProperties.remove("PROXYPASSWORD");
        logProperties.remove("VALUE1");
        logProperties.remove("VALUE2");
        mstCreationLogger.log(Level.INFO, "DS Master Agent Properties =>" + logProperties.toString());
        mstCreationLogger.log( Level.INFO , "WAN Agent Remote Office Name : {0}  Properties : {1} " ,  new Object[] {branchOfficeName , logProperties});

        // hasDSServer selects which set of MSI files the agent path comes from.
        Properties agentPathProperties = WANHandler.getInstance().getAgentMSIFilesToProperties( hasDSServer );
        String newMSIPath = ( String ) agentPathProperties.get("AGENTMSIPATH");

        String wanAgentMSTPath = BranchOfficeUtil.getAgentDir(customerID) + File.separator + branchIDLong + File.separator + branchIDLong + "_" + AgentConstants.AGENTMST;
        addDSInfoProps( wanAgentProps );
        boolean agentGenerateStatus = true;
       // For an OSD product no WAN MST is written and the status stays true.
       if(!com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.isOSDProduct())
        {
            agentGenerateStatus = new AgentUtil().getAgentPropertiesAndGenerateMST(wanAgentProps, newMSIPath, wanAgentMSTPath);
        }
        mstCreationLogger.log( Level.INFO , "WAN Agent of Remote Office Name : {0} mst generated status  : {1} " , new Object[] {branchOfficeName , agentGenerateStatus});
        MSTLogHandler.getInstance().logMSTAccessStatus( branchIDLong , branchOfficeName , false , false ,SyMUtil.getCurrentTimeWithDate() , agentGenerateStatus );

        // Example: DS true and WAN false gives false; both must succeed for true.
        propGenerateStatus = agentGenerateStatus && dsGenerateStatus;
        return wanAgentProps;
    }

    @Override
    protected void postInstallPropGenerationActions() {
        // A nonzero interval pauses this thread; an interruption is logged and the method then
        // returns normally.
        if ( threadSleepInterval != 0 ) {
            mstCreationLogger.info( "Branch ID Agent " + branchID + " Sleeping for a interval of " + threadSleepInterval );
            try {
                Thread.sleep( threadSleepInterval );
            }
            catch ( InterruptedException ex ) {
                mstCreationLogger.info( "Thread seems to be interrupted from sleep. however proceeding. " );
            }
        }
    }

    public void addDSInfoProps( Properties xmlProps ) {
        // Stored as the string "false", not a Boolean, so Properties string lookups can read it.
        xmlProps.put ( "USEJSON", String.valueOf( Boolean.FALSE ));
    }

    @Override
    public void preInstallPropGenerationActions(Properties paramProps)
    {
         // Clears a DS MST left from a time when the branch had a DS. The existence check sits
         // outside the try, so its exceptions propagate, while a failed delete is only logged.
         Long customerID = Long.parseLong(paramProps.getProperty( "CUSTOMER_ID" ));
         boolean hasDistributionServer = ( Boolean ) paramProps.get( "HAS_MASTERAGENT" );
         boolean dsAgentMSTExist = ApiFactory.getFileAccessAPI().isFileExists(BranchOfficeUtil.getAgentDir(customerID) + File.separator + branchID + File.separator + branchID + "_"  +AgentConstants.DISTRIBUTIONSERVERAGENTMST);
         try {
             if(!hasDistributionServer && dsAgentMSTExist)
             {

                  ApiFactory.getFileAccessAPI().deleteFile(BranchOfficeUtil.getAgentDir( customerID ) + File.separator + branchID + File.separator + branchID + "_"  +AgentConstants.DISTRIBUTIONSERVERAGENTMST);
             }
         } catch (Exception ex) {
             mstCreationLogger.log( Level.SEVERE, "Exception in deleting the mst file of distirbution server.." ,ex);
         }
    }

    /**
     * Unlike the instance methods, CUSTOMER_ID must be a Long object here. The LAN MST sits
     * directly in the customer's agent dir, not a branch subfolder, so one file serves the whole
     * customer. Returns a map with the success flag and the merged props.
     */
    public static Map generateLANAgentProperties( Properties serverProps,Properties roProps, Properties paramProps ) throws Exception {
        Long customerID = ( Long ) paramProps.get( "CUSTOMER_ID" );
        Long branchIDLong = ( Long ) paramProps.get( "BRANCH_OFFICE_ID" );
        String branchOfficeName = ( String ) paramProps.get( "BRANCH_OFFICE_NAME" );
        Properties lanProps = getLANAgentProperties( paramProps );
        Properties authProps = new DCAPIKeyImpl().getDSAuthProperties(branchIDLong,customerID);
        lanProps.putAll(serverProps);
        // Merge order: LAN props, then server, then remote-office, then auth values, then general
        // RO props, which overwrite any earlier key including VALUE1/VALUE2, then INSTALLTIME
        // last.
        lanProps.putAll(roProps);
        if(authProps!=null)
        {
             lanProps.setProperty("VALUE1", authProps.getProperty("VALUE1"));
             lanProps.setProperty("VALUE2", authProps.getProperty("VALUE2"));
        }
        lanProps.putAll(DCApiFactoryProvider.getDCUtilAccessAPI().getGeneralAgentROPropsMst());
        lanProps.setProperty("INSTALLTIME", DCApiFactoryProvider.getDCUtilAccessAPI().getServerHashTimeValue());
        Properties logProperties = new Properties();
        logProperties.putAll(lanProps);
        logProperties.remove("PROXYPASSWORD");
        logProperties.remove("VALUE1");
        logProperties.remove("VALUE2");
        mstCreationLogger.log( Level.INFO, "Going to Modify LAN MSI with Properties : {0} " , new Object[] { logProperties });
        String lanAgentMSTPath = BranchOfficeUtil.getAgentDir( customerID ) + File.separator + AgentConstants.AGENTMST;

        // FALSE selects the MSI set used when no DS is involved.
        Properties agentPathProperties = WANHandler.getInstance().getAgentMSIFilesToProperties( Boolean.FALSE );
        String newMSIPath = agentPathProperties.getProperty( "AGENTMSIPATH" );

        String tempLanAgentMSIPath = WANHandler.getInstance().copyMSIToTempDirPath( newMSIPath );

        boolean isLANAgentGenerated = Boolean.FALSE;

        // A failed copy skips modification and leaves the result false.
        if( tempLanAgentMSIPath == null ) {
            mstCreationLogger.log( Level.INFO, "Copying msi to temp directory failed." );
        }
        else {
            isLANAgentGenerated = WinAccessProvider.getInstance().ModifyMSIProperty( lanProps,
                    newMSIPath,
                    tempLanAgentMSIPath,
                    lanAgentMSTPath );
        }
        MSTLogHandler.getInstance().logMSTAccessStatus( branchIDLong , branchOfficeName , false , false ,SyMUtil.getCurrentTimeWithDate() , isLANAgentGenerated );
        ApiFactory.getFileAccessAPI().deleteFile( tempLanAgentMSIPath );
        // IS_LAN_PROP_GENERATED holds a Boolean and LAN_PROPERTIES holds the full merged set,
        // including the values left out of the log.
        HashMap lanResultMap = new HashMap();
        lanResultMap.put( "IS_LAN_PROP_GENERATED", isLANAgentGenerated );
        lanResultMap.put( "LAN_PROPERTIES", lanProps );
        return lanResultMap;
    }
}
