/*
 * Builds the user tree for the domain named by the "domainID" request parameter, taking child
 * nodes either from live Active Directory lookups or from database rows, depending on the domain's
 * IS_AD_DOMAIN flag. getChildTreeNodes checks the caller's scope first. For AD domains it then
 * lists or searches objects under the "guid" parent. For other domains it queries Resource rows
 * joined to user-computer mappings. For counts, AD domains take getTotalNumberOfResources'
 * directory count, while for other domains that method returns 0 and getTreeNodeObject replaces
 * the total with the size of the loaded resource list.
 */
package com.me.dc.configuration.core.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMCoreUtil;
import com.adventnet.sym.server.admin.SoMHandler;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.som.SoMConstants;
import com.adventnet.sym.server.util.SyMUtil;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

public class UserListHandler extends DefaultListViewHandler {
	
	@Override
	public TreeNodeGroup getTreeNodeObject(Long treeID, Map userParams, MultivaluedMap<String, String> requestInput) throws Exception {
		TreeNodeGroup treeNodeGroup = super.getTreeNodeObject(treeID, userParams, requestInput);
		// A missing or blank domainID leaves the total that the base class set unchanged.
		String domainIDStr  =  requestInput.getFirst("domainID");
		//Set total count only for a non-AD domain selection.
		if(domainIDStr != null && !domainIDStr.trim().isEmpty() && !SoMHandler.getInstance().isADDomain(Long.valueOf(domainIDStr))){
			// For non-AD domains the total is the number of resources actually loaded, so a
			// search-filtered list reports its filtered size.
			treeNodeGroup.setTotalCount(treeNodeGroup.getResources().size());
		}
		return treeNodeGroup;
	}

