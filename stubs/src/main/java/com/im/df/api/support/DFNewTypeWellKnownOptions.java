/* Stand-in for the host application's well-known new type options: the kinds of options the module sets up. */
package com.im.df.api.support;

import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;

public final class DFNewTypeWellKnownOptions {

    private DFNewTypeWellKnownOptions() {
    }

    /** Options of a new field. */
    public interface FieldOptions {

        String getNewDFItemName();

        void setNewDFItemName(String name);

        void setNewDFItemNameSafe(String name);
    }

    /** Options of a new database field: its convertor and its columns. */
    public interface NewDBField extends FieldOptions {

        DFDataConvertor getConvertor();

        DBColumnInfo[] getColumns();

        String getErrorMessage();
    }

    /** Options of a new database entity: its name and table. */
    public interface NewDBEntity {

        String getNewDFItemName();

        void setNewDFItemName(String name);

        void setNewDFItemNameSafe(String name);

        SchemaQualifiedName getTableName();

        void setTableName(SchemaQualifiedName tableName);
    }

    /** Options of a new structure table: table type (0 molecules, 1 reactions, 2 any structures, 3 Markush, 4 queries). */
    public interface NewJChemBaseEntity extends NewDBEntity {

        int getJchemTableType();

        void setJchemTableType(int tableType);

        void setValidJchemTableTypes(int[] tableTypes);

        void setEmptyStructuresAllowed(boolean allowed);
    }

    /** Options of a new data tree. */
    public interface NewDataTree {

        void setNewDFItemName(String name);

        void setRootEntity(DFEntity root);
    }

    /** Options of a new relationship through a foreign key field. */
    public interface NewRelationshipSimple {

        void setNewDFItemNameSafe(String name);

        void setSrcField(DFField field);

        void setDstField(DFField field);

        void setRelType(DFRelationship.Type type);

        void setCreateConstraints(boolean create);

        ForeignKeyInfo getForeignKey();
    }

    /** Options of a new many-to-many relationship through a join table. */
    public interface NewRelationshipMN {

        void setNewDFItemName(String name);

        void setSrcField(DFField field);

        void setDstField(DFField field);

        void setRelType(DFRelationship.Type type);

        void setJoinTableName(SchemaQualifiedName joinTable);
    }

    /** A database column of a new field. */
    public static final class DBColumnInfo {

        private String columnName;
        private DBDatabaseInfo.NativeType nativeType;

        public DBColumnInfo(String columnName) {
            this.columnName = columnName;
        }

        public String getColumnName() {
            return columnName;
        }

        public void setColumnName(String columnName) {
            this.columnName = columnName;
        }

        public DBDatabaseInfo.NativeType createNativeTypeDefinition(int sqlType, String typeName, int length, int scale) {
            return new DBDatabaseInfo.NativeType(typeName, length, scale);
        }

        /** {@code null} unless set: the column then gets the field type's usual definition. */
        public DBDatabaseInfo.NativeType getNativeTypeDefinition() {
            return nativeType;
        }

        public void setNativeTypeDefinition(DBDatabaseInfo.NativeType nativeType) {
            this.nativeType = nativeType;
        }
    }

    /** The foreign key constraint of a new relationship. */
    public static final class ForeignKeyInfo {

        private SchemaQualifiedName name;
        private String onDeleteAction;
        private String onUpdateAction;

        public void setNameSafe(SchemaQualifiedName name) {
            this.name = name;
        }

        public void setOnDeleteAction(String action) {
            this.onDeleteAction = action;
        }

        public void setOnUpdateAction(String action) {
            this.onUpdateAction = action;
        }
    }
}
