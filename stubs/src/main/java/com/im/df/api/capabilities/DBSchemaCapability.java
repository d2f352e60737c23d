/* Stand-in for the host application's database schema capability: the database type. */
package com.im.df.api.capabilities;

import com.im.commons.db.DBType;

public interface DBSchemaCapability {

    DBType getDatabaseType();
}
