/*
 * Turns Windows 11 eligibility report cells into a display label plus a JSON payload describing
 * the check. The superclass renders the cell first. The column alias is then matched against five
 * eligibility columns: RAM, disk size, TPM spec version, firmware type and processor. For a
 * matching column the raw value is tested against a fixed requirement. The label goes under VALUE
 * in the rendered attributes map, and a JSONObject goes under PAYLOAD with an eligibility flag
 * and, on failure, available and required messages. Columns that match none of the aliases keep
 * the superclass rendering unchanged.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class InvWindows11Transformer extends InventoryTransformer {
    private static String className = InvWindows11Transformer.class.getName();
    private static Logger logger = Logger.getLogger(className);
    /**
     * Numeric flags written under the eligibility key of every payload: 1 when the requirement is
     * met, 0 when it is not.
     */
    private static int eligible=1, notEligible=0;
    /**
     * VALUE and PAYLOAD are keys into the rendered attributes map, while ELIGIBILITY,
     * AVAILABLE_MESSAGE and REQUIRED_MESSAGE are keys inside the JSON payload.
     */
    private static final String VALUE = "VALUE";
    private static final String ACTUAL_VALUE = "ACTUAL_VALUE";
    private static final String PAYLOAD = "PAYLOAD";
    private static final String ELIGIBILITY = "eligibility";
    private static final String AVAILABLE_MESSAGE = "availableMessage";
    private static final String REQUIRED_MESSAGE = "requiredMessage";

    /**
     * This method will be executed to render the table header.
     *
     * @param tableContext
     */
    @Override
    public void renderHeader(TransformerContext tableContext) {
        super.renderHeader(tableContext);
    }

    /**
     * This method will be executed to transform the cell value.
     *
     * @param tableContext
     */
    @Override
    public void renderCell(TransformerContext tableContext) {
        out.log(Level.FINE, "Entered into InvWindows11Transformer.renderCell()");
        try {
            // The superclass renders first so its output is already in the attributes map; the
            // branches below then overwrite VALUE and add PAYLOAD for eligibility columns.
            super.renderCell(tableContext);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String columnAlias = tableContext.getPropertyName();
            // The label defaults to the eligible message, and each branch replaces it with the
            // below-required-level message only when its check fails.
            String eligibility = I18N.getMsg("dc.inv.reports.eligible");
            // RAM in GB fails strictly below 4; for example 3 gives flag 0, an available message
            // built with 3 and a required message built with 4, while 4 passes.
            if ("Eligibility.TOTAL_RAM_MEMORY_GB".equalsIgnoreCase(columnAlias)) {
                Integer value = (Integer) tableContext.getPropertyValue();
                JSONObject payload = new JSONObject();
                if (value < 4) {
                    payload.put(ELIGIBILITY, notEligible);
                    payload.put(AVAILABLE_MESSAGE, I18N.getMsg("dc.inv.win11.available_ram", value));
                    payload.put(REQUIRED_MESSAGE, I18N.getMsg("dc.inv.win11.required_ram", 4));
                    eligibility = I18N.getMsg("dc.inv.reports.below.required.level");
                } else {
                    payload.put(ELIGIBILITY, eligible);
                }
                columnProperties.put(VALUE, eligibility);
                columnProperties.put(PAYLOAD, payload);
            }
            // Disk size in GB fails strictly below 64, so 64 itself passes and 32 gives flag 0
            // with messages built from 32 and 64.
            if ("Eligibility.TOTAL_SIZE_GB".equalsIgnoreCase(columnAlias)) {
                Integer value = (Integer) tableContext.getPropertyValue();
                JSONObject payload = new JSONObject();
                if (value < 64) {
                    payload.put(ELIGIBILITY, notEligible);
                    payload.put(AVAILABLE_MESSAGE, I18N.getMsg("dc.inv.win11.available_total_space", value));
                    payload.put(REQUIRED_MESSAGE, I18N.getMsg("dc.inv.win11.required_total_space", 64));
                    eligibility = I18N.getMsg("dc.inv.reports.below.required.level");
                } else {
                    payload.put(ELIGIBILITY, eligible);
                }
                columnProperties.put(VALUE, eligibility);
                columnProperties.put(PAYLOAD, payload);
            }
            // The TPM check passes only when a non-null value's text starts with "2.0". A null
            // value is reported with the TPM-unavailable message as its available version.
            if ("Eligibility.SPEC_VERSION".equalsIgnoreCase(columnAlias)) {
                Object valueObj = tableContext.getPropertyValue();
                JSONObject payload = new JSONObject();
                if (valueObj != null && valueObj.toString().startsWith("2.0")) {
                    payload.put(ELIGIBILITY, eligible);
                } else {
                    String value = I18N.getMsg("dc.inv.win11.tpm.unavailable");
                    payload.put(ELIGIBILITY, notEligible);
                    if (valueObj != null) {
                        // Only the text before the first comma is shown as the available version;
                        // for example "1.2,3" is reported as "1.2".
                        String[] versionParts = valueObj.toString().split(",");
                        value = versionParts[0];
                    }
                    payload.put(AVAILABLE_MESSAGE, I18N.getMsg("dc.inv.win11.available_version", value));
                    payload.put(REQUIRED_MESSAGE, I18N.getMsg("dc.inv.win11.minimum_version", "2.0"));
                    eligibility = I18N.getMsg("dc.inv.reports.below.required.level");
                }
                columnProperties.put(VALUE, eligibility);
                columnProperties.put(PAYLOAD, payload);
            }
            if ("Eligibility.FIRMWARE_TYPE".equalsIgnoreCase(columnAlias)) {
                String value = (String) tableContext.getPropertyValue();
                JSONObject payload = new JSONObject();
                // The firmware check is case-insensitive and passes when the text contains either
                // "uefi" or "secure boot capable".
                if (value.toLowerCase().contains("uefi") || value.toLowerCase().contains("secure boot capable")) {
                    payload.put(ELIGIBILITY, eligible);
                } else {
                    payload.put(ELIGIBILITY, notEligible);
                    payload.put(AVAILABLE_MESSAGE, I18N.getMsg("dc.inv.win11.available_type", value));
                    payload.put(REQUIRED_MESSAGE, I18N.getMsg("dc.inv.win11.required_type", "Secure Boot capable"));
                    eligibility = I18N.getMsg("dc.inv.reports.below.required.level");
                }
                columnProperties.put(VALUE, eligibility);
                columnProperties.put(PAYLOAD, payload);
            }
            if ("Eligibility.PROCESSOR".equalsIgnoreCase(columnAlias)) {
                String value = (String) tableContext.getPropertyValue();
                JSONObject payload = new JSONObject();
                // A processor value is either "true" for a pass, or a semicolon-separated
                // speed;cores;name string that is parsed to explain the failure.
                if (value.equalsIgnoreCase("true")) {
                    payload.put(ELIGIBILITY, eligible);
                } else {
                    String[] processor = value.split(";");
                    int speed = Integer.parseInt(processor[0]);
                    int core = Integer.parseInt(processor[1]);
                    // Branch order decides the message. "800;1;X" reports both speed and cores,
                    // and "2400;1;X" reports cores only. "800;4;X" reports speed shown as 0.8
                    // (speed divided by 1000). "2400;4;X" fails neither numeric test, so the name
                    // from the third part is reported against the 64-bit requirement.
                    if (speed < 1000 && core < 2) {
                        payload.put(AVAILABLE_MESSAGE, I18N.getMsg("dc.inv.win11.available_processor_speed_core", speed / 1000.0F, core));
                        payload.put(REQUIRED_MESSAGE, I18N.getMsg("dc.inv.win11.required.processor_speed_core"));
                    } else if (core < 2) {
                        payload.put(AVAILABLE_MESSAGE, I18N.getMsg("dc.inv.win11.available_cores", core));
                        payload.put(REQUIRED_MESSAGE, I18N.getMsg("dc.inv.win11.required_cores", 2));
                    } else if (speed < 1000) {
                        payload.put(AVAILABLE_MESSAGE, I18N.getMsg("dc.inv.win11.available_speed", speed / 1000.0F));
                        payload.put(REQUIRED_MESSAGE, I18N.getMsg("dc.inv.win11.required_speed", 1));
                    } else {
                        String processorName = processor[2];
                        payload.put(AVAILABLE_MESSAGE, I18N.getMsg("dc.inv.win11.available", processorName));
                        payload.put(REQUIRED_MESSAGE, I18N.getMsg("dc.inv.win11.required","64-bit"));
                    }
                    // Every value other than "true" is marked ineligible, whichever message branch
                    // was taken.
                    payload.put(ELIGIBILITY, notEligible);
                    eligibility = I18N.getMsg("dc.inv.reports.below.required.level");
                }
                columnProperties.put(VALUE, eligibility);
                columnProperties.put(PAYLOAD, payload);
            }
        } catch (Exception e) {
            // Exceptions are logged and not rethrown, so the cell keeps whatever had been put into
            // the attributes map before the failure.
            logger.log(Level.WARNING, "InvWindows11Transformer -> Exception :  ", e);
        }
    }

}
