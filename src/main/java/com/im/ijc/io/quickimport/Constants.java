/*
 * Holds the string keys under which the quick import wizard stores and reads shared properties.
 * For example, the import-into-existing action puts the target entity under PROP_ENTITY and false
 * under PROP_IS_FOR_NEW_ENTITY before it shows the wizard.
 */
package com.im.ijc.io.quickimport;

/**
 * Constants for the quick import workflow.
 */
final class Constants {

    static final String PROP_STRUCTURE_FILE = "structureFile";
    static final String PROP_SELECTED_SCHEMA = "selectedSchema";
    static final String PROP_ENTITY = "entity";
    static final String PROP_PARSER = "parser";
    static final String PROP_ENTITY_NEW_TYPE = "entityNewType";
    static final String PROP_ENVIRONMENT_PROGRESS = "progressEnv";
    static final String PROP_SHOW_DATA = "showData";
    static final String PROP_RELOAD_DATA = "reloadData";
    static final String PROP_DB_FIELDS = "dbFields";
    static final String PROP_FILE_FIELDS = "fileFields";
    static final String PROP_NEW_FIELDS = "newFields";
    static final String PROP_NEW_ENTITY_CREATED = "newEntityCreated";
    static final String PROP_IS_FOR_NEW_ENTITY = "isForNewEntity";
    static final String PROP_NO_GOING_BACK = "noGoingBack";
    static final String PROP_MERGE_MODE = "mergeMode";
    static final String PROP_CAN_LOCK_SCHEMA = "canLockSchema";
    static final String PROP_CANCEL_LOCK = "cancelLock";

    /**
     * The private constructor keeps this holder of constants from being instantiated.
     */
    private Constants() {
    }
}
