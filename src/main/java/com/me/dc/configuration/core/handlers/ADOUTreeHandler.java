/*
 * Builds one level of an Active Directory tree for the domain named by the "domainID" request
 * parameter. getTreeNodeObject first checks that the user may see that domain, then takes the
 * parent node from getNodeData and the children from getChildTreeNodes, and sets the total count.
 * The parent is either the domain itself or the AD object whose GUID is in "guid", with member
 * counts added outside MSP/SAS setups. The children are AD objects listed or searched under that
 * GUID, with container-type objects optionally added at the top level. Only getTreeNodeObject
 * performs the scope check, so calling the other two methods directly skips it.
 */
package com.me.dc.configuration.core.handlers;

import com.adventnet.sym.server.admin.SoMCoreUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.factory.DCADAccessAPI;
import com.adventnet.sym.server.ldap.ADDBProvider;
import com.adventnet.sym.server.som.SoMConstants;
import com.adventnet.sym.webclient.configurations.ConfigurationUtil;
import com.adventnet.sym.winaccess.ADAccessProvider;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.core.TreeNode;
import com.me.ems.framework.common.core.TreeNodeGroup;
import com.me.ems.framework.common.core.handlers.DefaultTreeViewHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

public class ADOUTreeHandler extends DefaultTreeViewHandler {

	Logger logger = Logger.getLogger(ADOUTreeHandler.class.getName());

	@Override
	public TreeNodeGroup getTreeNodeObject(Long treeID, Map userParams, MultivaluedMap<String, String> requestInput) throws Exception {
		TreeNodeGroup nodeGroup = new TreeNodeGroup();
		nodeGroup.setTreeID(treeID);
		// Stays 0 when no domain is given, so an unselected domain reports an empty tree.
		int count = 0;

		String domainIDStr = requestInput.getFirst("domainID");

		if (domainIDStr == null || domainIDStr.trim().isEmpty()) {
			nodeGroup.setParent(null);
			nodeGroup.addResource(null);
		} else {

			// Long.valueOf throws NumberFormatException on a non-numeric domainID, which
			// propagates to the caller.
			Long domainID = Long.valueOf(domainIDStr);
			String loginIDStr = (String) userParams.get("loginID");
			// A missing loginID becomes null and is still passed to the role check.
			Long loginID = loginIDStr != null ? Long.valueOf(loginIDStr) : null;
			Boolean isAllScope = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
			Boolean isMSPorSAS = CustomerInfoUtil.getInstance().isMSPorSAS();

			// MSP/SAS setups always check domain scope, whatever the user's role; elsewhere only
			// users without the All_Managed_Computer role are checked.
			if (isMSPorSAS || !isAllScope) {
				if (!SoMCoreUtil.getInstance().isDomainIDUnderUserScope(domainID)) {
					SoMConstants.SOM_LOGGER.log(Level.WARNING, "DomainID: {0} unauthorized for user: {1} while accessing identity: {2}", new Object[] { domainIDStr, loginID, treeID.toString() });
					throw new APIException(Response.Status.UNAUTHORIZED, "USER0005", "dc.rest.authentication.unauthorized");
				}
			}

			TreeNode parentNode = getNodeData(treeID, userParams, requestInput);
			nodeGroup.setParent(parentNode);
			nodeGroup.setResources(getChildTreeNodes(treeID, userParams, requestInput));
			count = nodeGroup.getResources().size();
			// The count -1 marks a parent that has no children. getNodeData as shown never returns
			// null, so an empty child list always yields -1: three children give 3, and none give
			// -1.
			count = (count == 0 ? (parentNode != null ? -1 : 0) : count);
		}

		nodeGroup.setTotalCount(count);
		nodeGroup.addProperty("canTraverse", true);
		return nodeGroup;
	}

	/**
	 * Resolves the node for the current level. The excludeParentInfo flag gives a bare node, a
	 * guid that is missing or equal to the domain GUID gives the domain itself, and any other guid
	 * is looked up as an AD object.
	 */
	@Override
	public TreeNode getNodeData(Long treeID, Map userParams, MultivaluedMap<String, String> requestInput) throws Exception {
		TreeNode rootNode = null;
		String domainIDStr = requestInput.getFirst("domainID");
		rootNode = new TreeNode();
		String parentGUID = requestInput.getFirst("guid");
		String excludeParentInfo = requestInput.getFirst("excludeParentInfo");
		// When excludeParentInfo is true, only the id is set, possibly to null, and no domain or
		// AD lookup is made.
		if ((excludeParentInfo != null) && (Boolean.parseBoolean(excludeParentInfo))) {
			rootNode.id = parentGUID;
			return rootNode;
		} else if (domainIDStr != null && !domainIDStr.trim().isEmpty()) {
			Long domainID = Long.valueOf(domainIDStr);
			Map domainProps = DomainHandler.getInstance().getDomainInfo(domainID);
			String domainName = (String) domainProps.get("NAME");
			// The domain root gets parentID "--", the same marker getChildTreeNodes uses for
			// top-level children.
			if (parentGUID == null || (parentGUID.trim().isEmpty()) || (parentGUID.equals(domainProps.get("GUID")))) {
				rootNode.hasChild = true;
				rootNode.displayName = domainName;
				rootNode.name = domainName;
				rootNode.parentID = "--";
				rootNode.id = (String) domainProps.get("GUID");
			} else {
				// If no object matches the GUID, objectProps is null and an empty TreeNode is
				// returned.
				java.util.Properties objectProps = com.me.dc.server.factory.DCApiFactoryProvider.getDCADAccessAPI().getThisADObjectByGUID(domainName, parentGUID, 6, ConfigurationUtil.getInstance().getAttributesList());
				if (objectProps != null) {
					rootNode.hasChild = true;
					rootNode.displayName = (String) objectProps.get("name");
					rootNode.name = (String) objectProps.get("name");
					rootNode.parentID = "--";
					rootNode.id = (String) objectProps.get("objectGUID");
					// The three counts are fetched with type codes 1, 2 and 6 and stored as
					// computerCount, userCount and ouCount. This happens only outside MSP/SAS
					// setups.
					if (!(com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().isMSPorSAS())) {
						try {
							int computerCount = com.adventnet.sym.winaccess.ADAccessProvider.getInstance().getADObjectCount(domainName, 1, parentGUID);
							logger.log(Level.FINEST, "computerCount of ou :" + rootNode.name + " :is : " + computerCount);
							rootNode.addProperty("computerCount", computerCount);

							int userCount = com.adventnet.sym.winaccess.ADAccessProvider.getInstance().getADObjectCount(domainName, 2, parentGUID);
							logger.log(Level.FINEST, "userCount of ou :" + rootNode.name + " :is : " + userCount);
							rootNode.addProperty("userCount", userCount);

							int ouCount = com.adventnet.sym.winaccess.ADAccessProvider.getInstance().getADObjectCount(domainName, 6, parentGUID);
							logger.log(Level.FINEST, "Container Count of ou :" + rootNode.name + " :is : " + ouCount);
							rootNode.addProperty("ouCount", ouCount);
						} catch (Exception ex) {
							// The exception is logged and rethrown, so a failed count aborts the
							// whole request instead of returning partial counts.
							logger.log(Level.SEVERE, "Exception in getMembersCount of ResourceBrowserAction :", ex);
							throw ex;
						}
					}
				}
			}
		}
		// With no domainID and no excludeParentInfo, this is a TreeNode with no fields set.
		return rootNode;

	}

