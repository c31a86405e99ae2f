/*
 * Builds SharedPC settings by appending a caller-given policy name to ./Vendor/MSFT/SharedPC/,
 * whose trailing slash means the name needs none. Setters add it to the replace command typed int,
 * chr or bool; setDeletePayload adds it to the delete command by key alone.
 */
package com.me.mdm.server.windows.profile.payload;

public class WindowsSharedPCPayload extends WindowsPayload {

    String sharedPCBaseURI = "./Vendor/MSFT/SharedPC/";

    public void setSharePCCommandInt(String policy, Integer state) {
        // String.valueOf turns a null state into the text "null" instead of throwing, unlike the
        // Boolean setter's toString.
        this.getReplacePayloadCommand().addRequestItem(createCommandItemTagElement(sharedPCBaseURI + policy, String.valueOf(state), "int"));
    }

    public void setSharePCCommandChar(String policy, String state) {
        this.getReplacePayloadCommand().addRequestItem(createCommandItemTagElement(sharedPCBaseURI + policy, state, "chr"));
    }

    public void setSharePCCommandBoolean(String policy, Boolean state)
    {
        this.getReplacePayloadCommand().addRequestItem(createCommandItemTagElement(sharedPCBaseURI + policy, state.toString(), "bool"));
    }

    public void setDeletePayload(String policy)
    {
        this.getDeletePayloadCommand().addRequestItem(createTargetItemTagElement(sharedPCBaseURI + policy));
    }

}
