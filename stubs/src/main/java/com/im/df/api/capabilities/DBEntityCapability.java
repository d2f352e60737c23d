/* Stand-in for the host application's database entity capability: the entity's table. */
package com.im.df.api.capabilities;

import com.im.commons.db.util.SchemaQualifiedName;

public interface DBEntityCapability {

    String getTableName();

    SchemaQualifiedName[] getTableInfos();
}
