/* Stand-in for the host application's database constants: the column definition for a field type per database. */
package com.im.df.api.friend.db;

import com.im.commons.db.DBType;
import com.im.df.impl.memory.FieldKind;

public final class DBImplConstants {

    private DBImplConstants() {
    }

    /** The SQL column type for a field of the type holding values up to {@code length} characters, e.g. VARCHAR2(1000). */
    public static String determineBestColumnDefinition(DBType dbType, String fieldType, int length) {
        boolean oracle = dbType == DBType.ORACLE;
        boolean mysql = dbType == DBType.MYSQL;
        switch (FieldKind.forType(fieldType)) {
            case INTEGER:
                return oracle ? "NUMBER(10)" : mysql ? "INT" : "INTEGER";
            case FLOAT:
                return oracle ? "BINARY_DOUBLE" : "DOUBLE";
            case DATE:
                return oracle ? "DATE" : mysql ? "DATETIME" : "TIMESTAMP";
            case BOOLEAN:
                return oracle ? "NUMBER(1)" : mysql ? "TINYINT(1)" : "SMALLINT";
            case BINARY:
                return mysql ? "LONGBLOB" : "BLOB";
            case STRUCTURE:
                return oracle ? "CLOB" : mysql ? "LONGTEXT" : "CLOB";
            default:
                return (oracle ? "VARCHAR2(" : "VARCHAR(") + length + ")";
        }
    }
}
