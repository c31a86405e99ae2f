/*
 * Holds the settings of one software package: identity and metadata, install type, platform codes,
 * timeout and exit code, plus nested arguments, scripts, MSI properties and the pre/post install
 * and uninstall filter and configuration arrays. The constructor fills every nested object and
 * JSON array, so their getters return non-null until a setter replaces them. The ArrayList
 * configuration lists and the DataObject start null. Setters keep the reference they are given, so
 * the caller and this object share the same instance. toString assembles a multi-line text for
 * logging.
 */
package com.adventnet.sym.server.swpackage;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Package contains all details about software package
 *
 */

public class Package {
    /**
     * Starts empty rather than null, so the toString header never prints "null" for an unnamed
     * package.
     */
    private String name = "";
    // 1 = MSI, 2 = EXE, 3 = MAC
    private int type = 2;
    /**
     * Platform, language-scope and architecture are plain int codes defaulting to 1; their setters
     * store any value without checking it.
     */
    private int platform = 1;
    private int isForAllLang = 1;
    private int licenseType;
    private int architecture = 1;
    // in milliseconds
    private int timeout = 7200000;
    /**
     * Kept as a String and set to "0" in the constructor.
     */
    private String installExitcode;
    private String manufacturer = "";
    private String version = "";
    private String language = "";
    private String description = "";
    private long createdTime = 0;
    private long modifiedTime = 0;
    /**
     * Boxed and left null until setModifiedBy is called.
     */
    private Long modifiedByUserId;
    /**
     * Both IDs default to -1, but their setters take a Long that is unboxed into a primitive, so
     * passing null throws NullPointerException.
     */
    private long searchID = -1;
    private long patchId = -1;
    /**
     * The constructor sets softwareId to -1 and filesize to 0, so neither starts null.
     */
    private Long softwareId;
    private String softwareName;
    private Long filesize;

    private SoftwareArguments arguments;
    private PackageScripts    scripts;
    private MSIProperties     msiProperties;
    private JSONArray         preInstallFilters;
    private JSONArray         postInstallFilters;
    private JSONArray         preUnInstallFilters;
    private JSONArray         postUnInstallFilters;
    private boolean isForAllcustomer;                               //to identify the software for all customers
    /**
     * Public with no accessor; the constructor sets it to false by autoboxing.
     */
    public  Boolean isCloned;                                      //To determine whether the package is cloned
    // For Package Level Configuration
    private JSONArray preInstallConfigs;
    private JSONArray postInstallConfigs;
    private JSONArray preUnInstallConfigs;
    private JSONArray postUnInstallConfigs;
    /**
     * Raw lists kept apart from the JSONArray configs above, with no constructor value, so their
     * getters return null until set. toString never prints them.
     */
    private ArrayList preInstallConfigsList;
    private ArrayList postInstallConfigsList;
    private ArrayList preUnInstallConfigsList;
    private ArrayList postUnInstallConfigsList;

    /**
     * Null until setPackageObject is called.
     */
    private DataObject packageObject;

    /**
     * Default values for the nested objects, arrays and flags are set here. This lets toString and
     * the getters work on a freshly built package without null checks on these members.
     */
    public Package(){
        installExitcode = "0";
        softwareId = -1L;
        filesize = 0L;

        arguments = new SoftwareArguments();
        scripts = new PackageScripts();
        msiProperties = new MSIProperties();
        preInstallFilters = new JSONArray();
        postInstallFilters = new JSONArray();
        preUnInstallFilters = new JSONArray();
        postUnInstallFilters = new JSONArray();
        preInstallConfigs = new JSONArray();
        postInstallConfigs = new JSONArray();
        preUnInstallConfigs = new JSONArray();
        postUnInstallConfigs = new JSONArray();

        isForAllcustomer = false;
        isCloned = false;
    }

