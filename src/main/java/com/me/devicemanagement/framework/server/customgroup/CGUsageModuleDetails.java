/*
 * Mutable bean describing one module's usage entry, with optional nested sub-modules, filter
 * parameters and filters to show. getMap converts it, recursing through the sub-modules, into a
 * plain map by way of a JSONObject, so nested entries come out as maps and lists. Several fields
 * are published under keys that differ from their names.
 */
package com.me.devicemanagement.framework.server.customgroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CGUsageModuleDetails{

    String uniqueName;
    String displayName;
    int count;
    String viewName;
    String commonInfo;
    boolean isSingleView;
    boolean isSingleModule;

    /**
     * Each entry is converted by its own getMap, so nesting can go to any depth.
     */
    List<CGUsageModuleDetails> subModules;

    Map<String,String> filterParams;

    List<String> filtersToShow;


    public String getUniqueName() {
        return this.uniqueName;
    }

    public void setUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getCount() {
        return this.count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getViewName() {
        return this.viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public String getCommonInfo() {
        return this.commonInfo;
    }

    public void setCommonInfo(String commonInfo) {
        this.commonInfo = commonInfo;
    }

    public List<CGUsageModuleDetails> getSubModules() {
        return this.subModules;
    }

    public void setSubModules(List<CGUsageModuleDetails> subModules) {
        this.subModules = subModules;
    }

    public Map<String, String> getFilterParams() {
        return this.filterParams;
    }

    public void setFilterParams(Map<String, String> filterParams) {
        this.filterParams = filterParams;
    }

    public List<String> getFiltersToShow() {
        return this.filtersToShow;
    }

    public void setFiltersToShow(List<String> filterList) {
        this.filtersToShow = filterList;
    }

    public boolean getIsSingleView() {
        return this.isSingleView;
    }

    public void setIsSignleView(boolean isSingleView) {
        this.isSingleView = isSingleView;
    }

    public boolean getIsSingleModule() {
        return this.isSingleModule;
    }

    public void setIsSignleModule(boolean isSingleModule) {
        this.isSingleModule = isSingleModule;
    }

    public Map<String, Object> getMap(){

        // org.json removes a key when put is given null, so unset string fields do not appear in
        // the result; count is always present since it is a primitive.
        JSONObject moduleDetails = new JSONObject();

        // uniqueName is published under the key "name".
        moduleDetails.put("name", uniqueName);
        moduleDetails.put("displayName", displayName);
        moduleDetails.put("count", count);
        moduleDetails.put("viewName", viewName);
        moduleDetails.put("commonInfo", commonInfo);
        if(subModules !=null) {
            List<Map<String, Object>> subModuleDetails = new ArrayList<>();
            for (CGUsageModuleDetails usageDetails : subModules) {
                subModuleDetails.add(usageDetails.getMap());
            }
            moduleDetails.put("subModules", subModuleDetails);
        }
        if(filterParams!=null){
            moduleDetails.put("filterParams", filterParams);
        }
        if(filtersToShow!=null){
            // filtersToShow is published under the key "applicableFilters".
            moduleDetails.put("applicableFilters", filtersToShow);
        }
        // Both flags appear only when true; a false flag is left out rather than written.
        if(isSingleView){
            moduleDetails.put("isSingleView", isSingleView);
        }
        if(isSingleModule){
            moduleDetails.put("isSingleModule", isSingleModule);
        }

        // toMap turns nested JSON values back into Java maps and lists, so the result holds no
        // JSONObject.
        return moduleDetails.toMap();
    }
}
