/*
 * Builds an Android sound-settings policy payload as two nested JSON objects, one for ringtone
 * settings and one for volume settings. Each setter writes one key into one of those objects.
 * setRingtoneConfiguration and setVolumeConfiguration then attach each object to the payload JSON
 * under its own key. Only the four-argument constructor creates the nested objects; the
 * no-argument constructor leaves both null.
 */
package com.adventnet.sym.server.mdm.android.payload;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidSoundConfigurationsPolicyPayload extends AndroidPayload
{
    /**
     * Null until the four-argument constructor assigns a fresh object. The ringtone setters write
     * into it, and setRingtoneConfiguration places it in the payload.
     */
    private JSONObject ringtoneConfiguration = null;
    private JSONObject volumeConfiguration = null;

    public AndroidSoundConfigurationsPolicyPayload() {
        super();
    }

    public AndroidSoundConfigurationsPolicyPayload(String payloadVersion, String payloadIdentifier, String payloadDisplayName) throws JSONException
    {
        // Fixes the payload type to SoundConfigurations, so callers supply only the version,
        // identifier and display name.
        super(payloadVersion, "SoundConfigurations", payloadIdentifier, payloadDisplayName);
        ringtoneConfiguration = new JSONObject();
        volumeConfiguration = new JSONObject();
    }

    public JSONObject getRingtoneConfiguration()
    {
        return ringtoneConfiguration;
    }

    public JSONObject getVolumeConfiguration()
    {
        return volumeConfiguration;
    }

    public void setRingtoneConfiguration()      //Set method call after all ringtone elements added to ringtoneConfiguration
    {
        getPayloadJSON().put("RingtoneConfiguration", getRingtoneConfiguration());
    }

    public void setVolumeConfiguration()        //Set method call after all volume configuration elements added to volumeConfiguration
    {
        getPayloadJSON().put("VolumeConfiguration", getVolumeConfiguration());
    }

    /**
     * Each volume setter stores the int exactly as given, with no range check. Calling a setter
     * twice replaces the earlier value under the same key.
     */
    public void setVolumeMode(int volumeMode)
    {
        getVolumeConfiguration().put("VolumeMode", volumeMode);
    }

    public void setRingtoneVolume(int ringtoneVolume)
    {
        getVolumeConfiguration().put("RingtoneVolume", ringtoneVolume);
    }

    public void setNotificationVolume(int notificationVolume)
    {
        getVolumeConfiguration().put("NotificationVolume", notificationVolume);
    }

    public void setAlarmVolume(int alarmVolume)
    {
        getVolumeConfiguration().put("AlarmVolume", alarmVolume);
    }

    public void setMediaVolume(int mediaVolume)
    {
        getVolumeConfiguration().put("MediaVolume", mediaVolume);
    }

    public void setAllowVolumeChange(boolean allowVolumeChange)
    {
        getVolumeConfiguration().put("AllowVolumeChange", allowVolumeChange);
    }

    public void setAllowRingtoneChange(boolean allowRingtoneChange)
    {
        getRingtoneConfiguration().put("AllowRingtoneChange", allowRingtoneChange);
    }

    /**
     * The ringtone configuration stores the URL that the file-access API builds, not the raw path.
     * The map passes that API the path, with IS_SERVER and IS_AUTHTOKEN both set to false.
     */
    public void setRingtoneAudioFileDownloadURL(String audioFilePath)
    {
        HashMap hashMap = new HashMap<>();
        hashMap.put("path", audioFilePath);
        hashMap.put("IS_SERVER", false);
        hashMap.put("IS_AUTHTOKEN", false);
        String apiUrl = ApiFactoryProvider.getFileAccessAPI().constructFileURL(hashMap);
        getRingtoneConfiguration().put("RingtoneAudioFileDownloadUrl", apiUrl);
    }

    public void setRingtoneAudioFileChecksum(String checksum)
    {
        getRingtoneConfiguration().put("RingtoneAudioFileCheckSum", checksum);
    }

    public void setRingtoneAudioFileName(String audioFileName)
    {
        getRingtoneConfiguration().put("RingtoneAudioFileName", audioFileName);
    }
}
