/*
 * Holds fixed node paths into the Windows device management tree, each a relative URI beginning
 * with "./" under the DevDetail, DevInfo or Vendor/MSFT roots. The class has no state or methods,
 * only these string constants.
 */
package com.me.mdm.server.windows.asset;

public class WindowsDeviceInformationConstants {

  /**
   * Nodes directly under DevDetail carry the standard device details: device type, OEM, and
   * firmware, software and hardware versions.
   */
  public static final String DEV_TYP ="./DevDetail/DevTyp";
  public static final String OEM ="./DevDetail/OEM";
  public static final String FWV ="./DevDetail/FwV";
  public static final String SWV ="./DevDetail/SwV";
  public static final String HWV ="./DevDetail/HwV";
  public static final String LRG_OBJ ="./DevDetail/LrgObj";
  /**
   * The URI subtree gives the device's limits on URI depth, total length and segment length.
   */
  public static final String MAX_DEPTH ="./DevDetail/URI/MaxDepth";
  public static final String MAX_TOT_LEN ="./DevDetail/URI/MaxTotLen";
  public static final String MAX_SEG_LEN ="./DevDetail/URI/MaxSegLen";
  /**
   * Ext/Microsoft nodes are the Windows-specific extensions of DevDetail.
   */
  public static final String MOBILE_ID ="./DevDetail/Ext/Microsoft/MobileID";
  public static final String LOCAL_TIME ="./DevDetail/Ext/Microsoft/LocalTime";
  public static final String OS_PLATFORM ="./DevDetail/Ext/Microsoft/OSPlatform";
  public static final String PROCESSOR_TYPE ="./DevDetail/Ext/Microsoft/ProcessorType";
  public static final String RADIO_SWV ="./DevDetail/Ext/Microsoft/RadioSwV";
  public static final String RESOLUTION ="./DevDetail/Ext/Microsoft/Resolution";
  public static final String PROCESSOR_ARCHITECTURE ="./DevDetail/Ext/Microsoft/ProcessorArchitecture";
  /**
   * The device name is read from the DNS computer name node.
   */
  public static final String DEVICE_NAME ="./DevDetail/Ext/Microsoft/DNSComputerName"; // Device Name
  /**
   * These WLAN nodes sit under Ext, not Ext/Microsoft, and mix "WLAN" and "Wlan" in their names;
   * keep each string exactly as written, since the string is the node path itself.
   */
  public static final String WLAN_MAC_ADDRESS ="./DevDetail/Ext/WLANMACAddress";
  public static final String WLAN_IPV4_ADDRESS ="./DevDetail/Ext/WlanIPv4Address";
  public static final String WLAN_IPV6_ADDRESS ="./DevDetail/Ext/WlanIPv6Address";
  public static final String SERIAL_NUMBER ="./DevDetail/Ext/Microsoft/SMBIOSSerialNumber";
  /**
   * Vendor/MSFT paths reach other service providers: BitLocker encryption status and the
   * DeviceLock policy result.
   */
  public static final String ENCRYPTION_STATUS ="./Vendor/MSFT/BitLocker/Status/DeviceEncryptionStatus";
  public static final String DEVICE_PASSWORD_ENABLED ="./Vendor/MSFT/Policy/Result/DeviceLock/DevicePasswordEnabled";
  /**
   * Manufacturer and model come from DevInfo, not DevDetail.
   */
  public static final String MANUFACTURER ="./DevInfo/Man";
  public static final String MODEL ="./DevInfo/Mod";
  /**
   * WindowsSimInfo holds a field named after this same node.
   */
  public static final String EXT_COMERCIALIZATION_OPERATOR ="./DevDetail/Ext/Microsoft/CommercializationOperator";
  /**
   * The three battery values are read from the DeviceStatus provider.
   */
  public static final String BATTERY_STATUS = "./Vendor/MSFT/DeviceStatus/Battery/Status";
  public static final String ESTIMATED_CHARGE_REMAINING ="./Vendor/MSFT/DeviceStatus/Battery/EstimatedChargeRemaining";
  public static final String ESTIMATED_RUN_TIME = "./Vendor/MSFT/DeviceStatus/Battery/EstimatedRuntime";
  public static final String TOTAL_STORAGE = "./DevDetail/Ext/Microsoft/TotalStorage";
  public static final String TOTAL_RAM = "./DevDetail/Ext/Microsoft/TotalRAM";
  /**
   * The path fixes the provider segment, so it addresses only the node under that provider.
   */
  public static final String EXCHANGE_ID = "./Vendor/MSFT/DMClient/Provider/MEMDM/ExchangeID";
}
