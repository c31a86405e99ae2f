/**
 * The Windows assigned access (kiosk) configuration as its XML is written: elements in the assigned access
 * namespace, the later additions in the namespaces their types and members name.
 */
@XmlSchema(namespace = "http://schemas.microsoft.com/AssignedAccess/2017/config", elementFormDefault = XmlNsForm.QUALIFIED)
package com.me.mdm.core.lockdown.windows.data;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
