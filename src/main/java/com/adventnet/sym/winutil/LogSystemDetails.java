/*
 * Gathers a Windows agent's log folder for support. copyAgentLog splits a "DOMAIN\COMPUTER" string
 * and resolves the managed computer's resource id. WAN machines are handed to WANHandler; for LAN
 * machines it looks up the agent install directory and copies its logs folder from the machine's
 * drive share into the server's support log tree. getAgentDirectory runs a joined
 * Resource/ManagedComputer query to find that directory. The single instance is created on the
 * first getInstance call.
 */
package com.adventnet.sym.winutil;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMComputerUtil;
import com.adventnet.sym.server.admin.WANHandler;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.winaccess.WinAccessProvider;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.som.core.Computer;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.io.File;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogSystemDetails {

    private static LogSystemDetails logSystemDetails = null;
    private static Logger logger = Logger.getLogger(LogSystemDetails.class.getName());

    private LogSystemDetails() {

    }

    public static LogSystemDetails getInstance() {
        if (logSystemDetails == null) {
            logSystemDetails = new LogSystemDetails();
        }
        return logSystemDetails;
    }

    /**
     * Returns AGENT_INSTALLED_DIR from the ManagedComputer side of the join, or null when nothing
     * matches. Any failure, including in query building, is rethrown as SyMException with code
     * 1002.
     */
    private String getAgentDirectory(String domainName, String computerName) throws SyMException {
        try {
            SelectQuery query = new SelectQueryImpl(new Table("Resource"));
            query.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            Column compNameCol = new Column("Resource", "NAME");
            Criteria crit1 = new Criteria(compNameCol, computerName, QueryConstants.EQUAL, false);
            Column domainNameCol = new Column("Resource", "DOMAIN_NETBIOS_NAME");
            Criteria crit2 = new Criteria(domainNameCol, domainName, QueryConstants.EQUAL, false);
            Column typeCol = new Column("Resource", "RESOURCE_TYPE");
            Criteria crit3 = new Criteria(typeCol, new Integer(1), QueryConstants.EQUAL);
            Column installStateCol = new Column("ManagedComputer", "INSTALLATION_STATUS");
            Criteria crit4 = new Criteria(installStateCol, new Integer(22), QueryConstants.EQUAL);

            // The four criteria are ANDed, so name, domain, resource type and installation status
            // must all match.
            crit1 = crit1.and(crit2);
            crit1 = crit1.and(crit3);
            crit1 = crit1.and(crit4);

            query.setCriteria(crit1);
            query.addSelectColumn(new Column(null, "*"));

            DataObject dobj = SyMUtil.getPersistence().get(query);
            if (dobj.isEmpty()) {
                return null;
            }
            // If several rows match, only the first ManagedComputer row is used.
            Row row = dobj.getFirstRow("ManagedComputer");
            if (row == null) {
                return null;
            }
            return (String) row.get("AGENT_INSTALLED_DIR");
        } catch (Exception ex) {
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }
    
    public boolean copyAgentLog(String domainCompName, Long customerId) throws Exception{

        logger.log(Level.INFO, "LogSystemDetails::copyAgentLog -> DomainComputer Data : "+domainCompName);

        // The input must hold exactly two backslash-separated parts, for example "CORP\PC01" gives
        // val = {"CORP", "PC01"}. With more parts the two-element array cannot hold them, and with
        // fewer val[1] stays null.
        StringTokenizer strTemp = new StringTokenizer(domainCompName, "\\");
        String[] val = new String[2];
        int j = 0;
        while (strTemp.hasMoreTokens()) {
            val[j] = strTemp.nextToken();
            j++;
        }

        String strDomain = val[0];
        String strComputer = val[1];

        Computer computerObj = new Computer(strComputer, strDomain, customerId, null, null);
        Long resourceID = SoMComputerUtil.getInstance().getManagedCompResourceId(computerObj);
        // This check chooses the collection path and is also the method's return value.
        boolean isWANResource = WANHandler.getInstance().isWANResourceID(resourceID);

        logger.log(Level.INFO, "LogSystemDetails::copyAgentLog -> DomainComputer Data : "+domainCompName);
               
        if (isWANResource) {
            // WAN agents are not reached through a share; the request is passed on as an
            // "agent_log_upload" operation for that resource id.
            WANHandler.getInstance().getInstance().doWANHandlingForDCOperation(resourceID, "agent_log_upload", null);
        } else {
            WinAccessProvider winAccessProvider = WinAccessProvider.getInstance();
            String directory = null;
            // A lookup failure is only logged and leaves directory null, so no copy is attempted
            // and the method still returns false.
            try {
                directory = getAgentDirectory(strDomain, strComputer);
            } catch (SyMException ex) {
                    logger.log(Level.INFO, "Exception occured while getting agent directory");
                    logger.log(Level.INFO, "LogSystemDetails::copyAgentLog -> DomainComputer Data : "+domainCompName);
                }
                if (directory != null) {
                    // Assumes a drive-letter path such as "C:\Program Files\Agent", which gives
                    // drive "C", path "\Program Files\Agent" and share "\\PC01\C$\Program
                    // Files\Agent\logs".
                    String drive = directory.substring(0, 1);
                    String path = directory.substring(2, directory.length());
                    String shareLocation = "\\\\" + strComputer + "\\" + drive + "$" + path + "\\logs";
                    // For "CORP\PC01" this is server.home\logs\support\lan-agent\CORP\PC01,
                    // canonicalized before the copy.
                    String destFilePath = System.getProperty("server.home") + "\\logs\\support\\lan-agent\\" + strDomain + "\\" + strComputer;

                    try {
                        winAccessProvider.copyAgentLogDirectory(strComputer, strDomain, shareLocation, new File(destFilePath).getCanonicalPath());
                        // The computer is removed from the support list only after the copy
                        // returns. On SyMException it is logged and stays in the list, while other
                        // exceptions propagate to the caller.
                        DCApiFactoryProvider.getSupportFileCreationAPI().removeComputerFromList(domainCompName);
                    } catch (SyMException ex) {
                        logger.log(Level.INFO, "Exception occured in LogSystemDetails.copyAgentLog");
                        logger.log(Level.INFO, "LogSystemDetails::copyAgentLog -> DomainComputer Data : "+domainCompName);
                        logger.log(Level.INFO, "Failed Reason : "+ex.getMessage());
                    }
                }                            
        }
        // True means the WAN path was taken. False covers every LAN case, whether or not the copy
        // succeeded.
        return isWANResource;
    }
}
