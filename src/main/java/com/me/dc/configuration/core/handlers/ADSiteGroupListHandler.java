/*
 * Lists AD objects of a domain, chosen by tree ID. Tree 100000007 lists type-4 objects across the
 * whole domain, and tree 100000008 lists type-7 objects under the "guid" parameter. Both accept an
 * optional search filter. getChildTreeNodes and getTotalNumberOfResources each repeat the same
 * domain-scope authorization, and any other tree ID yields no items and a count of 0.
 * getTreeNodeObject builds the group through the base class and then, in some cases, replaces its
 * total with the number of items returned.
 */
package com.me.dc.configuration.core.handlers;

import com.adventnet.sym.server.admin.SoMCoreUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.som.SoMConstants;
import com.adventnet.sym.webclient.configurations.ConfigurationUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.core.TreeNode;
import com.me.ems.framework.common.core.TreeNodeGroup;
import com.me.ems.framework.common.core.handlers.DefaultListViewHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

public class ADSiteGroupListHandler extends DefaultListViewHandler {

    @Override
    public TreeNodeGroup getTreeNodeObject(Long treeID, Map userParams, MultivaluedMap<String, String> requestInput) throws Exception {
        // For tree 100000007, or whenever a search is given, the total is reset to the size of the
        // returned list, replacing whatever total the base class set.
        TreeNodeGroup treeNodeGroup = super.getTreeNodeObject(treeID, userParams, requestInput);
        String searchValue = requestInput.getFirst("search");
        if((treeID != null && (treeID.toString().equals("100000007"))) || ((searchValue != null) && !searchValue.trim().isEmpty())){
            treeNodeGroup.setTotalCount(treeNodeGroup.getResources().size());
        }
        return treeNodeGroup;
    }

    @Override
    public List<TreeNode> getChildTreeNodes(Long treeID, Map userParams, MultivaluedMap<String, String> requestInput) throws Exception {
        List<TreeNode> childNodes =  new ArrayList<TreeNode>();
        String domainIDStr = requestInput.getFirst("domainID");
        String parentGUID = requestInput.getFirst("guid");
        String searchValue = requestInput.getFirst("search");
        // With no domainID, no authorization or lookup happens and the list stays empty.
        if (domainIDStr == null || domainIDStr.trim().isEmpty()) {
        } else {
            Long domainID = Long.valueOf(domainIDStr);
            String loginIDStr = (String) userParams.get("loginID");
            Long loginID = loginIDStr != null ? Long.valueOf(loginIDStr) : null;
            Boolean isAllScope = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
            Boolean isMSPorSAS = CustomerInfoUtil.getInstance().isMSPorSAS();

            // Same rule as the total count: MSP/SAS setups and users without All_Managed_Computer
            // must have the domain in scope, otherwise UNAUTHORIZED is thrown.
            if (isMSPorSAS || !isAllScope) {
                if (!SoMCoreUtil.getInstance().isDomainIDUnderUserScope(domainID)) {
                    SoMConstants.SOM_LOGGER.log(Level.WARNING, "DomainID: {0} unauthorized for user: {1} while accessing identity: {2}", new Object[] { domainIDStr, loginID, String.valueOf(treeID) });
                    throw new APIException(Response.Status.UNAUTHORIZED, "USER0005", "dc.rest.authentication.unauthorized");
                }
            }

            Map domainProps = DomainHandler.getInstance().getDomainInfo(domainID);
            String domainName = (String) domainProps.get("NAME");

            List adObjects = null;
            // Tree 100000007 passes a null parent, so it covers the whole domain, while tree
            // 100000008 passes the request's guid. The tree ID is compared as text, so a null
            // treeID matches neither branch.
            if(treeID != null && (treeID.toString().equals("100000007"))){
                if ((searchValue != null) && !(searchValue.trim().isEmpty())) {
                    adObjects = com.me.dc.server.factory.DCApiFactoryProvider.getDCADAccessAPI().searchAndFetchADObject(domainName, null, 4, ConfigurationUtil.getInstance().getAttributesList(), searchValue, false);
                } else {
                    adObjects = com.me.dc.server.factory.DCApiFactoryProvider.getDCADAccessAPI().getADObjects(domainName, 4, null, ConfigurationUtil.getInstance().getAttributesList(), false);
                }
            }
            else if(treeID != null && (treeID.toString().equals("100000008"))){
                if ((searchValue != null) && !(searchValue.trim().isEmpty())) {
                    adObjects = com.me.dc.server.factory.DCApiFactoryProvider.getDCADAccessAPI().searchAndFetchADObject(domainName, parentGUID, 7, ConfigurationUtil.getInstance().getAttributesList(), searchValue, false);
                } else {
                    adObjects = com.me.dc.server.factory.DCApiFactoryProvider.getDCADAccessAPI().getADObjects(domainName, 7, parentGUID, ConfigurationUtil.getInstance().getAttributesList(), false);
                }
            }
            // Children with no guid in the request get the domain's GUID as parent, not the "--"
            // marker the OU tree uses.
            parentGUID = (parentGUID == null) ? (String) domainProps.get("GUID") : parentGUID;
            // For unknown tree IDs adObjects is still null, so an empty list is returned.
            if (adObjects != null && !(adObjects.isEmpty())) {
                for (Object adObject : adObjects) {
                    java.util.Properties props = (java.util.Properties) adObject;
                    TreeNode node = new TreeNode((String) props.get("objectGUID"), parentGUID, (String) props.get("name"), (String) props.get("name"), false);
                    node.addProperty("distinguishedName", props.get("distinguishedName"));
                    node.addProperty("adDomainName", props.get("domainName"));
                    childNodes.add(node);
                }
            }
        }
        return childNodes;
    }

