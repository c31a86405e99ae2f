/*
 * Groups the four scripts of a package: pre-install, post-install, pre-uninstall and
 * post-uninstall. Each slot starts as a new ScriptObject, and its setter can replace it with any
 * object or with null. Instances can only be created from within this package.
 */
package com.adventnet.sym.server.swpackage;

/**
*  PackageScripts maintains all the involved scripts for a package
*/
public class PackageScripts{
    private ScriptObject preInstallScript = new ScriptObject();
    private ScriptObject postInstallScript = new ScriptObject();
    private ScriptObject preUninstallScript = new ScriptObject();
    private ScriptObject postUninstallScript = new ScriptObject();

    /**
     * Package-private, so code outside this package cannot create an instance directly.
     */
    PackageScripts(){

	}

    public ScriptObject getPostInstallScript(){
        return postInstallScript;
    }

    public void setPostInstallScript(ScriptObject postInstallScript){
        this.postInstallScript = postInstallScript;
    }

    public ScriptObject getPostUninstallScript(){
        return postUninstallScript;
    }

    public void setPostUninstallScript(ScriptObject postUninstallScript){
        this.postUninstallScript= postUninstallScript;
    }

    public ScriptObject getPreInstallScript(){
        return preInstallScript;
    }

    public void setPreInstallScript(ScriptObject preInstallScript){
        this.preInstallScript = preInstallScript;
    }

    public ScriptObject getPreUninstallScript(){
        return preUninstallScript;
    }

    public void setPreUninstallScript(ScriptObject preUninstallScript){
        this.preUninstallScript = preUninstallScript;
    }

    /**
     * Appends one labelled line per non-null script in install-then-uninstall order. A slot set to
     * null is skipped, and if all four are null the result is an empty string.
     */
    public String toString(){
        String description = "";

        description += (preInstallScript !=null ? "\n PRE_INSTALL    :: "+preInstallScript.toString() : "");
        description += (postInstallScript !=null ? "\n POST_INSTALL   :: "+postInstallScript.toString() : "");
        description += (preUninstallScript !=null ? "\n PRE_UNINSTALL  :: "+preUninstallScript.toString() : "");
        description += (postUninstallScript !=null ? "\n POST_UNINSTALL :: "+postUninstallScript.toString() : "");

        return description;
    }
}
