/* Stand-in for the host application's schema-qualified database name: a schema and a name. */
package com.im.commons.db.util;

public final class SchemaQualifiedName {

    private final String schema;
    private final String name;

    public SchemaQualifiedName(String schema, String name) {
        this.schema = schema;
        this.name = name;
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    /** The qualified name, "schema.name", or the name alone when there is no schema. */
    @Override
    public String toString() {
        return schema == null ? name : schema + "." + name;
    }
}
