package com.me.akm.onpremise;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AKMProperties {
    private AKMProperties(){
        // the product's persistence and the key management log, unless a host names others
        setAKMProperties("Persistence", "APIKeyMgmtLogger");
    }
    
    private static final AKMProperties AKM_PROPERTIES = new AKMProperties();
    private static Logger logger; 
    private Persistence persistence;
    
    public static AKMProperties getInstance(){
        return AKM_PROPERTIES;
    }
    
    public Logger getLogger(){
        return logger;
    }
    public Persistence getPersistence(){
        return persistence;
    }
    
    /**
     * A host that names other beans calls this before AKMHandler is first used. A failed lookup is
     * only logged, and the logger then stays unset as well.
     */
    public void setAKMProperties(String persistenceName, String loggerName){        
        try {
            persistence = (Persistence) BeanUtil.lookup(persistenceName);
            logger = Logger.getLogger(loggerName);
        } catch (Exception ex) {
            Logger.getLogger(AKMProperties.class.getName()).log(Level.SEVERE, "AKMProperties :: setAKMProperties :: Exception while setting AKM properties - ",ex);
        }
    }

}
