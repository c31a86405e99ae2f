/*
 * Builds a Start layout as a single XML string. Each app, in list order, adds one tile element: a
 * modern app (MODERN_APP_TYPE) gives a Tile carrying its AppUserModelID. Any other type, null
 * included, gives a DesktopApplicationTile carrying its link path. The tiles sit in a fixed
 * template; an empty list yields a group with no tiles.
 */
package com.me.mdm.core.lockdown.windows;

import com.me.mdm.core.lockdown.data.LockdownApplication;

import java.util.List;

/**
 * The Start layout of a Windows multi-app kiosk (LayoutModificationTemplate XML): one tile group
 * holding a medium (2x2) tile per allowed app, three to a row, in the apps' order.
 */
public class StartLayoutHandler {

    /**
     * Three 2-wide tiles fill the 6-cell group width set in the template.
     */
    private static final int TILES_PER_ROW = 3;

    public String getDefaultLayout(List<LockdownApplication> applications) {
        StringBuilder tiles = new StringBuilder();
        int index = 0;
        for (LockdownApplication app : applications) {
            // Each tile is 2 cells tall and wide. Index 4 gives row (4/3)*2 = 2 and column (4%3)*2
            // = 2; index 3 starts a new row at row 2, column 0.
            int row = (index / TILES_PER_ROW) * 2;
            int column = (index % TILES_PER_ROW) * 2;
            // Integer.equals with the constant, so a null appType takes the desktop branch.
            if (LockdownApplication.MODERN_APP_TYPE.equals(app.appType)) {
                tiles.append("<start:Tile Size=\"2x2\" Column=\"").append(column).append("\" Row=\"").append(row)
                        .append("\" AppUserModelID=\"").append(escape(app.identifier)).append("\" />");
            } else {
                tiles.append("<start:DesktopApplicationTile Size=\"2x2\" Column=\"").append(column).append("\" Row=\"").append(row)
                        .append("\" DesktopApplicationLinkPath=\"").append(escape(app.identifier)).append("\" />");
            }
            index++;
        }
        return "<LayoutModificationTemplate xmlns:defaultlayout=\"http://schemas.microsoft.com/Start/2014/FullDefaultLayout\""
                + " xmlns:start=\"http://schemas.microsoft.com/Start/2014/StartLayout\" Version=\"1\""
                + " xmlns=\"http://schemas.microsoft.com/Start/2014/LayoutModification\">"
                + "<LayoutOptions StartTileGroupCellWidth=\"6\" />"
                + "<DefaultLayoutOverride><StartLayoutCollection><defaultlayout:StartLayout GroupCellWidth=\"6\">"
                + "<start:Group Name=\"Kiosk\">" + tiles + "</start:Group>"
                + "</defaultlayout:StartLayout></StartLayoutCollection></DefaultLayoutOverride>"
                + "</LayoutModificationTemplate>";
    }

    /**
     * A null identifier becomes an empty attribute. The ampersand is replaced first so that the
     * entities added by the later replacements are not escaped again; for example a"b becomes
     * a&quot;b.
     */
    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
