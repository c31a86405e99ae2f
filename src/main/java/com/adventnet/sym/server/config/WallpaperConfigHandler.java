/*
 * Supplies wallpaper hooks for the configuration framework. After a new or modified collection is
 * saved, uploaded files are stored through DisplayConfigHandler, but only for collections that
 * arrive through the config API. Failures are logged with a class-name prefix and rethrown. Built
 * single-config properties carry an "isWallpaperConfig" flag, which isWallPaperConfig reads back.
 */
package com.adventnet.sym.server.config;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WallpaperConfigHandler extends ConfigHandler implements ConfigExtnOperations {
    
    /**
     * Holds DisplayConfigHandler's class name, which is used only as the prefix of log messages.
     */
    String className = DisplayConfigHandler.class.getName();
    private Logger logger = Logger.getLogger("ConfigLogger");
    
    public static WallpaperConfigHandler getInstance() {
        return new WallpaperConfigHandler();
    }
    
    public Properties persistCollectionPostHandling(Properties collectionProps) {
        try {
            // Uploads are saved only when "isConfigApi" is Boolean true. A non-Boolean value makes
            // the cast throw. Failures are logged and rethrown.
            if (collectionProps.get("isConfigApi") != null && (boolean) collectionProps.get("isConfigApi") == true) {
                DisplayConfigHandler.getInstance().saveUploadedFilesNew(collectionProps);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, className+" Exception occurred while updating the file's location : "+collectionProps, ex);
            // The try body throws only unchecked exceptions, so rethrowing compiles without a
            // throws clause, and the exception reaches the caller unchanged.
            throw ex;
        }
        return collectionProps;
    }
    
    /**
     * Returns null rather than the properties it was given.
     */
    public Properties persistModifiedCollectionPreHandling(Properties collectionProps) {
        return null;
    }
    
    /**
     * Uses the same config-API rule as the post-save hook: files are saved only for a Boolean true
     * flag.
     */
    public Properties persistModifiedCollectionPostHandling(Properties collectionProps) {
        try {
            if (collectionProps.get("isConfigApi") != null && (boolean) collectionProps.get("isConfigApi") == true) {
                DisplayConfigHandler.getInstance().saveUploadedFilesNew(collectionProps);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, className+" Exception occurred while updating the file's location : "+collectionProps, ex);
            throw ex;
        }
        return collectionProps;
    }

    public void deleteCollectionPostHandling(Long collectionId) {
        
    }
    
    @Override
    public Properties constructSingleConfigProps(ConfigCollection collnObj, String action, Long loginId) throws DCAPIException {
        Properties collectionProps = new Properties();
        Boolean isSingleConfig = collnObj.isSingleConfig;
        if (isSingleConfig) {
            collectionProps = super.constructSingleConfigProps(collnObj, action, loginId);
        }
        collectionProps.put("isWallpaperConfig",true);
        return collectionProps;
    }
    
    public boolean isWallPaperConfig(Properties prop)
    {
        boolean returnType = false;
        // A missing key gives false, and a value that is not a Boolean makes the cast throw.
        Boolean isWallpaperConfig = (Boolean)prop.get("isWallpaperConfig");
        if(isWallpaperConfig!=null)
        {
            returnType = isWallpaperConfig;
        }
        return returnType;
    }
    
}