	@Override
	public List<TreeNode> getChildTreeNodes(Long treeID, Map userParams, MultivaluedMap<String, String> requestInput) throws Exception {
		List<TreeNode> childNodes = new ArrayList<TreeNode>();
		String domainIDStr = requestInput.getFirst("domainID");
		String parentGUID  =  requestInput.getFirst("guid");
		String searchValue =  requestInput.getFirst("search");
		// Without a usable domainID the method returns an empty list; a non-numeric value makes
		// Long.valueOf throw NumberFormatException.
		if(domainIDStr != null && !domainIDStr.trim().isEmpty()) {
			Long domainID = Long.valueOf(domainIDStr);
			String loginIDStr = ((String) userParams.get("loginID"));
			Long loginID = loginIDStr != null ? Long.valueOf(loginIDStr) : null;
			Boolean isAllScope = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
			Boolean isMSPorSAS = CustomerInfoUtil.getInstance().isMSPorSAS();
			// The scope check applies in MSP or SAS setups, or to users lacking the
			// All_Managed_Computer role; a non-MSP user holding that role skips it and may browse
			// any domain.
			if((isMSPorSAS || !isAllScope) && !SoMCoreUtil.getInstance().isDomainIDUnderUserScope(domainID)) {
				SoMConstants.SOM_LOGGER.log(Level.WARNING,"DomainID: {0} unauthorized for user: {1} while accessing identity: {2}", 
	                          new Object[]{domainIDStr,loginID,String.valueOf(treeID)});
				// Thrown before any domain data is read, so an unauthorized caller gets no nodes.
				throw new APIException(Response.Status.UNAUTHORIZED,"USER0005", "dc.rest.authentication.unauthorized");
			}
			Map domainProps = DomainHandler.getInstance().getDomainInfo(domainID);
			String domainName = (String) domainProps.get("NAME");
			Boolean isADDomain = (Boolean) domainProps.get("IS_AD_DOMAIN");
			 
			if(isADDomain) {
				List adObjects  =  null;
				// A non-blank search switches from listing the parent's objects to a search within
				// it.
				if(searchValue != null && !searchValue.trim().isEmpty()){
					adObjects = DCApiFactoryProvider.getDCADAccessAPI().searchAndFetchADObject(domainName, parentGUID, Integer.valueOf(2), 
							ConfigurationUtil.getInstance().getAttributesList(), searchValue, false);
				} else {
					adObjects = DCApiFactoryProvider.getDCADAccessAPI().getADObjects(domainName, 2, parentGUID, ConfigurationUtil.getInstance().getAttributesList(), false);
				}
				// The lookup above still receives the original, possibly null, guid; only the
				// parent assigned to the returned nodes falls back to the domain's own GUID.
				parentGUID = parentGUID==null ? (String) domainProps.get("GUID") : parentGUID;
				if(adObjects!=null && !adObjects.isEmpty()){
					Iterator objectItr = adObjects.iterator();
					
					while(objectItr.hasNext()){
						Properties props = (Properties) objectItr.next();						
						// Each node is keyed by the AD objectGUID, and the object's name fills
						// both label arguments.
						TreeNode node = new TreeNode((String)props.get("objectGUID"), parentGUID, (String)props.get("name"), (String)props.get("name"), false);
						node.addProperty("distinguishedName", props.get("distinguishedName"));
						node.addProperty("adDomainName", props.get("domainName"));
						childNodes.add(node);
					}
				}
			} else {
				// The inner join on RESOURCE_ID = USER_RESOURCE_ID keeps only resources that
				// appear as the user side of a user-computer mapping, restricted to the selected
				// domain's NetBIOS name and sorted by NAME ascending.
				SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
				query.addSelectColumn(new Column("UserComputerMappingRel","COMPUTER_RESOURCE_ID"));
				query.addSelectColumn(new Column("UserComputerMappingRel","USER_RESOURCE_ID"));
				query.addSelectColumn(new Column("Resource","*"));
				query.addSortColumn(new SortColumn("Resource","NAME",true));
				query.addJoin(new Join("Resource","UserComputerMappingRel", new String[]{"RESOURCE_ID"},new String[]{"USER_RESOURCE_ID"},Join.INNER_JOIN));
				query.setCriteria(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL,false));
				if(searchValue != null && !searchValue.trim().isEmpty()){
					// The search text is wrapped in wildcards and ANDed with the domain filter,
					// e.g. "ann" becomes "*ann*" and matches names containing "ann".
					query.setCriteria(query.getCriteria().and(new Criteria(new Column("Resource", "NAME"), "*"+searchValue+"*",QueryConstants.LIKE,false)));
				}
				DataObject dobj = SyMUtil.getPersistence().get(query);
				if (!dobj.isEmpty()) {
					Iterator rscRows = dobj.getRows("Resource");
					while(rscRows.hasNext()){
						Row rscRow= (Row)rscRows.next();
						// Database users form a flat list, so every node gets the fixed parent
						// "--" and uses its RESOURCE_ID as the node ID.
						TreeNode node= new TreeNode(rscRow.get("RESOURCE_ID").toString(), "--", (String)rscRow.get("NAME"), (String)rscRow.get("NAME"),false);
						node.addProperty("adDomainName", rscRow.get("DOMAIN_NETBIOS_NAME"));
						childNodes.add(node);
					}
				}
			}			
		}
		return childNodes;
	}

	@Override
	public int getTotalNumberOfResources(Long treeID, Map userParams, MultivaluedMap<String, String> requestInput) throws Exception {
		// Stays 0 for a missing domainID and for non-AD domains, whose total is set in
		// getTreeNodeObject instead.
		int count = 0;
		String domainIDStr  =  requestInput.getFirst("domainID");
		String parentGUID  =  requestInput.getFirst("guid");
		if(domainIDStr != null && !domainIDStr.trim().isEmpty()) {
			Long domainID = Long.valueOf(domainIDStr);
			Map domainProps = DomainHandler.getInstance().getDomainInfo(domainID);
			Boolean isADDomain = (Boolean) domainProps.get("IS_AD_DOMAIN");
			if(isADDomain) {
				// The name is looked up through SoMUtil by the domain ID, not read from the NAME
				// entry of domainProps as in getChildTreeNodes.
				String domainName = SoMUtil.getInstance().getDomainNameForResourceID(domainID);
				// The guid parameter is passed as given, so a null parent is not replaced with the
				// domain GUID here.
				count = DCApiFactoryProvider.getDCADAccessAPI().getADObjectCount(domainName, 2, parentGUID);
			}
		}
		return count;
	}

}
