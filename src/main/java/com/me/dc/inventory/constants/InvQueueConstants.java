/*
 * Names the inventory data queues as strings and gives int ids for desktop inventory payload
 * types: JSON 171, XML 172 and SDPOD_INV_DESKTOP 166.
 */
package com.me.dc.inventory.constants;

public interface InvQueueConstants
{
    public static final String QUEUE_INVENTORY_DATA = "inv-data";
    public static final String QUEUE_INVENTORY_SWM_DATA = "inv-swm-data";
    public static final String QUEUE_SDPOD_INVENTORY_DATA = "sdpod-inv-data";
    public static final String QUEUE_INVENTORY_FILE_TYPE_SCAN_DATA = "inv-file-type-scan-data";
    public static final int SDP_INV_DESKTOP_JSON=171;
    public static final int SDP_INV_DESKTOP_XML=172;

    public static final int SDPOD_INV_DESKTOP=166;
}
