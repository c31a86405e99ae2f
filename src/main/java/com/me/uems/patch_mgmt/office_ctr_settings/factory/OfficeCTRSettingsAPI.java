package com.me.uems.patch_mgmt.office_ctr_settings.factory;

import com.adventnet.persistence.DataAccessException;

import java.util.ArrayList;

 public interface OfficeCTRSettingsAPI {
    public void reDownloadForNewLang(); //To download newly added lang in CTRsettings page
    public Boolean isAlreadyDownloadedOfficePatchAvail(); //To check whether already downloaded office patches are present
    public String[] proofingToolIdToO365Lang(ArrayList proofingToolIds) throws DataAccessException ; // To fetch office installation language identifiers from database using proofing tool IDs
    public String[] langIdToO365Lang(ArrayList langIds ) throws DataAccessException ; // To fetch office installation language identifiers from database using language IDs
    /**
     * Returns true when the stored download source is Microsoft CDN, or when no settings row
     * exists.
     */
    public Boolean isMicrosoftCDNEnabled() throws DataAccessException ; 
 }
