/*
 * Holds an XML node's tag name, optional index, parent path and file, and renders them as a slash
 * path and a three-line location message.
 */
package com.me.devicemanagement.framework.utility.xml;

import com.me.devicemanagement.framework.utility.file.Location;

public class XMLTag {

    private static final String SEPARATOR = "/";
    private static final String NEW_LINE = "\n";
    public String tagName;
    public int index = -1;
    public String parentPath;
    public Location file;

    public Validation validate() {
        return Validation.pass();
    }

    public String getPath() {
        // Example: parent "/root", tag "item", index 2 gives "/root/item[2]"; index -1 omits the
        // brackets.
        return (parentPath == null ? "" : parentPath) + SEPARATOR + (tagName == null ? "null" : tagName) + (index == -1 ? "" : "[" + index + "]");
    }

    public String getFileAndPath() {
        return "File   : " + file.getLocation() + NEW_LINE + "XPath : " + getPath() + NEW_LINE + "Class : " + getClass().getName();
    }
}
