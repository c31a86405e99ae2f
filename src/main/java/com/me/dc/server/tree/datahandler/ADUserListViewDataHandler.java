/*
 * Builds the flat list of directory-user nodes for a list view. getChildTreeNodes takes the
 * request map from the node settings and hands it to createChildTreeNodeList, which queries the
 * ADUser table and turns each row into a TreeNode. The query can be narrowed by an optional search
 * text. A node starts checked when its resource id appears as a key in the resourceJSON string
 * sent with the request. A JSON or data-access error is logged and ends the work early, so the
 * caller gets the nodes built up to that point, possibly an empty list.
 */
package com.me.dc.server.tree.datahandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.tree.NodeSettings;
import com.me.devicemanagement.framework.server.tree.TreeNode;
import com.me.devicemanagement.framework.server.tree.datahandler.DefaultListViewNodeDataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ADUserListViewDataHandler extends DefaultListViewNodeDataObject
{
    @Override
    public List getChildTreeNodes(NodeSettings nodeSettings) throws Exception {
        // The request parameters travel in the settings' userData map, and "search" and
        // "resourceJSON" are read from it below.
        Map requestMap = nodeSettings.userData;
        return createChildTreeNodeList(requestMap);
    }
    
     /**
     * Create list of child tree nodes
     * @param requestMap request data holding the search value and the selected resources
     * @return List of TreeNodes
     */
    private List createChildTreeNodeList(Map requestMap) {
        // The list is created before the try block, so a failure part way through still returns
        // the nodes added before it.
        List treeNodeList = new ArrayList();

        try {
            String searchValue = (String) requestMap.get("search");
            String resourceJSONStr = (String) requestMap.get("resourceJSON");
            // Only the keys of this object are used, as the set of already selected resource ids.
            // A malformed string raises JSONException, which is logged, and the method returns an
            // empty list.
            JSONObject resourceJSON = new JSONObject(resourceJSONStr); 
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADUser"));
            selectQuery.addSelectColumn(Column.getColumn("ADUser", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADUser", "DISPLAY_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ADUser", "EMAIL_ADDR"));
            Column nameCol = Column.getColumn("ADUser", "DISPLAY_NAME");
            
            // With no "search" entry the query has no criteria and returns every ADUser row. With
            // one, a row matches when either its display name or its email address contains the
            // text.
            if (searchValue != null) {
                Criteria nameCri = new Criteria(Column.getColumn("ADUser", "DISPLAY_NAME"), searchValue, QueryConstants.CONTAINS, false);
                Criteria emailCri = new Criteria(Column.getColumn("ADUser", "EMAIL_ADDR"), searchValue, QueryConstants.CONTAINS, false);
                Criteria searchCri = nameCri.or(emailCri);
                selectQuery.setCriteria(searchCri);
            }
            SortColumn sortCol = new SortColumn(nameCol, true);
            selectQuery.addSortColumn(sortCol);
            // The whole result is loaded into one DataObject before any node is built, and rows
            // are read from it in DISPLAY_NAME order.
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            Iterator iter = dataObject.getRows("ADUser");
            TreeNode childNode;
            String userDisplayName = "";
            String userImage = "";
            String userEmailAddr = "";
            while(iter.hasNext()){
                childNode = new TreeNode();
                Properties userDataProperties = new Properties();
                Row row = (Row) iter.next();
                // The numeric RESOURCE_ID is turned into its string form so it can be matched
                // against the JSON keys; for example, 1024 becomes "1024".
                childNode.id = ((Long) row.get("RESOURCE_ID")).toString();
                userDisplayName = (String) row.get("DISPLAY_NAME");
                userEmailAddr= (String) row.get("EMAIL_ADDR");
                    // Every user becomes a leaf with a checkbox, and all rows share the same icon
                    // and inline style.
                    childNode.child = false;
                    childNode.nocheckbox = false;                    
                    userImage = "/images/addRemoteIcon.png";
                    childNode.text = userDisplayName;
                    childNode.style = "color:#000; font:12.2px Lato, Roboto; text-decoration:none;background: url(" + userImage + ");"
                            +"background-position: center right;"
                            + "background-repeat: no-repeat; display: inline-block; width:90%; height:18px";
                    userDataProperties.put("email", userEmailAddr);
                    // For resourceJSON {"1024": ...}, the row with id 1024 is marked checked and
                    // gets "checked" 0 in its user data, while a row with id 1025 stays unchecked
                    // and gets "checked" 1.
                    if (resourceJSON.has(childNode.id)) {
                        childNode.checked =  true;
                        userDataProperties.put("checked", 0);
                    }
                    else{
                        userDataProperties.put("checked", 1);
                    }
                    
                // The Properties object carries the email and the check value along with the node.
                childNode.userData = userDataProperties;
                treeNodeList.add(childNode);
            }

        } catch (JSONException ex) {
            Logger.getLogger(ADUserListViewDataHandler.class.getName()).log(Level.SEVERE, null, ex);
        } catch (DataAccessException ex) {
            Logger.getLogger(ADUserListViewDataHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
        return treeNodeList;
    }
}
