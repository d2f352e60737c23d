/*
 * Stand-in for the host application's schema cookie: the schema file (inside its folder in the
 * project folder) and the provider of its in-memory schema, which is always loaded. The schema
 * offers the cookie as a capability.
 */
package com.im.ijc.core.api.cookie;

import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;

import org.openide.loaders.DataObject;
import org.openide.nodes.Node;

public final class SchemaProviderCookie implements Node.Cookie {

    private final DataObject dataObject;
    private final SchemaProvider provider;

    /** Creates an empty local schema named {@code schemaName}, stored in {@code dataObject}. */
    public SchemaProviderCookie(DataObject dataObject, String schemaName) {
        this.dataObject = dataObject;
        this.provider = new SchemaProvider(new State(DFSchemas.createLocalSchema(schemaName, this)));
    }

    /** The schema lives in memory, so loading it is never needed. */
    public SchemaProvider getSchemaProvider(boolean load) {
        return provider;
    }

    public DataObject getDataObject() {
        return dataObject;
    }

    public static final class SchemaProvider {

        private final State state;

        private SchemaProvider(State state) {
            this.state = state;
        }

        public State getState() {
            return state;
        }
    }

    public static final class State {

        private final DFSchema schema;

        private State(DFSchema schema) {
            this.schema = schema;
        }

        public DFSchema getSchema() {
            return schema;
        }
    }
}
