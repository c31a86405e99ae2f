package com.me.uems.patch_mgmt.deployment.test_group.core;

import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.uems.patch_mgmt.deployment.manual_deployment.core.PatchConfigHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Config handler of test-group collections (configs 154, 454 and 854). They are patch
 * deployments, saved, deployed and deleted as such; their task, update, severity and application
 * rows come in the config data built by DeploymentUtils.constructConfigProps.
 */
public class TestGroupHandler extends PatchConfigHandler {

    private static final Logger LOGGER = Logger.getLogger("PatchManagementLogger");

    /** A test group deploys (deployment type 0) under the deployment policy it names (templateId). */
    @Override
    public Properties persistCollection(Properties collectionProps) throws SyMException {
        collectionProps.putIfAbsent("deploymentType", 0);
        return super.persistCollection(collectionProps);
    }

    /** A modified test group deploys as a new one does (deployment type 0). */
    @Override
    public Properties persistModifiedCollection(Properties collectionProps) throws SyMException {
        collectionProps.putIfAbsent("deploymentType", 0);
        return super.persistModifiedCollection(collectionProps);
    }

    /**
     * Redeploys a test group whose patch list changed (its CollectionToPatch rows): its config data
     * files are written again, its version is raised with the regenerated XML, and it is deployed
     * under the current user.
     */
    public Properties persistAndDeployVersionModifiedCollection(Long collectionId) throws SyMException {
        try {
            ArrayList<Long> collectionIds = new ArrayList<Long>();
            collectionIds.add(collectionId);
            HashMap<String, ArrayList<Long>> collectionMap = new HashMap<String, ArrayList<Long>>();
            collectionMap.put("collectionIds", collectionIds);
            collectionMap.put("activeCollectionIds", collectionIds);
            regeneratePatchConfigXML(collectionMap);
            String userName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            return deployCollection(collectionId, userName, Boolean.FALSE);
        } catch (SyMException ex) {
            throw ex;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while redeploying the test group collection " + collectionId, ex);
            throw new SyMException(1002, ex);
        }
    }
}
