/* Stand-in for the host application's database field capability: the field's columns. */
package com.im.df.api.capabilities;

import java.util.List;

public interface DBFieldCapability {

    interface DBColumn {

        String getColumnName();

        /** The maximum length of a value, 0 when not limited. */
        int getLength();
    }

    List<DBColumn> getColumns();
}
