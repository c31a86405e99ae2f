/*
 * Holds a device name bound from the JSON key device_name_regex and validates it against an
 * allow-list pattern; the instance check trims the stored value and delegates to the static check,
 * which holds the rules.
 */
package com.me.mdm.server.enrollment.api.model.enrollmenttemplate;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.regex.Pattern;

@JsonIgnoreProperties(ignoreUnknown=true)
public class DeviceNameModel
{
    @JsonProperty("device_name_regex")
    private String deviceName;

    public void setDeviceName(String deviceName)
    {
        this.deviceName = deviceName;
    }

    public String getDeviceName()
    {
        return this.deviceName;
    }
    
    public boolean isValidDeviceName() throws Exception
    {
        // Writes the trimmed value back into the field, so getDeviceName returns it trimmed
        // afterwards; null or blank returns false here rather than reaching the static method's
        // exception.
        if (deviceName == null || (deviceName = deviceName.trim()).isEmpty())
        {
            return false;
        }
        return isValidDeviceName(deviceName);
    }
    
    public static boolean isValidDeviceName(String deviceName) throws Exception
    {
        if (deviceName != null && !deviceName.trim().isEmpty()) {
            String deviceNameRegex = "^(?!.*[\\.:]{2})(?!.*(%\\w+%\\w+){1})(?!.*([&#](lt|gt|#|tab|NewLine|rpar|lpar)+(;)*){1})(?!.*((alert)|(prompt)|(script)|(confirm)|(void))[()\\?`])(?!.*([\\[\\]]{3}|([\\[\\]](\\s)*[\\[\\]](\\s)*[\\[\\]])))(?!.*((ht|f)tp(s)*:\\/\\/))[a-zA-Z0-9\\s\\+\\?\\!\\,;`~\\(\\)@'&amp;&quot;%.\\-:\\^_\\*\\'\\|\\.\\/\\\\\\=\\$\\[\\]\\{\\#\\}\\P{InBasicLatin}]+$";
            // A name made only of hyphens and spaces, such as "- -", is rejected even though the
            // main pattern's character set would accept it.
            return (!Pattern.compile("^[-\\s]+$").matcher(deviceName).matches() && Pattern.compile(deviceNameRegex).matcher(deviceName).matches());
        }
        throw new Exception("The device name cannot be null or empty -> " +deviceName);
    }
}
