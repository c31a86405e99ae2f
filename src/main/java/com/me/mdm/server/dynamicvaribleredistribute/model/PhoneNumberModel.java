package com.me.mdm.server.dynamicvaribleredistribute.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A change in a device's SIMs: the SIMs the device reports now (IMEI, PHONE_NUMBER of each).
 */
public class PhoneNumberModel extends InventoryChangeModel {

    private ArrayList<HashMap> simInfoList = new ArrayList<>();

    public ArrayList<HashMap> getSimInfoList() {
        return simInfoList;
    }

    public void setSimInfoList(ArrayList<HashMap> simInfoList) {
        this.simInfoList = simInfoList;
    }
}
