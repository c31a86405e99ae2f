/*
 * Static helpers for building tree data: sorting entries by name, checking whether a computer name
 * is present in a DataObject of selected computers, and pulling a parent container name out of a
 * directory distinguished name. They share only a logger and the fallback name returned when no
 * parent can be found.
 */
package com.adventnet.sym.webclient.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TreeUtil {
    private static java.util.logging.Logger out = java.util.logging.Logger.getLogger(TreeUtil.class.getName());
    private static String domainName = "null";
    
    
    /**
     * Exchange sort in O(n²): for each position s, any later entry whose "name" value sorts before
     * it ignoring case is swapped in. Every element must be a Hashtable with a non-null String
     * under "name", or a cast or null pointer exception is thrown. The input list keeps its order;
     * the result is a fixed-size list over the sorted array of its elements.
     */
    public static List getAlphabeticallySortedList(List valueList)
    {
        
        int s,k;
            Object objArray[] = valueList.toArray(); 
        
        int size=objArray.length;
        for(s=0; s<size; s++)
        {
            for(k=(s+1); k<size; k++)
            {
                String firstname= (String)((Hashtable)objArray[s]).get("name");
                String secondname= (String)((Hashtable)objArray[k]).get("name");
                if (firstname.compareToIgnoreCase(secondname) > 0)
                {
                    Hashtable tmp = (Hashtable)objArray[s];
                    objArray[s] = objArray[k];
                    objArray[k] = tmp;
                }
            }
        }
        valueList = Arrays.asList(objArray);
        
        return valueList;
    }

    /**
     * Returns true only when the DataObject holds a DCSelectedComputer row whose COMPUTER_NAME
     * equals name; a null name, no match or any exception, including one from a null DataObject,
     * gives false.
     */
    public static Boolean isAlreadySelectedComputer(String name,DataObject selectedComputerDO)
    {
        Boolean selected=false;
        Row isRowExists;
        Criteria criteria = null;
        if(name != null){
            try{
                criteria = new Criteria(new Column("DCSelectedComputer","COMPUTER_NAME"),name,QueryConstants.EQUAL,Boolean.FALSE);
                isRowExists = selectedComputerDO.getRow("DCSelectedComputer",criteria);
                    if(isRowExists != null) {
                        selected = true;
                        
                    }
                }catch(Exception e){
                   out.log(Level.WARNING,"Exception has occured while checking if its a managed computer",e);
                   
                }
            }
        return (selected);
        }
    /**
     * Takes the text after the first comma of a DN that starts with CN=, and if that text begins
     * with CN= or OU=, returns the part after those three characters up to ,DC=, cut at the first
     * ,OU= or else the first ,CN=. Example: CN=PC1,OU=Sub,OU=Top,DC=corp,DC=com gives Sub,OU=Top
     * before ,DC=, which is cut to Sub. A DN with no ,DC= throws inside substring and is logged;
     * like every other non-match, it falls back to domainName.
     */
    private static String getParentName(String distinguishedName) {
        String parentName = null;
        try {
            if (distinguishedName != null && distinguishedName.startsWith("CN=")) {
                int index = distinguishedName.indexOf(",");
                String tempName = distinguishedName.substring((index < 0) ? 0 : index + 1);
                if (tempName.startsWith("CN=") || tempName.startsWith("OU=")) {
                    parentName = tempName.substring(3, tempName.indexOf(",DC="));
                    if (parentName.contains(",OU=")) {
                        parentName = parentName.substring(0, parentName.indexOf(",OU="));
                    } else if(parentName.contains(",CN=")) {
                        parentName = parentName.substring(0, parentName.indexOf(",CN="));
                    }
                }
            }
        } catch(Exception ex) {
            out.log(Level.WARNING, "Exception in getting parent name from DN " + distinguishedName, ex);
            parentName = null;
        }
        return parentName == null ? TreeUtil.domainName :  parentName;
    }
}