    /**
     * Counts the objects for the tree ID with the same type codes and parent choice as
     * getChildTreeNodes, after the same scope check. The search parameter is not applied here, and
     * getTreeNodeObject substitutes the list size when a search is present.
     */
    @Override
    public int getTotalNumberOfResources(Long treeID, Map userParams, MultivaluedMap<String, String> requestInput) throws Exception {
        int count = 0;
        String domainIDStr = requestInput.getFirst("domainID");
        String parentGUID = requestInput.getFirst("guid");
        if (domainIDStr == null || domainIDStr.trim().isEmpty()) {
        } else {
            Long domainID = Long.valueOf(domainIDStr);
            String loginIDStr = (String) userParams.get("loginID");
            Long loginID = loginIDStr != null ? Long.valueOf(loginIDStr) : null;
            Boolean isAllScope = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
            Boolean isMSPorSAS = CustomerInfoUtil.getInstance().isMSPorSAS();

            if (isMSPorSAS || !isAllScope) {
                if (!SoMCoreUtil.getInstance().isDomainIDUnderUserScope(domainID)) {
                    SoMConstants.SOM_LOGGER.log(Level.WARNING, "DomainID: {0} unauthorized for user: {1} while accessing identity: {2}", new Object[] { domainIDStr, loginID, String.valueOf(treeID) });
                    throw new APIException(Response.Status.UNAUTHORIZED, "USER0005", "dc.rest.authentication.unauthorized");
                }
            }

            // The domain name comes from SoMUtil here, while getChildTreeNodes takes it from
            // DomainHandler's NAME property.
            String domainName = SoMUtil.getInstance().getDomainNameForResourceID(domainID);
            if (treeID != null && (treeID.toString().equals("100000007"))) {
                count = com.me.dc.server.factory.DCApiFactoryProvider.getDCADAccessAPI().getADObjectCount(domainName, 4, null);
            } else if (treeID != null && (treeID.toString().equals("100000008"))) {
                count = com.me.dc.server.factory.DCApiFactoryProvider.getDCADAccessAPI().getADObjectCount(domainName, 7, parentGUID);
            }
        }
        // Stays 0 when domainID is missing or the tree ID is neither of the two handled values.
        return count;
    }
}
