/*
 * Script settings are held as public fields with defaults, such as fileId -1 and platform 1; there
 * are no accessor methods.
 */
package com.me.dc.configuration.api.v1.model;

public class ScriptRepository {
    public Long fileId = -1L;
    public Long fileSize = 0L;
    public String argument = "";
    public String exitCodes = "";
    public Integer platform = 1;
    public String description = "";
    public Boolean shareScript = false;
}
