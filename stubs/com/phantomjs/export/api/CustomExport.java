// Stand-in for a headless-browser chart export tool (a renderer, not rebuilt here): what to render and where to write it.
package com.phantomjs.export.api;

import java.util.ArrayList;
import java.util.List;

public class CustomExport {

    private String fileName;
    private int quality;
    private int viewPortWidth;
    private String selector;
    private String module;
    private String page;
    private final List<String> scripts = new ArrayList<>();
    private String function;
    private String waitFor;

    public void addFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void addQuality(int quality) {
        this.quality = quality;
    }

    public void addViewPortWidth(int viewPortWidth) {
        this.viewPortWidth = viewPortWidth;
    }

    public void addSelector(String selector) {
        this.selector = selector;
    }

    public void addModule(String module, String page) {
        this.module = module;
        this.page = page;
    }

    /** The script files to load and the script to run after them. */
    public void addJSExecution(String[] scriptFiles, String function) {
        scripts.addAll(java.util.Arrays.asList(scriptFiles));
        this.function = function;
    }

    /** The expression that is true once the page has drawn. */
    public void addWaitFor(String waitFor) {
        this.waitFor = waitFor;
    }

    public String getModule() {
        return module;
    }
}
