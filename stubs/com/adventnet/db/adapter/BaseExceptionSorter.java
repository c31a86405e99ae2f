// Stand-in for the maker's persistence framework (decides whether an SQL error spoils the connection); no registry serves it.
package com.adventnet.db.adapter;

import java.sql.SQLException;

public abstract class BaseExceptionSorter {
    /** True when the error means the connection it came from must be closed. */
    public abstract boolean isExceptionFatal(SQLException e);
}
