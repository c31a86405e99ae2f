package com.me.mdm.framework.syncml.core.data;

/**
 * One SyncML Item: the node it targets or comes from, its Meta and its data.
 */
public class Item {

    private Location target;

    private Location source;

    private Meta meta;

    private Object data;

    public Location getTarget() {
        return target;
    }

    public void setTarget(Location target) {
        this.target = target;
    }

    public Location getSource() {
        return source;
    }

    public void setSource(Location source) {
        this.source = source;
    }

    public Meta getMeta() {
        return meta;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
