package com.adventnet.sym.server.medc;

import com.adventnet.sym.server.SyMLogger;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;

import java.util.Properties;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

/**
 * The usage figures of imaged agents (computers installed from an image of another): how many
 * were told apart by each hardware identifier, how many were virtual machines or duplicates, the
 * most copies of one image and the total, as the product counts them in METrackParams under the
 * keys of MEDCTracker (Valid_UUID ... Tot_ImgAgt). They are sent as one JSON object,
 * Agent_Image_Details.
 */
public class MEDCTrackerAgentImgImpl implements MEDCTracker {

    private Properties trackerProperties = new Properties();
    private Logger logger = Logger.getLogger("METrackLog");
    private String sourceClass = "MEDCTrackerAgentImgImpl";

    private static final String[] IMAGE_COUNTS = {IMAGE_COUNT_BY_VALID_UUID, IMAGE_COUNT_BY_VALID_SERVICETAG, IMAGE_COUNT_BY_VALID_MAC,
            IMAGE_COUNT_BY_VALID_HDD, IMAGE_COUNT_BY_VALID_RAM, IMAGE_COUNT_BY_VALID_MOTHERBOARD, IMAGE_COUNT_BY_VALID_PROCESSOR,
            IMAGE_COUNT_BY_VALID_VIDEO_CTRL, IMAGE_COUNT_BY_VALID_KEYBOARD, IMAGE_COUNT_BY_VIRTUAL, IMAGE_COUNT_BY_DUPLICATE,
            MAX_DUPLICATE_COUNT, TOTAL_IMAGE_COUNT};

    @Override
    public Properties getTrackerProperties() {
        SyMLogger.info(logger, sourceClass, "getProperties", "Agent image implementation starts...");
        if (!trackerProperties.isEmpty()) {
            trackerProperties = new Properties();
        }
        JSONObject imageDetails = new JSONObject();
        for (String key : IMAGE_COUNTS) {
            imageDetails.put(key, METrackerUtil.getMETrackParams(key).getProperty(key, "0"));
        }
        trackerProperties.setProperty(AGENT_IMAGE_DETAILS, imageDetails.toString());
        SyMLogger.info(logger, sourceClass, "getProperties", "Details Summary : " + trackerProperties);
        return trackerProperties;
    }
}
