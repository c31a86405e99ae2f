/*
 * Decides which iOS devices cannot take a passcode policy collection and marks them with a status.
 * getNotApplicableDeviceList first checks whether the collection's passcode policy forces a
 * passcode. If it does, it finds which of the given resources already have a passcode policy with
 * RESTRICT_PASSCODE set, grouped by profile name, and returns those resources. It keeps that
 * grouping in the profileResMap field, which setNotApplicableStatus reads to write per-profile
 * remarks, so the lookup must run first on the same instance. Both methods log exceptions instead
 * of throwing them.
 */
package com.me.mdm.server.profiles.ios.configNotApplicableHandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.config.MDMCollectionStatusUpdate;
import com.adventnet.sym.server.mdm.config.MDMConfigQuery;
import com.adventnet.sym.server.mdm.config.MDMConfigQueryUtil;
import com.adventnet.sym.server.mdm.config.ProfileAssociateDataHandler;
import com.me.mdm.server.profiles.MDMConfigNotApplicable;
import com.me.mdm.server.profiles.MDMConfigNotApplicableListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IOSPasscodePolicyNotApplicableHandler implements MDMConfigNotApplicableListener {
    
    private static final Logger LOGGER = Logger.getLogger("MDMConfigLogger");
    /**
     * Maps profile name to resource IDs. It stays null until a lookup finds at least one profile,
     * and it is only replaced when a later lookup also finds one.
     */
    private Map<String, List<Long>> profileResMap;
    @Override
    public List<Long> getNotApplicableDeviceList(MDMConfigNotApplicable configNotApplicable) {
        
        // Returned empty when the collection does not force a passcode or nothing matches; a query
        // exception returns whatever was added before it.
        List<Long> notApplicableResourceList = new ArrayList<Long>();
        
        try {
            
            Criteria collectionCrit = new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"),
                configNotApplicable.collectionId, QueryConstants.EQUAL);
    
            Criteria forcePasscodeCrit = new Criteria(Column.getColumn("PasscodePolicy", "FORCE_PASSCODE"),
                    true, QueryConstants.EQUAL);
            
            List<Integer> configList = new ArrayList<Integer>();
            // passcode policy config
            configList.add(172);
            // Because the collection criterion is ANDed with FORCE_PASSCODE true, a PasscodePolicy
            // row comes back only when this collection forces a passcode.
            MDMConfigQuery configQueryObject = new MDMConfigQuery(configList, collectionCrit.and(forcePasscodeCrit));
            DataObject configDataObject = MDMConfigQueryUtil.getConfigDataObject(configQueryObject);
            Row passcodeRow = configDataObject.getRow("PasscodePolicy");
            
            // A null row means no passcode is forced, so no device is reported as not applicable.
            if (passcodeRow != null) {
                
                List<Join> joinsList = new ArrayList<Join>();
                
                // The join exposes PasscodePolicy columns so the RESTRICT_PASSCODE criterion can
                // filter the policies already applied to the resources.
                Join d2pJoin = new Join("ConfigDataItem", "PasscodePolicy",
                        new String[] { "CONFIG_DATA_ITEM_ID" },
                        new String[] { "CONFIG_DATA_ITEM_ID" }, Join.INNER_JOIN);
                joinsList.add(d2pJoin);
                Criteria restrictPasscodeCrit = new Criteria(new Column("PasscodePolicy", "RESTRICT_PASSCODE"), true, QueryConstants.EQUAL);
                ProfileAssociateDataHandler profileAssociateDataHandler=new ProfileAssociateDataHandler();
                // This local map hides the field until it is assigned below. For example,
                // {"A":[1,2],"B":[3]} yields [1,2,3], and a resource listed under two profiles is
                // added twice.
                Map<String,List<Long>> profileResMap=profileAssociateDataHandler.getConfigAppliedForResourcesFilteredWithProfileName(configNotApplicable.resourceList, 172,joinsList,restrictPasscodeCrit);
                Set<String> profileNameSet=profileResMap.keySet();
                if(!profileNameSet.isEmpty()){
                    for(String profileName:profileNameSet)
                    {
                        notApplicableResourceList.addAll(profileResMap.get(profileName));
                    }
                    // The field is stored only when profiles were found, so setNotApplicableStatus
                    // uses the same grouping that produced the returned list.
                    this.profileResMap=profileResMap;
                    LOGGER.log(Level.INFO, "IOSPasscodePolicyNotApplicableHandler : Disable Passcode policy already exists in device : NA resources : {0}", new Object[]{notApplicableResourceList});
                }
                else{
                    LOGGER.log(Level.INFO, "IOSPasscodePolicyNotApplicableHandler : No passcode policy exists for resources : {0}", new Object[]{configNotApplicable.resourceList});    
                }
            }
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE, "IOSPasscodePolicyNotApplicableHandler : Exception in checking passcode policy NA devices", e);
        }
        
        return notApplicableResourceList;
    }
    @Override
    public void setNotApplicableStatus(List resourceIDList, Long collnId) {
        try {
            // While no lookup has found a profile, the field is null and no status is written.
            if(profileResMap!=null){
                Set<String> profileNames=profileResMap.keySet();
                for(String profileName:profileNames)
                {
                    List resList=profileResMap.get(profileName);
                    // Each group's remark carries its own profile name, so every device is
                    // labelled with the profile that holds the restriction.
                    String remarks=I18N.getMsg("mdm.profile.ios.restriction.passcode_removal_applied",new Object[]{profileName});
                    // Statuses are written from the stored groups, one call per profile, not from
                    // resourceIDList.
                    MDMCollectionStatusUpdate.updateStatusForCollntoRes(resList,
                        collnId, 7, remarks);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "NotApplicableHander: Exception in  IOSPasscodePolicyNotApplicableHandler:", ex);
        }
    }

}
