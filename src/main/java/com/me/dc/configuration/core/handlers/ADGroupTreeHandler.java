/*
 * Serves one level of an Active Directory group tree to a tree view. getTreeNodeObject first
 * checks that the caller may see the requested domain, then takes the parent node from getNodeData
 * and the children from getChildTreeNodes, and sets the total count. Children are fetched either
 * by search text or by listing, from ADDBProvider or from the factory's DCADAccessAPI. Each child
 * becomes a node that carries its distinguished name, its domain name and a canonical path. All
 * inputs come from the domainID, guid, search and includeSubLevel request parameters and the
 * loginID and forCustomGroup user parameters.
 */
package com.me.dc.configuration.core.handlers;

import com.adventnet.sym.server.admin.SoMCoreUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.factory.DCADAccessAPI;
import com.adventnet.sym.server.ldap.ADDBProvider;
import com.adventnet.sym.server.som.SoMConstants;
import com.adventnet.sym.webclient.configurations.ConfigurationUtil;
import com.me.dc.configuration.core.TargetUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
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

public class ADGroupTreeHandler extends DefaultTreeViewHandler {

	Logger logger = Logger.getLogger(ADOUTreeHandler.class.getName());

	/**
	 * With no domainID, or a blank one, the group gets a null parent, one null resource and a
	 * count of 0, and no scope check runs. Otherwise the scope check must pass before either node
	 * lookup runs.
	 */
	@Override
	public TreeNodeGroup getTreeNodeObject(Long treeID, Map userParams, MultivaluedMap<String, String> requestInput) throws Exception {
		TreeNodeGroup nodeGroup = new TreeNodeGroup();
		nodeGroup.setTreeID(treeID);
		int count = 0;

		String domainIDStr = requestInput.getFirst("domainID");

		if (domainIDStr == null || domainIDStr.trim().isEmpty()) {
			nodeGroup.setParent(null);
			nodeGroup.addResource(null);
		} else {

			// Long.valueOf throws NumberFormatException for a non-numeric domainID, so a malformed
			// parameter fails the request before any check is made.
			Long domainID = Long.valueOf(domainIDStr);
			String loginIDStr = (String) userParams.get("loginID");
			Long loginID = loginIDStr != null ? Long.valueOf(loginIDStr) : null;
			Boolean isAllScope = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
			Boolean isMSPorSAS = CustomerInfoUtil.getInstance().isMSPorSAS();

			// The scope check runs only in MSP or SAS setups, or for users without the
			// All_Managed_Computer role; other users skip it. A domain outside the caller's scope
			// is logged and rejected with a 401 APIException.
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
			// An empty child list is reported as -1 when a parent exists and as 0 otherwise.
			// getNodeData here always returns a new node, so an empty level gives -1, while 3
			// children give 3.
			count = ( count == 0 ? ( parentNode != null ? -1 : 0 ) : count );
		}

		nodeGroup.setTotalCount(count);
		nodeGroup.addProperty("canTraverse", true);
		return nodeGroup;
	}

	/**
	 * Returns a bare node whose id is the guid parameter, which may be null. No directory lookup
	 * is made, so every other field keeps its TreeNode default.
	 */
	@Override
	public TreeNode getNodeData(Long treeID, Map userParams, MultivaluedMap<String, String> requestInput) throws Exception {
		TreeNode rootNode = null;
		String parentGUID = requestInput.getFirst("guid");
		rootNode = new TreeNode();
		rootNode.id = parentGUID;
		return rootNode;
	}

	/**
	 * Returns an empty list when domainID is missing or blank; otherwise it resolves the domain
	 * name and queries one level under guid.
	 */
	@Override
	public List<TreeNode> getChildTreeNodes(Long treeID, Map userParams, MultivaluedMap<String, String> requestInput) throws Exception {
		List<TreeNode> childNodes = new ArrayList<TreeNode>();
		String domainIDStr = requestInput.getFirst("domainID");
		String guid = requestInput.getFirst("guid");
		String domainName = null;
		if (domainIDStr == null || domainIDStr.trim().isEmpty()) {
		} else {
			Long domainID = Long.valueOf(domainIDStr);
			domainName = SoMUtil.getInstance().getDomainNameForResourceID(domainID);
			// Turns a blank guid into null, so both the queries and the parentID below treat it
			// the same as an absent one.
			guid = ((guid == null) || (guid.trim().isEmpty())) ? null : guid;

			String searchValue = requestInput.getFirst("search");

			List adObjects = null;

			String includeSubTreeString = requestInput.getFirst("includeSubLevel");
			Integer level = 1;
			Boolean includeSubTree = Boolean.FALSE;
			// includeSubLevel=true raises the listing level from 1 to 2 and turns the last search
			// argument from true to false. Any other value, including none, keeps 1 and true.
			if((includeSubTreeString != null) && (Boolean.parseBoolean(includeSubTreeString))) {
				includeSubTree = Boolean.TRUE;
				level = 2;
			}

			Boolean forCustomGroup = (userParams.get("forCustomGroup") != null) ? ((Boolean) userParams.get("forCustomGroup")) : Boolean.FALSE;
			// Both sources are then used through the DCADAccessAPI type.
			Object o = forCustomGroup ? ADDBProvider.getInstance() : DCApiFactoryProvider.getDCADAccessAPI();

			// A non-blank search value takes precedence over listing; both calls pass object-type
			// code 7 and the group-tree attribute list.
			if ((searchValue != null) && !searchValue.trim().isEmpty()) {
				adObjects = ((DCADAccessAPI) o).searchAndFetchADObject(domainName, guid, 7, ConfigurationUtil.getInstance().getAttributesListForADGroupTree(), searchValue, !includeSubTree);
			} else {
				adObjects = ((DCADAccessAPI) o).getADObjects(domainName, 7, guid, ConfigurationUtil.getInstance().getAttributesListForADGroupTree(), level);
			}
			// Children at the top level, where guid is null, get "--" as their parent id.
			String parentID = guid == null ? "--" : guid;
			if (adObjects != null && !(adObjects.isEmpty())) {
				for (Object adObject : adObjects) {
					java.util.Properties props = (java.util.Properties) adObject;
	                TreeNode node = new TreeNode((String) props.get("objectGUID"), parentID, (String) props.get("name"), (String) props.get("name"), true);
					node.addProperty("distinguishedName", props.get("distinguishedName"));
					node.addProperty("domainName", domainName);
					String canonicalName = (String) props.get("canonicalName");
					String canonicalPath = canonicalName;
					// For custom groups the raw canonicalName is kept; otherwise TargetUtil
					// converts it.
					if(!(forCustomGroup)){
						canonicalPath = TargetUtil.convertToCanonicalPath(canonicalName);
					}
					// An empty path falls back to the domain name, so the node never carries an
					// empty canonicalPath.
					if(canonicalPath.isEmpty()){
						canonicalPath = domainName;
					}
					node.addProperty("canonicalPath", canonicalPath);
					childNodes.add(node);
				}
			}
		}
		return childNodes;
	}
}
