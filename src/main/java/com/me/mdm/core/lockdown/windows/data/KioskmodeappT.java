package com.me.mdm.core.lockdown.windows.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Each property maps to an attribute and is omitted when null. Nothing here requires exactly one
 * of AppUserModelId and ClassicAppPath to be set.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "kioskmodeapp_t")
public class KioskmodeappT 
{
	@XmlAttribute(name="AppUserModelId")
	protected String appUserModelId;
     
	/**
	 * ClassicAppPath and ClassicAppArguments use the 2021 namespace, while AppUserModelId has
	 * none. Changing a namespace changes the attribute name written.
	 */
	@XmlAttribute(name="ClassicAppPath", namespace = "http://schemas.microsoft.com/AssignedAccess/2021/config")
	protected String classicAppPath;
        
        /**
         * Arguments are written independently of the path, so they still appear if set without
         * one.
         */
        @XmlAttribute(name="ClassicAppArguments", namespace = "http://schemas.microsoft.com/AssignedAccess/2021/config")
	protected String classicAppArguments;
	/**
	 * Gets the value of the appUserModelId property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getAppUserModelId() {
		return appUserModelId;
	}

	/**
	 * Sets the value of the appUserModelId property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setAppUserModelId(String value) {
		this.appUserModelId = value;
	}

	/**
	 * Gets the value of the classicAppPath property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
        public String getClassicAppPath() {
		return classicAppPath;
	}

	/**
	 * Sets the value of the classicAppPath property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
        public void setClassicAppPath(String value) {
		this.classicAppPath = value;
	}
	
	/**
	 * Gets the value of the classicAppArguments property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
        public String getClassicAppArguments() {
		return classicAppArguments;
	}

	/**
	 * Sets the value of the classicAppArguments property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
        public void setClassicAppArguments(String value) {
		this.classicAppArguments = value;
	}
	
}
