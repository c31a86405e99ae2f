/*
 * Builds the list-view nodes for custom groups. getChildTreeNodes passes the request map to
 * createChildTreeNodeList, which joins fixed type and category filters with the customer id and an
 * optional name search. It fetches the matching groups through CustomGroupingHandler and maps each
 * group's Hashtable to a TreeNode. Groups whose id appears as a key of the request's resourceJSON
 * start checked. Any exception is logged, and the list built so far is returned.
 */
package com.me.dc.server.tree.datahandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.me.devicemanagement.framework.server.tree.NodeSettings;
import com.me.devicemanagement.framework.server.tree.TreeNode;
import com.me.devicemanagement.framework.server.tree.datahandler.DefaultListViewNodeDataObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class DCGroupListViewDataHandler extends DefaultListViewNodeDataObject
{
    @Override
    public List getChildTreeNodes(NodeSettings nodeSettings) throws Exception 
    {
        Map requestMap = nodeSettings.userData;
        return createChildTreeNodeList(requestMap);
    }
    
     /**
     * Create list of child tree nodes
     * @param requestMap request data holding the customer id, the search value and the selected resources
     * @return List of TreeNodes
     */
    private List createChildTreeNodeList(Map requestMap) {
        List treeNodeList = new ArrayList();

        try {
            // "cid" must hold a Long. It limits the groups to one customer through the Resource
            // table's CUSTOMER_ID.
            Long customerID = (Long) requestMap.get("cid");
            String searchValue = (String) requestMap.get("search");
            String resourceJSONStr = (String) requestMap.get("resourceJSON");
            JSONObject resourceJSON = new JSONObject(resourceJSONStr); 

            // The list holds only the value 1, so the IN criteria below matches that single group
            // type.
            List groupTypeList = new ArrayList();
            groupTypeList.add(1);
            int category = 5;
            Criteria typeCri = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), groupTypeList.toArray(), QueryConstants.IN);
            Criteria categoryCriStaticUnique = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"),category,QueryConstants.EQUAL);
            Criteria customerCri = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"),customerID,QueryConstants.EQUAL);
            // A group is listed only when it meets all three conditions: the type, category 5 and
            // the customer.
            Criteria cri = typeCri.and(categoryCriStaticUnique).and(customerCri);
            
            // When present, the search text keeps only groups whose Resource NAME contains it.
            // When absent, every group passing the fixed filters is returned.
            if (searchValue != null) {
                Criteria searchCri = new Criteria(Column.getColumn("Resource", "NAME"), searchValue, QueryConstants.CONTAINS, false);
                cri = cri.and(searchCri);
            }
            
            // Each entry is a Hashtable read below by the CUSTOM_GP_ID key, which must hold a
            // Long, and by the CUSTOM_GP_NAME key.
            List customGroupsList = CustomGroupingHandler.getCustomGroupsList(cri);
            Iterator groupItr = customGroupsList.iterator();
            Hashtable groupDetails;
            String resourceName = "";
            String resourceImage = "";
            while(groupItr.hasNext()){
                groupDetails = (Hashtable) groupItr.next();
                TreeNode childNode = new TreeNode();
                Properties userDataProperties = new Properties();
                // The group id is turned into a string so it can be matched against the JSON keys;
                // for example, group 305 becomes "305".
                childNode.id = ((Long) groupDetails.get("CUSTOM_GP_ID")).toString();
                resourceName = (String) groupDetails.get("CUSTOM_GP_NAME");
                    childNode.child = false;
                    childNode.nocheckbox = false;                    
                    int groupCategory = (Integer) groupDetails.get("CUSTOM_GP_TYPE");
                    resourceImage = "/images/computer_blue_managed_icon.gif";
                    childNode.text = resourceName;
                    childNode.style = "color:#000; font:12.2px Lato, Roboto; text-decoration:none;background: url(" + resourceImage + ");"
                            +"background-position: center right;"
                            + "background-repeat: no-repeat; display: inline-block; width:90%; height:16px";
                    // Each node's user data marks it as a group and carries a fixed platform value
                    // next to the check value.
                    userDataProperties.put("platform", "dummy");
                    userDataProperties.put("isGroup", true);
                    // For resourceJSON {"305": ...}, group 305 is marked checked with "checked" 0,
                    // while group 306 stays unchecked with "checked" 1.
                    if (resourceJSON.has(childNode.id)) {
                        childNode.checked =  true;
                        userDataProperties.put("checked", 0);
                    }
                    else{
                        userDataProperties.put("checked", 1);
                    }
                    
                childNode.userData = userDataProperties;
                treeNodeList.add(childNode);
            }

        } catch (JSONException ex) {
            Logger.getLogger(DCGroupListViewDataHandler.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            Logger.getLogger(DCGroupListViewDataHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
        return treeNodeList;
    }
}
