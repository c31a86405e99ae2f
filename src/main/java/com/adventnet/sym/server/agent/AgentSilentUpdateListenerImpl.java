/*
 * Regenerates agent metadata after a component is updated silently. When the component is
 * SecurityAddon (in any letter case), it first republishes application agent metadata and the
 * tenant agent store. Then, for any component, it regenerates MEAGENT metadata for SecurityAddon
 * and master metadata for all customers. Any exception, including a null component name, is logged
 * as a warning.
 */
package com.adventnet.sym.server.agent;

import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.manageengine.service.MEAgentHandler;
import com.manageengine.service.MEMetadataHandler;
import com.me.devicemanagement.onpremise.server.silentupdate.ondemand.SilentUpdateProductListener;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentSilentUpdateListenerImpl implements SilentUpdateProductListener {
    protected Logger logger = Logger.getLogger(AgentSilentUpdateListenerImpl.class.getName());

    public void updateMasterMetadata(String componentName){
        try{
            DCMetaDataUtil metaDataUtil = DCMetaDataUtil.getInstance();
            if(componentName.equalsIgnoreCase("SecurityAddon")){
                MEMetadataHandler.getInstance().publishApplicationAgentMetadata();
                MEAgentHandler.getInstance().publishTenantApplicationAgentStore();
            }
            // Runs for every component name, not only SecurityAddon, after the optional publish
            // step above.
            metaDataUtil.generateMetaData(false,new String[]{"SecurityAddon"},"MEAGENT");
            metaDataUtil.generateMasterMetaDataForAllCustomers();    
        }catch(Exception e){
            logger.log(Level.WARNING, "Exception while creating distribution server info directory ",e);
        }
    }
}
