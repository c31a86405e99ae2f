package com.adventnet.sym.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Makes the agent install settings of one remote office (BranchOfficeDetails): doPropertyCreation reads the
 * office (paramProps: BRANCH_OFFICE_ID as a Long, BRANCH_OFFICE_NAME, CUSTOMER_ID as text, HAS_MASTERAGENT as a
 * Boolean), the server's settings (DCServerSpec) and the office's own (roProps: its id, name and customer), and
 * hands them to the subclass, which writes the installer settings its way (an MST per installer, or JSON) and
 * records in propGenerateStatus whether it did; around it run the subclass's preparation and follow-up. When the
 * settings were made, the office records the regeneration time (DB_UPDATED_TIME). The agent kinds' own markers
 * (INSTALL_TYPE: WAN for a remote office's agent, DS for its distribution server, LAN for the local network's
 * agent) and the office's keys are inferred from the creators' use; the installer's own property names are not
 * in the tree.
 */
public abstract class AgentInstallPropCreator {

    protected static Logger mstCreationLogger = Logger.getLogger("MSTCreationLogger");

    protected String branchID;
    protected DCServerSpec dcServerSpec;
    protected Long regenerationTime;
    /** Whether the distribution server's installer is remade too. */
    protected boolean isModifyDSMsts;
    /** Set by generateAgentInstallProps: whether the office's installer settings were written. */
    protected boolean propGenerateStatus;

    public AgentInstallPropCreator(String branchID, DCServerSpec dcServerSpec, Long regenerationTime, boolean isModifyDSMsts) {
        this.branchID = branchID;
        this.dcServerSpec = dcServerSpec;
        this.regenerationTime = regenerationTime;
        this.isModifyDSMsts = isModifyDSMsts;
    }

    /** Writes the office's installer settings; gives the settings of the office's agent. */
    public abstract Properties generateAgentInstallProps(Properties paramProps, Properties serverProps, Properties roProps) throws SyMException;

    /** Runs before the settings are made (paramProps as above). */
    public void preInstallPropGenerationActions(Properties paramProps) {
    }

    /** Runs after the settings are made. */
    protected void postInstallPropGenerationActions() {
    }

    /** Makes the office's installer settings; whether they were written. An office that is not kept makes none. */
    public boolean doPropertyCreation() {
        try {
            Long officeID = Long.valueOf(branchID);
            DataObject officeDO = SyMUtil.getPersistence().get("BranchOfficeDetails",
                    new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), officeID, QueryConstants.EQUAL));
            Row office = officeDO.getRow("BranchOfficeDetails");
            if (office == null) {
                mstCreationLogger.log(Level.WARNING, "Remote office {0} is not kept; no agent settings made", branchID);
                return false;
            }
            Properties paramProps = new Properties();
            paramProps.put("BRANCH_OFFICE_ID", officeID);
            paramProps.put("BRANCH_OFFICE_NAME", office.get("BRANCH_OFFICE_NAME"));
            paramProps.setProperty("CUSTOMER_ID", String.valueOf(office.get("CUSTOMER_ID")));
            paramProps.put("HAS_MASTERAGENT", Boolean.TRUE.equals(office.get("HAS_MASTERAGENT")));
            Properties roProps = new Properties();
            roProps.setProperty("BRANCH_OFFICE_ID", branchID);
            roProps.setProperty("BRANCH_OFFICE_NAME", String.valueOf(office.get("BRANCH_OFFICE_NAME")));
            roProps.setProperty("CUSTOMER_ID", String.valueOf(office.get("CUSTOMER_ID")));

            preInstallPropGenerationActions(paramProps);
            propGenerateStatus = false;
            generateAgentInstallProps(paramProps, dcServerSpec.getServerProperties(), roProps);
            postInstallPropGenerationActions();
            if (propGenerateStatus && regenerationTime != null) {
                office.set("DB_UPDATED_TIME", regenerationTime);
                officeDO.updateRow(office);
                SyMUtil.getPersistence().update(officeDO);
            }
            mstCreationLogger.log(Level.INFO, "Agent settings of remote office {0} made: {1}", new Object[]{branchID, propGenerateStatus});
            return propGenerateStatus;
        } catch (Exception ex) {
            mstCreationLogger.log(Level.SEVERE, "Unable to make the agent settings of remote office " + branchID, ex);
            return false;
        }
    }

    /** The distribution server's own settings: the office it serves. */
    public Properties getDistributionServerMSIProperies(Properties paramProps) {
        return agentKindProperties("DS", paramProps);
    }

    /** The remote office agent's own settings: the office it belongs to. */
    public Properties getWANAgentProperties(Properties paramProps) {
        return agentKindProperties("WAN", paramProps);
    }

    /** The local network agent's own settings. */
    public static Properties getLANAgentProperties(Properties paramProps) {
        return agentKindProperties("LAN", paramProps);
    }

    private static Properties agentKindProperties(String installType, Properties paramProps) {
        Properties props = new Properties();
        props.setProperty("INSTALL_TYPE", installType);
        if (paramProps.get("BRANCH_OFFICE_ID") != null) {
            props.setProperty("BRANCH_OFFICE_ID", String.valueOf(paramProps.get("BRANCH_OFFICE_ID")));
        }
        if (paramProps.get("BRANCH_OFFICE_NAME") != null) {
            props.setProperty("BRANCH_OFFICE_NAME", String.valueOf(paramProps.get("BRANCH_OFFICE_NAME")));
        }
        return props;
    }
}
