/*
 * When a sync change notification contains a "software-details" entry, queues an asynchronous
 * inventory task with operation type 2480 for every customer ID read from the database. All other
 * notifications are ignored, and exceptions are only printed.
 */
package com.adventnet.sym.server.swpackage;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.crawler.CRSChangeListener;
import com.adventnet.sym.server.inventory.InvUtil;

import java.util.Hashtable;
import java.util.Properties;

public class SoftwareMeteringListenerImpl implements CRSChangeListener{
    @Override
    public void stateChanged(Hashtable hashtable){
        try {
            // Only the presence of the key is checked; its value is not inspected.
            if(hashtable.get("software-details") != null) {              
                Long[] customerIDs = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
                new InvUtil();
                Properties props = new Properties();
                props.put("operationType", 2480); //NOI18N
                props.put("customerIDs", customerIDs); //NOI18N
                InvUtil.executeAsAsynTask(props);
            }
        } catch (Exception ex) {            
            ex.printStackTrace();
        }
    }    
}