    public long getCreatedTime() {
        return createdTime;
    }
    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }

    public String getLanguage() {
        return language;
    }
    public void setLanguage(String language) {
        this.language = language;
    }

    public String getManufacturer() {
        return manufacturer;
    }
    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }
    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public Long getModifiedBy() {
        return modifiedByUserId;
    }
    public void setModifiedBy(Long modifiedByUserId) {
        this.modifiedByUserId = modifiedByUserId;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setPlatform(int platform){
        this.platform = platform;
    }

    public int getPlatform(){
        return platform;
    }

    public void setIsForAllLang(int isForAllLang){
        this.isForAllLang = isForAllLang;
    }

    public int getIsForAllLang(){
        return isForAllLang;
    }

    public void setArchitecture(int architecture){
        this.architecture = architecture;
    }

    public int getArchitecture(){
        return architecture;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * The Long argument is unboxed into the primitive field, so a null argument fails here.
     */
    public void setSearchID(Long searchID){
        this.searchID = searchID;
    }

    public long getSearchID(){
        return searchID;
    }
    
    /**
     * Same unboxing as setSearchID: a null argument throws NullPointerException.
     */
    public void setPatchID(Long patchId){
        this.patchId = patchId;
    }
    
    public long getPatchID(){
        return patchId;
    }

    public SoftwareArguments getArguments(){
        return arguments;
    }

    public void setArguments(SoftwareArguments args){
        arguments = args;
    }

    public MSIProperties getMsiProperties(){
        return msiProperties;
    }

    public void setMsiProperties(MSIProperties msiProperties){
        this.msiProperties = msiProperties;
    }

    public PackageScripts getScripts(){
        return scripts;
    }

    public void setScripts(PackageScripts scripts){
        this.scripts = scripts;
    }

    public JSONArray getPreInstallFilters(){
        return preInstallFilters;
    }
    public JSONArray getPostInstallFilters(){
        return postInstallFilters;
    }
    public JSONArray getPreUnInstallFilters(){
        return preUnInstallFilters;
    }
    public JSONArray getPostUnInstallFilters(){
        return postUnInstallFilters;
    }

    public void setPreInstallFilters(JSONArray filters){
        preInstallFilters = filters;
    }
    public void setPostInstallFilters(JSONArray filters){
        postInstallFilters = filters;
    }
    public void setPreUnInstallFilters(JSONArray filters){
        preUnInstallFilters = filters;
    }
    public void setPostUnInstallFilters(JSONArray filters){
        postUnInstallFilters = filters;
    }

    public JSONArray getPreInstallConfigs(){
        return preInstallConfigs;
    }
    public JSONArray getPostInstallConfigs(){
        return postInstallConfigs;
    }
    public JSONArray getPreUnInstallConfigs(){
        return preUnInstallConfigs;
    }
    public JSONArray getPostUnInstallConfigs(){
        return postUnInstallConfigs;
    }
    
    public ArrayList getPreInstallConfigsList(){
        return preInstallConfigsList;
    }
    public ArrayList getPostInstallConfigsList(){
        return postInstallConfigsList;
    }
    public ArrayList getPreUninstallConfigsList(){
        return preUnInstallConfigsList;
    }
    public ArrayList getPostUninstallConfigsList(){
        return postUnInstallConfigsList;
    }

    /**
     * Each configuration phase has two overloads, one for the JSONArray field and one for the
     * ArrayList field. Calling one with a bare null literal does not compile, because both
     * overloads match.
     */
    public void setPreInstallConfigs(JSONArray configs){
        preInstallConfigs = configs;
    }
    public void setPreInstallConfigs(ArrayList configs){
        preInstallConfigsList = configs;
    }
    public void setPostInstallConfigs(JSONArray configs){
        postInstallConfigs = configs;
    }
    public void setPostInstallConfigs(ArrayList configs){
        postInstallConfigsList = configs;
    }
    public void setPreUnInstallConfigs(JSONArray configs){
        preUnInstallConfigs = configs;
    }
    public void setPostUnInstallConfigs(JSONArray configs){
        postUnInstallConfigs = configs;
    }
    public void setPreUnInstallConfigs(ArrayList configs){
        preUnInstallConfigsList = configs;
    }
    public void setPostUnInstallConfigs(ArrayList configs){
        postUnInstallConfigsList = configs;
    }

    public int getTimeout(){
        return timeout;
    }

    public void setTimeout(int timeout){
        this.timeout = timeout;
    }

    public String getInstallExitcode(){
        return installExitcode;
    }

    public void setInstallExitcode(String exitcode){
        installExitcode = exitcode;
    }

    public void setLicenseType(int licenseType){
        this.licenseType = licenseType;
    }

    public int getLicenseType(){
        return licenseType;
    }

    public void setSoftwareId(Long softwareId){
        this.softwareId = softwareId;
    }

    public Long getSoftwareId(){
        return softwareId;
    }

    public void setSoftwareName( String softwareName){
        this.softwareName = softwareName;
    }

    public String getSoftwareName(){
        return softwareName;
    }
    
    /**
     * Returns the primitive flag boxed. The setter unboxes its Boolean argument, so passing null
     * throws NullPointerException.
     */
    public Boolean getIsAllCustomerPkg(){
        return this.isForAllcustomer;
    }
    
    public void setIsAllCustomerPkg( Boolean isAllCust){
        this.isForAllcustomer = isAllCust;
    }

    public Long getFilesize(){
        return filesize;
    }

    public void setFilesize(Long filesize){
        this.filesize = filesize;
    }

    public void setPackageObject(DataObject packageObject){
        this.packageObject = packageObject;
    }

    public DataObject getPackageObject(){
        return packageObject;
    }

    /**
     * Maps type 1 to MSI, type 3 to MAC and every other value, including the default 2, to EXE.
     * For example, name "Foo" with type 1 gives a header line "... Foo (MSI) ...". Each part is
     * appended only when its field is non-null. Scripts, filters and the ArrayList configs are not
     * included.
     */
    public String toString(){
        String desc = "" ;
        try{
            String packValue = "EXE";
            if(type == 1){
                packValue = "MSI";
            }
            else if(type == 3){
                packValue = "MAC";
            }

            desc = desc + "\n----------------------------------- "+name +" ("+packValue+") ----------------------------------------";
            desc = desc + (arguments != null ? arguments.toString() : "");
            // Each configuration array is turned into text through the SWPackageUtil singleton.
            // The constructor creates all four arrays, so these lines appear unless a setter
            // stored null.
            desc = desc + (preInstallConfigs != null ? "\n PRE_INSTALL CONFIGS    :: "+SWPackageUtil.getInstance().convertJSONArrayToString(preInstallConfigs) : "");
            desc = desc + (postInstallConfigs != null ? "\n POST_INSTALL CONFIGS   :: "+SWPackageUtil.getInstance().convertJSONArrayToString(postInstallConfigs) : "");
            desc = desc + (preUnInstallConfigs != null ? "\n PRE_UNINSTALL CONFIGS  :: "+SWPackageUtil.getInstance().convertJSONArrayToString(preUnInstallConfigs) : "");
            desc = desc + (postUnInstallConfigs != null ? "\n POST_UNINSTALL CONFIGS :: "+SWPackageUtil.getInstance().convertJSONArrayToString(postUnInstallConfigs) : "");
            // MSI properties are printed only for type 1, even when the object is present for
            // other types.
            desc = desc + (msiProperties!=null && type == 1 ? msiProperties.toString() : "");
        }
        catch(Exception e){
            // Any failure while building the text throws away whatever was assembled so far and
            // returns this fixed message instead.
            desc = "Exception occured while logging package info";
            e.printStackTrace();
        }
        return desc;
    }

}
