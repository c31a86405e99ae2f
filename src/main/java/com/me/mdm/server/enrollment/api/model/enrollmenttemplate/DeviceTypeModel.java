/*
 * Converts device model type names from "model_type" into integer rule codes from
 * MDMEnrollmentConstants, and converts codes back into names, using the static modelsTypeMap.
 */
package com.me.mdm.server.enrollment.api.model.enrollmenttemplate;

import com.adventnet.sym.server.mdm.enroll.MDMEnrollmentConstants;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown=true)
public class DeviceTypeModel
{
    public static final String MOBILE_DEVICE = "mobile_device";
    public static final String MODERN_DEVICE = "modern_device";
    /**
     * Static lookup from the two lowercase names to their rule codes. getModeType reads it forward
     * by key, and getModelTypeAsString scans its entries to find a key by value.
     */
    public static HashMap<String, Integer> modelsTypeMap = new HashMap<String, Integer>() {{
        put(MOBILE_DEVICE, MDMEnrollmentConstants.UserAssignmentRules.DeviceModelRules.MOBILE_DEVICE);
        put(MODERN_DEVICE, MDMEnrollmentConstants.UserAssignmentRules.DeviceModelRules.MODERN_DEVICE);
    }};

    /**
     * Defaults to both names, so a body without "model_type" selects both types. An explicit empty
     * array or null makes getModeType return null.
     */
    @JsonProperty("model_type")
    private String[] modelsType = {MOBILE_DEVICE, MODERN_DEVICE};

    public void setModeType(String[] modeType)
    {
        this.modelsType = modeType;
    }

    /**
     * Lowercases each name before the lookup, so "Mobile_Device" maps the same as "mobile_device".
     * An unknown name puts null at its position in the result, and a null entry throws
     * NullPointerException. The output keeps the input order and any duplicates.
     */
    public Integer[] getModeType()
    {
        if (this.modelsType == null || this.modelsType.length == 0) {
            return null;
        }
        ArrayList<Integer> arrList = new ArrayList<>();
        for (String modelType : this.modelsType){
            arrList.add(modelsTypeMap.get(modelType.toLowerCase()));
        }
        return arrList.toArray(new Integer[arrList.size()]);
    }

    /**
     * Returns the key of the first entry whose value equals type, or null if no entry matches. A
     * null type throws NullPointerException at equals.
     */
    public static String getModelTypeAsString(Integer type) {
        String modelTypeStr = null;
        for (Map.Entry<String, Integer> entry : DeviceTypeModel.modelsTypeMap.entrySet())
        {
            if(type.equals(entry.getValue()))
            {
                modelTypeStr = entry.getKey();
                break;
            }
        }
        return modelTypeStr;
    }
}
