/* Stand-in for the host application's database types: the three the module names, each with its type string. */
package com.im.commons.db;

public enum DBType {

    DERBY("derby"),
    ORACLE("oracle"),
    MYSQL("mysql");

    private final String type;

    DBType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
