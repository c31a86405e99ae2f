/*
 * Static helpers build SyncML command Item objects, each targeting a new Location made from the
 * given URI and optionally carrying data and a Meta holding only a format.
 */
package com.me.mdm.framework.syncml.core;

import com.me.mdm.framework.syncml.core.data.Item;
import com.me.mdm.framework.syncml.core.data.Location;
import com.me.mdm.framework.syncml.core.data.Meta;

public class SyncMLUtil {

    public static Item createCommandItemTagElement(String targetURI, String data, String sFormat) 
    {
        Item item = new Item();
        Location target = new Location(targetURI);
        item.setTarget(target);
        // Each call creates its own Meta, so returned items never share one.
        Meta meta=new Meta();
        meta.setFormat(sFormat);
        item.setMeta(meta);
        item.setData(data);
        return item;
    }

    /**
     * Like the method above, but meta is left as a new Item has it.
     */
    public static Item createCommandItemTagElemetWithoutMeta(String targetURI, String data) 
    {
        Item item = new Item();
        Location target = new Location(targetURI);
        item.setTarget(target);
        item.setData(data);
        return item;
    }    
    
    /**
     * Sets only the target; data and meta stay unset.
     */
    public static Item createTargetItemTagElement(String targetURI)
    {
        Item item = new Item();
        Location target = new Location(targetURI);
        item.setTarget(target);
        return item;
    } 
}