	/**
	 * Lists the AD objects directly under "guid", or under the domain root when guid is blank.
	 * With a non-blank "search" value, a search is used instead of a plain listing.
	 */
	@Override
	public List<TreeNode> getChildTreeNodes(Long treeID, Map userParams, MultivaluedMap<String, String> requestInput) throws Exception {
		List<TreeNode> childNodes = new ArrayList<TreeNode>();
		String domainIDStr = requestInput.getFirst("domainID");
		String guid = requestInput.getFirst("guid");
		String domainName = null;
		// Without a domainID, no lookup is made and the empty list is returned.
		if (domainIDStr == null || domainIDStr.trim().isEmpty()) {
		} else {
			Long domainID = Long.valueOf(domainIDStr);
			domainName = SoMUtil.getInstance().getDomainNameForResourceID(domainID);
			// A blank guid is normalised to null, which queries from the domain root and makes the
			// children's parentID "--".
			guid = ((guid == null) || (guid.trim().isEmpty())) ? null : guid;
			String searchValue = requestInput.getFirst("search");

			List adObjects = null;

			Boolean forCustomGroup = (userParams.get("forCustomGroup") != null) ? ((Boolean) userParams.get("forCustomGroup")) : Boolean.FALSE;
			// A true forCustomGroup entry in userParams selects ADDBProvider, otherwise the
			// factory API is used. Both are then called through the DCADAccessAPI type.
			Object o = forCustomGroup ? ADDBProvider.getInstance() : DCApiFactoryProvider.getDCADAccessAPI();

			if ((searchValue != null) && !searchValue.trim().isEmpty()) {
				adObjects = ((DCADAccessAPI) o).searchAndFetchADObject(domainName, guid, 6, ConfigurationUtil.getInstance().getAttributesList(), searchValue, true);
			} else {
				adObjects = ((DCADAccessAPI) o).getADObjects(domainName, 6, guid, ConfigurationUtil.getInstance().getAttributesList(), 1);
			}

			String includeContainerString = requestInput.getFirst("includeContainer");
			Boolean includeContainer = Boolean.FALSE;
			if((includeContainerString != null) && (Boolean.parseBoolean(includeContainerString))) {
				includeContainer = Boolean.TRUE;
			}

			List containerObj = null;
			// Container objects of type 9 are added only at the top level, when guid is null, and
			// only on request. They always come from the factory API, even when forCustomGroup
			// chose ADDBProvider.
			if (includeContainer && guid == null) {
				if ((searchValue != null) && (!(searchValue.trim().isEmpty()))) {
					containerObj = com.me.dc.server.factory.DCApiFactoryProvider.getDCADAccessAPI().searchAndFetchADObject(domainName, guid, 9, ConfigurationUtil.getInstance().getAttributesList(), searchValue, true);
				} else {
					containerObj = com.me.dc.server.factory.DCApiFactoryProvider.getDCADAccessAPI().getADObjects(domainName, 9, guid, ConfigurationUtil.getInstance().getAttributesList(), 1);
				}
				if (containerObj != null && !(containerObj.isEmpty())) {
					// The primary lookup may return null, so a list is created before the
					// containers are appended.
					if (adObjects == null) {
						adObjects = new ArrayList();
					}
					adObjects.addAll(containerObj);
				}
			}

			String parentID = guid == null ? "--" : guid;
			if (adObjects != null && !(adObjects.isEmpty())) {
				for (Object adObject : adObjects) {
					java.util.Properties props = (java.util.Properties) adObject;
					// Every result becomes a node whose name and display name are both the AD
					// "name" attribute and whose id is its objectGUID.
					TreeNode node = new TreeNode((String) props.get("objectGUID"), parentID, (String) props.get("name"), (String) props.get("name"), true);
					node.addProperty("distinguishedName", props.get("distinguishedName"));
					node.addProperty("adDomainName", props.get("domainName"));
					childNodes.add(node);
				}
			}
		}
		return childNodes;
	}
}
