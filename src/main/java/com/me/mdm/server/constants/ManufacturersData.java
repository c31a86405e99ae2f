/*
 * Holds a fixed, ordered list of manufacturer names for restricting enrollment by manufacturer.
 */
package com.me.mdm.server.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Device manufacturers offered when enrollment is restricted by manufacturer, the most common
 * first.
 */
public class ManufacturersData {
    /**
     * The list is wrapped as unmodifiable, so add, remove or set on it throws
     * UnsupportedOperationException. As an instance field, it is built again for each new
     * ManufacturersData.
     */
    public final List<String> manufacturersList = Collections.unmodifiableList(Arrays.asList(
            "Samsung", "Google", "Motorola", "Xiaomi", "OnePlus", "Huawei", "Lenovo", "Zebra", "Honeywell", "Sony",
            "Nokia", "LG", "OPPO", "vivo", "realme", "ASUS", "HTC", "TCL", "Alcatel", "Panasonic", "Kyocera",
            "Sharp", "Fairphone", "Datalogic", "Unitech", "Point Mobile", "Cipherlab", "Bluebird", "Urovo", "Newland",
            "Spectralink", "Crosscall", "Blackview", "Ulefone", "Doogee", "Oukitel", "Cubot", "Teclast", "Amazon",
            "Acer", "Dell", "HP", "Microsoft", "Apple"));
}
