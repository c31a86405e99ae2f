package com.adventnet.sym.server.agent.slot;

import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Task that works out the agents' contact slots from the slot policy: the refresh interval (in
 * minutes) is split into one-minute slots, and the managed computers are spread over them, so each
 * slot takes the managed computer count divided by the slots, rounded up (at least 1). The result
 * is kept with the slot policy (AVAILABLE_SLOTS, AGENTS_PER_SLOT) and written for the agents to
 * the master repository file agent-slot-info.xml in the client data folder.
 */
public class AgentSlotAllocationHandler implements SchedulerExecutionInterface {

    private static final Logger LOGGER = Logger.getLogger("AgentSlotLogger");

    @Override
    public void executeTask(Properties taskProps) {
        try {
            int availableSlots = Math.max(AgentSlotProvider.getInstance().getAppliedRefreshInterval(), 1);
            int managedComputers = Math.max(SoMUtil.getInstance().getManagedComputersCount((Long) null, null), 0);
            int agentsPerSlot = Math.max((managedComputers + availableSlots - 1) / availableSlots, 1);
            Hashtable slotSettings = new Hashtable();
            slotSettings.put("AVAILABLE_SLOTS", availableSlots);
            slotSettings.put("AGENTS_PER_SLOT", agentsPerSlot);
            AgentSlotProvider.getInstance().updateAgentSlotPolicySettings(slotSettings);
            writeSlotInfo(availableSlots, agentsPerSlot);
            LOGGER.log(Level.INFO, "Agent slots updated: {0} slots of {1} agents for {2} managed computers", new Object[]{availableSlots, agentsPerSlot, managedComputers});
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while updating the agent slots", ex);
        }
    }

    private void writeSlotInfo(int availableSlots, int agentsPerSlot) throws Exception {
        File folder = new File(DCMetaDataUtil.getInstance().getClientDataDir());
        folder.mkdirs();
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element slotInfo = document.createElement("AgentSlotInfo");
        slotInfo.setAttribute("REFRESH_INTERVAL", String.valueOf(availableSlots));
        slotInfo.setAttribute("AVAILABLE_SLOTS", String.valueOf(availableSlots));
        slotInfo.setAttribute("AGENTS_PER_SLOT", String.valueOf(agentsPerSlot));
        document.appendChild(slotInfo);
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(new File(folder, "agent-slot-info.xml")));
    }
}
