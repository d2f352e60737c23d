/* Stand-in for the host application's database info: only the native column type the module passes on. */
package com.im.commons.db.ddl;

public final class DBDatabaseInfo {

    private DBDatabaseInfo() {
    }

    /** A column type as the database names it, e.g. VARCHAR(1000) or NUMBER(10,2). */
    public static final class NativeType {

        private final String name;
        private final int length;
        private final int scale;

        public NativeType(String name, int length, int scale) {
            this.name = name;
            this.length = length;
            this.scale = scale;
        }

        public String getName() {
            return name;
        }

        public int getLength() {
            return length;
        }

        public int getScale() {
            return scale;
        }
    }
}
