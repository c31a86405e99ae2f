/*
 * Rewrites the byte counts in inventory report memory and disk columns as whole megabytes or
 * gigabytes. The default renderer runs first, and the value it rendered is then replaced. The
 * cell's display name decides whether the value is divided down to MB, to GB or left alone. Any
 * failure while converting replaces the value with "--".
 */
package com.adventnet.sym.webclient.reports;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InvReportsColumnTransformer extends DefaultTransformer {

    /**
     * The logger is named after this class, so its FINE and WARNING messages can be filtered by
     * class name.
     */
    static String className = InvReportsColumnTransformer.class.getName();
    static Logger out = Logger.getLogger(className);

    @Override
    public void renderHeader(TransformerContext tableContext) {
        super.renderHeader(tableContext);
    }

    @Override
    public void renderCell(TransformerContext tableContext) {
        out.log(Level.FINE, "Entered into AlertsViewTransformer.renderCell()");
        try {
            // The default rendering must run first, because it fills the rendered attributes whose
            // "VALUE" entry is read and overwritten below.
            super.renderCell(tableContext);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String displyColumn = tableContext.getDisplayName();
            String totalMem_str = null;
            long totalMemory_B = 0;
            long totalMemory_MB = 0;
            long totalMemory_GB = 0;
            // These columns are labelled in MB, but the rendered value is a byte count that is
            // divided by 1048576.
            if ("Physical Memory (MB)".equals(displyColumn)
                    || "Virtual Memory (MB)".equals(displyColumn)
                    || "Free Virtual Memory (MB)".equals(displyColumn)
                    || "Visible Memory (MB)".equals(displyColumn)
                    || "Free Visible Memory (MB)".equals(displyColumn)
                    || "Total Disk Size (MB)".equals(displyColumn)
                    || "Free Disk Space (MB)".equals(displyColumn)) {
                totalMem_str = (String) columnProperties.get("VALUE");
                // A null or non-numeric value throws NumberFormatException here, which the catch
                // below turns into "--".
                totalMemory_B = new Long(totalMem_str);                
                // Integer division truncates, so 8589934592 bytes gives 8192 and 1572864 bytes
                // gives 1.
                totalMemory_MB = (totalMemory_B / (1024 * 1024));
                columnProperties.put("VALUE", totalMemory_MB);
            }
            if ("Total Capacity (GB)".equals(displyColumn)
                    || "Free Space (GB)".equals(displyColumn)) {
                totalMem_str = (String) columnProperties.get("VALUE");
                totalMemory_B = new Long(totalMem_str);                
                // 1024*1024*1024 is 1073741824, which still fits in an int, so 5368709120 bytes
                // gives 5 and anything under 1 GB gives 0.
                totalMemory_GB = (totalMemory_B / (1024 * 1024 * 1024));
                columnProperties.put("VALUE", totalMemory_GB);
            }
        } catch (Exception ex) {
            out.log(Level.WARNING, "Exception occured while rendering memory size for inventory Reports ", ex);
            // The rendered attributes are fetched again because the ones from the try block are
            // out of scope here.
            HashMap columnProperties = tableContext.getRenderedAttributes();
            columnProperties.put("VALUE", "--");
        }
        out.log(Level.FINE, "Finished executing InvReportsColumnTransformer.renderCell()");
    }
}
