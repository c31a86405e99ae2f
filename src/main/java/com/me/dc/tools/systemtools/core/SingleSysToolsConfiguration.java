/*
 * Plain data holder for one tools configuration; the constructor allocates a one-slot SystemTools
 * array whose slot starts null.
 */
package com.me.dc.tools.systemtools.core;

public class SingleSysToolsConfiguration
{

    public SystemTools[] configArray;
    public Integer configID;
    public Integer configOrder;
    public String version;
    
    public SingleSysToolsConfiguration()
    {
        super();
        this.configArray = new SystemTools[1];
    }
    
}
