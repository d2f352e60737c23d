/*
 * Reads a line-based key=value template file into entity, field, relationship and data tree
 * definitions. It then creates or reuses the matching items in a schema and can delete all rows
 * from entities listed for dropping. parseDefinition must run first, because every other method
 * reads the maps it fills. createDFItems works in four phases that depend on each other: entities,
 * then fields, then relationships, then data trees. The definition objects keep references to the
 * items they created, so the importer can read them back through getCreatedEntities together with
 * the mappings and ignores.
 */
package com.im.ijc.io.rdfimport;

import com.chemaxon.dif.db.util.DBNameUtils;
import com.google.common.collect.Lists;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.DFFeedback.Type;
import com.im.commons.progress.DFLock;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.DBRelationshipMtoN;
import com.im.df.api.capabilities.DBSchemaCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeOptions;
import com.im.df.api.support.DFNewTypeWellKnownOptions.DBColumnInfo;
import com.im.df.api.support.DFNewTypeWellKnownOptions.NewDBEntity;
import com.im.df.api.support.DFNewTypeWellKnownOptions.NewDBField;
import com.im.df.api.support.DFNewTypeWellKnownOptions.NewDataTree;
import com.im.df.api.support.DFNewTypeWellKnownOptions.NewJChemBaseEntity;
import com.im.df.api.support.DFNewTypeWellKnownOptions.NewRelationshipMN;
import com.im.df.api.support.DFNewTypeWellKnownOptions.NewRelationshipSimple;
import com.im.df.api.support.SortDirective;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.util.ProgressPanelEnvironmentRO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openide.util.NbBundle;

/**
 * This class manages the mapping template for imported RDF files.
 *
 */
public class DBItemsTemplate {
    private static final Logger LOG = Logger.getLogger(DBItemsTemplate.class.getName());

    /**
     * Matches a whole column definition: a type name, then an optional parenthesised length with
     * an optional scale after a dot or comma. Group 1 is the type, group 3 the length and group 5
     * the scale. For example "NUMBER(10,2)" gives NUMBER, 10 and 2, while "VARCHAR(50)" leaves
     * group 5 null.
     */
    private static Pattern COLUMN_DEFINITION_PATTERN = Pattern.compile("([A-Za-z0-9]+)(\\(([0-9]+)([\\.,]([0-9]+))?\\))?");

    /**
     * Splits "db#arg" values: group 1 is the word characters before the first '#', and group 2 is
     * everything after it, including any further '#'. For example "db1#CASCADE" gives db1 and
     * CASCADE.
     */
    private static Pattern DB_SPECIFIC_VALUE = Pattern.compile("(\\w+)#(.*)");

    /**
     * Possible values of the file#type line; the parser stores whatever value it finds without
     * comparing it to these.
     */
    public static final String FILE_TYPE_RDF = "RDF";

    public static final String FILE_TYPE_SDF = "SDF";

    /**
     * Read in full on each parseDefinition call; the constructor does not touch it.
     */
    private File templateDefinition;

    /**
     * Keyed by the entity key used in template lines, not by entity name. Insertion order follows
     * first mention in the file, and that order fixes the creation order of entities, fields and
     * relationships.
     */
    private Map<String, EntityDef> entityDefinitions = new LinkedHashMap<>();

    /**
     * Maps a type name written in the template to the type passed to findAppropriateNewType;
     * lookups fall back to the raw name when no alias exists.
     */
    private Map<String, String> aliases = new HashMap<>();

    /**
     * Entity keys from drop#entity#code lines, in file order; duplicates are kept and processed
     * again.
     */
    private List<String> dropEntities = new ArrayList<>();

    /**
     * Keyed by root entity key, so a second dataTree#key#name line replaces the earlier definition
     * together with its edges. HashMap iteration gives no fixed tree creation order.
     */
    private Map<String, DataTreeDef> dataTreeDefinitions = new HashMap<>();

    /**
     * Key is everything after "map#", so it can itself contain '#'.
     */
    private Map<String, String> mappings = new HashMap<>();

    private Set<String> ignores = new HashSet<>();

    /**
     * Null until a file#type line is parsed; a later such line overwrites an earlier one.
     */
    private String fileType;

    /**
     * Only stores the file; nothing is read until parseDefinition.
     */
    public DBItemsTemplate(File templateDefinition) {
        this.templateDefinition = templateDefinition;
    }

    /**
     * Returns the internal map itself, so changes made by callers alter this template's state.
     */
    public Map<String, String> getMappings() {
        return mappings;
    }

    public Set<String> getIgnores() {
        return ignores;
    }

    /**
     * Parses the template definition.
     *
     * @param env the environment
     *
     * @return {@code true} if the parsing was successful.
     */
    public boolean parseDefinition(DFEnvironmentRO env) {
        DFFeedback feedback = env.getFeedback();
        feedback.addMessage(DFFeedback.Type.INFO, NbBundle.getMessage(DBItemsTemplate.class, "MSG_ParsingTemplate"), null);

        // FileReader uses the platform default charset. An IOException aborts parsing and returns
        // false, but anything already stored in the maps stays.
        try (BufferedReader reader = new BufferedReader(new FileReader(templateDefinition))) {
            String line;
            int warnings = 0;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Lines are trimmed first, so an indented '#' line also counts as a comment.
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }

                // Stays null when a branch rejects a line without a specific reason; the generic
                // reason is then used at the warning step below.
                String err = null;

                // A value containing '=' yields more than two parts, and a line like "key=" yields
                // one part because trailing empty strings are dropped. Both cases fall through to
                // the skipped-line warning.
                String[] parts = line.split("=");
                if (parts.length == 2) {
                    String key = parts[0].trim();
                    String value = parts[1].trim();

                    // Checked on the whole key before it is split on '#'.
                    if ("file#type".equals(key)) {
                        fileType = value;
                        continue;
                    } else {

                        // A key with no '#' gives a single token and is reported as skipped.
                        String[] keys = key.split("#");
                        if (keys.length > 1) {

                            if (keys[0].equals("alias")) {
                                if (keys.length == 2) {
                                    aliases.put(keys[1], value);
                                    continue;
                                } else {
                                    err = NbBundle.getMessage(DBItemsTemplate.class, "MSG_WrongNumberOfTokens");
                                }

                            } else if (keys[0].equals("map")) {
                                // Uses substring rather than keys[1], so "map#a#b=c" maps "a#b" to
                                // "c".
                                String from = key.substring("map#".length());
                                mappings.put(from, value);
                                continue;

                            } else if (keys[0].equals("ignore")) {
                                String path = key.substring("ignore#".length());
                                // Boolean.parseBoolean gives true only for "true" in any case.
                                // Other values are not added, yet the line still counts as handled
                                // rather than as a warning.
                                if (Boolean.parseBoolean(value)) {
                                    ignores.add(path);
                                }
                                LOG.log(Level.FINE, "IGNORING: {0}", path);
                                continue;
                            } else if (keys[0].equals("drop")) {
                                // Only the exact form drop#entity#code=key is accepted. Other drop
                                // keys fall through with no reason and are warned about as
                                // unspecified.
                                if (keys.length == 3 && keys[2].equals("code") && keys[1].equals("entity")) {
                                    dropEntities.add(value);
                                    continue;
                                }

                            } else if (keys[0].equals("entity")) {
                                if (keys.length == 3) {
                                    // The entity definition is created before the property is
                                    // checked, so even a rejected property name registers the
                                    // entity key.
                                    EntityDef td = findEntityDef(keys[1]);
                                    String prop = keys[2];
                                    try {
                                        // The property name must match a declared field of
                                        // EntityDef. For example entity#comp#table=COMPOUNDS sets
                                        // table on the definition stored under "comp".
                                        Field f = EntityDef.class.getDeclaredField(prop);
                                        f.set(td, value);
                                        continue;
                                    } catch (NoSuchFieldException nsfe) {
                                        err = NbBundle.getMessage(DBItemsTemplate.class, "MSG_NoSuchTableProp", prop);
                                    } catch (IllegalAccessException iae) {
                                        err = NbBundle.getMessage(DBItemsTemplate.class, "MSG_IllegalAccess", iae.getMessage());
                                    }
                                } else {
                                    err = NbBundle.getMessage(DBItemsTemplate.class, "MSG_WrongNumberOfTokens");
                                }

                            } else if (keys[0].equals("field")) {
                                if (keys.length == 4) {
                                    FieldDef fd = findFieldDef(keys[1], keys[2]);
                                    String prop = keys[3];
                                    // substitute lines append, so repeated lines accumulate in
                                    // file order, while other properties overwrite.
                                    if ("substitute".equals(prop)) {
                                        fd.substitutions.add(value);
                                        continue;
                                    } else {
                                        try {
                                            Field f = FieldDef.class.getDeclaredField(prop);
                                            // Map-typed properties such as definition go through
                                            // updateMapValue. For example
                                            // "field#t#f#definition=db1#NUMBER(10)" stores
                                            // NUMBER(10) for db1, and a value without a prefix
                                            // becomes the default.
                                            Object o = f.get(fd);
                                            if (o instanceof Map) {
                                                updateMapValue((Map) o, value);
                                            } else {
                                                f.set(fd, value);
                                            }
                                            continue;
                                        } catch (NoSuchFieldException nsfe) {
                                            err = NbBundle.getMessage(DBItemsTemplate.class, "MSG_NoSuchFieldProp", prop);
                                        } catch (IllegalAccessException iae) {
                                            err = NbBundle.getMessage(DBItemsTemplate.class, "MSG_IllegalAccess", iae.getMessage());
                                        }
                                    }

                                } else if (keys.length == 5) {
                                    // out-of-date syntax, still accepted with a warning
                                    if ("definition".equals(keys[3])) {
                                        env.getFeedback().addMessage(DFFeedback.Type.WARNING, NbBundle.getMessage(DBItemsTemplate.class, "MSG_OutOfDateSyntax"), null);
                                        FieldDef fd = findFieldDef(keys[1], keys[2]);
                                        String db = keys[4];
                                        fd.definition.put(db, value);
                                        continue;
                                    }
                                } else {
                                    err = NbBundle.getMessage(DBItemsTemplate.class, "MSG_WrongNumberOfTokens");
                                }

                            } else if (keys[0].equals("relationship")) {
                                if (keys.length == 4) {
                                    RelationshipDef rd = findRelationshipDef(keys[1], keys[2]);
                                    String prop = keys[3];
                                    // Both keys are recorded so createRelationship can look up the
                                    // two entity definitions. The definition is stored under
                                    // key1's entity and keyed by key2, so there is one definition
                                    // per ordered pair.
                                    rd.key1 = keys[1];
                                    rd.key2 = keys[2];
                                    try {
                                        Field f = RelationshipDef.class.getDeclaredField(prop);
                                        Object o = f.get(rd);
                                        if (o instanceof Map) {
                                            updateMapValue((Map) o, value);
                                        } else {
                                            f.set(rd, value);
                                        }
                                        continue;
                                    } catch (NoSuchFieldException nsfe) {
                                        err = NbBundle.getMessage(DBItemsTemplate.class, "MSG_NoSuchFieldProp", prop);
                                    } catch (IllegalAccessException iae) {
                                        err = NbBundle.getMessage(DBItemsTemplate.class, "MSG_IllegalAccess", iae.getMessage());
                                    } catch (RuntimeException re) {
                                        err = NbBundle.getMessage(DBItemsTemplate.class, "MSG_RuntimeExc", re.getMessage());
                                    }
                                } else {
                                    err = NbBundle.getMessage(DBItemsTemplate.class, "MSG_WrongNumberOfTokens");
                                }
                            } else if (keys[0].equals("dataTree")) {
                                if (keys.length == 3) {
                                    if ("name".equals(keys[2])) {
                                        // A fresh definition is made even if one exists for this
                                        // root, so the name line must come before that tree's edge
                                        // lines.
                                        DataTreeDef dtDef = new DataTreeDef();
                                        dtDef.root = keys[1];
                                        dtDef.name = value;
                                        dataTreeDefinitions.put(keys[1], dtDef);
                                        continue;
                                    } else if ("edge".equals(keys[2])) {
                                        // The value is "holder#referred", two entity keys. The
                                        // relationship is looked up in holder's relationships
                                        // under referred, so it must be declared on earlier lines.
                                        // A value without '#' leaves referred empty, and the
                                        // lookup fails.
                                        String[] tables = value.split("#");
                                        String holder = tables[0].trim();
                                        String referred = (tables.length > 1) ? tables[1].trim() : "";

                                        EntityDef hedef = entityDefinitions.get(holder);
                                        if (hedef != null) {
                                            RelationshipDef rel = hedef.relationships.get(referred);
                                            if (rel != null) {
                                                DataTreeDef dtDef = dataTreeDefinitions.get(keys[1]);
                                                if (dtDef != null) {
                                                    dtDef.relationships.add(rel);
                                                    continue;
                                                } else {
                                                    err = NbBundle.getMessage(DBItemsTemplate.class, "MSG_UnableToFindDT", keys[1]);
                                                }
                                            } else {
                                                err = NbBundle.getMessage(DBItemsTemplate.class, "MSG_UnexpectedTokenRelationshipInDT", referred);
                                            }
                                        } else {
                                            err = NbBundle.getMessage(DBItemsTemplate.class, "MSG_UnexpectedTokenRelationshipInDT", holder);
                                        }
                                    } else {
                                        err = NbBundle.getMessage(DBItemsTemplate.class, "MSG_UnexpectedTokenInDTCreation", keys[2]);
                                    }
                                } else {
                                    err = NbBundle.getMessage(DBItemsTemplate.class, "MSG_WrongNumberOfTokens");
                                }
                            }

                        }

                    }
                }

                // Reached only when no branch hit continue; each such line adds one warning.
                warnings++;
                if (err == null) {
                    err = NbBundle.getMessage(DBItemsTemplate.class, "MSG_UnspecifiedReason");
                }
                feedback.addMessage(DFFeedback.Type.WARNING, NbBundle.getMessage(DBItemsTemplate.class, "MSG_SkippingLine", err, line), null);
            }

            if (warnings > 0) {
                feedback.addMessage(DFFeedback.Type.INFO, NbBundle.getMessage(DBItemsTemplate.class, "MSG_ParsingComplete_Warnings", warnings), null);
            } else {
                feedback.addMessage(DFFeedback.Type.INFO, NbBundle.getMessage(DBItemsTemplate.class, "MSG_ParsingComplete"), null);
            }
            // Returns true even when lines were skipped; only a read failure returns false.
            return true;
        } catch (IOException ioe) {
            feedback.addMessage(DFFeedback.Type.ERROR, NbBundle.getMessage(DBItemsTemplate.class, "MSG_ParsingFailed"), ioe);
        }

        return false;
    }

    /**
     * Stores the argument under the database prefix when the value has one, and otherwise under
     * the null key as the default for all databases. A later line for the same key overwrites the
     * earlier one.
     */
    private void updateMapValue(Map map, String value) {
        Matcher m = DB_SPECIFIC_VALUE.matcher(value);
        if (m.matches()) {
            if (m.groupCount() != 2) {
                throw new IllegalArgumentException("Invalid syntax for DB specific term: " + value);
            }
            String db = m.group(1);
            String arg = m.group(2);
            map.put(db, arg);
        } else {
            map.put(null, value);
        }
    }

    /**
     * Prefers the entry for dbType and falls back to the null-key default. For example, with
     * {db1=A, null=B} it returns A for db1, B for anything else, and null when neither exists.
     */
    private String getMapValue(Map map, String dbType) {
        String val = (String) map.get(dbType);
        if (val == null) {
            val = (String) map.get(null);
        }
        return val;
    }

    /**
     * Returns created entities so that data can be imported.
     *
     * @return a map containing created entities.
     */
    public Map<String, EntityDef> getCreatedEntities() {
        // Returns the live map; after createDFItems each definition also holds its created entity,
        // fields and relationships.
        return entityDefinitions;
    }

    public String getFileType() {
        return fileType;
    }

    /**
     * Deletes data from entities so that the imported data is correct.
     *
     * @param schema the schema
     * @param env the environment
     */
    public void truncateEntities(DFSchema schema, ProgressPanelEnvironmentRO env) {
        // For each drop code, finds the parsed entity definition and then the schema entity whose
        // name and table both match it ignoring case; all of that entity's rows are deleted. Codes
        // with no entity definition are skipped without any message.
        Iterator<String> codes = dropEntities.iterator();

        env.getFeedback().addMessage(DFFeedback.Type.INFO, NbBundle.getMessage(DBItemsTemplate.class, "MSG_DeleteOldData"), null);

        while (codes.hasNext()) {
            String code = codes.next();
            LOG.log(Level.FINE, "Looking for code {0}", code);
            EntityDef ed = entityDefinitions.get(code);
            boolean deleted = false;
            if (ed != null) {
                LOG.log(Level.FINE, "Looking to truncate {0}[{1}]", new Object[]{ed.name, ed.table});
                Iterator<DFEntity> entities = schema.getEntities().getItems().iterator();
                while (entities.hasNext()) {
                    DFEntity ety = entities.next();
                    LOG.log(Level.FINE, "   checking {0}", ety.getName());
                    if (ety.getName().equalsIgnoreCase(ed.name)) {
                        DBEntityCapability cap = DIFUtilities.findCapability(ety, DBEntityCapability.class);
                        if (cap != null) {
                            if (cap.getTableName().equalsIgnoreCase(ed.table)) {
                                DFEntityDataProvider entDataProvider = DFEntityDataProviders.find(ety);
                                // All ids are queried with no filter or sort, then deleted in a
                                // single call while holding the entity's lock.
                                List<? extends Comparable<?>> allIds = entDataProvider.queryForIds(DFTermExpression.ALL_DATA, SortDirective.EMPTY, env);
                                DFLock lock = null;
                                try {
                                    lock = entDataProvider.getLockable().obtainLock("RDF Import");
                                    DFEnvironmentRW envRW = env.createRW(lock);
                                    entDataProvider.deleteIds(allIds, envRW);
                                } finally {
                                    if (lock != null) {
                                        lock.release();
                                    }
                                }
                                env.getFeedback().addMessage(DFFeedback.Type.INFO, NbBundle.getMessage(DBItemsTemplate.class, "MSG_EntityTruncated", ed.name), null);
                                deleted = true;
                                // Only the first entity matching both name and table is emptied.
                                break;
                            }
                        }
                    }
                }
                if (!deleted) {
                    env.getFeedback().addMessage(DFFeedback.Type.WARNING, NbBundle.getMessage(DBItemsTemplate.class, "MSG_EntityNotTruncated", ed.name), null);
                }
            }
        }
    }

    /**
     * Creates Datafusion items so that the data can be imported.
     *
     * @param schema the schema to create items in
     * @param env the environment
     *
     * @return {@code true} if item creation was successful.
     */
    public boolean createDFItems(DFSchema schema, ProgressPanelEnvironmentRO env) {
        // One schema lock covers every phase and is released in finally, including on early return
        // or exception. Items created before a failure are left in place.
        DFLock lock = null;
        try {
            lock = DIFUtilities.getLockable(schema).obtainLock("RDF Import");
            DFEnvironmentRW envRW = env.createRW(lock);
            DBSchemaCapability cap = DIFUtilities.findCapability(schema, DBSchemaCapability.class);
            // dbType picks the per-database column definitions and foreign key actions out of the
            // definition maps.
            String dbType = cap.getDatabaseType().getType();

            DFFeedback feedback = env.getFeedback();
            feedback.addMessage(Type.INFO, NbBundle.getMessage(DBItemsTemplate.class, "MSG_CreatingEntities"), null);

            for (EntityDef ed : entityDefinitions.values()) {
                createEntity(ed, schema, envRW);
                // createEntity leaves entity null only when no matching new type exists; that
                // stops the whole run before any field is made.
                if (ed.entity == null) {
                    return false;
                }
            }

            feedback.addMessage(Type.INFO, NbBundle.getMessage(DBItemsTemplate.class, "MSG_EntityCreationComplete"), null);

            // Fields need each definition's entity from the first phase. createField returns null
            // only when the field type cannot be found.
            for (EntityDef ed : entityDefinitions.values()) {
                if (ed.fields.size() > 0) {
                    feedback.addMessage(Type.INFO, NbBundle.getMessage(DBItemsTemplate.class, "MSG_CreatingFields", ed.name, ed.table), null);
                    for (FieldDef fd : ed.fields.values()) {
                        if (createField(dbType, ed.entity, fd, envRW) == null) {
                            return false;
                        }
                    }
                }
            }

            feedback.addMessage(Type.INFO, NbBundle.getMessage(DBItemsTemplate.class, "MSG_FieldCreationComplete"), null);

            // Relationships run after all fields exist because match lookups read FieldDef.field,
            // and exceptions thrown here propagate out of this method.
            for (EntityDef ed : entityDefinitions.values()) {
                if (ed.relationships.size() > 0) {
                    feedback.addMessage(Type.INFO, NbBundle.getMessage(DBItemsTemplate.class, "MSG_CreatingRelationship", ed.name, ed.table), null);
                    for (RelationshipDef rd : ed.relationships.values()) {
                        createRelationship(schema, dbType, rd, envRW);
                    }
                }
            }

            feedback.addMessage(Type.INFO, NbBundle.getMessage(DBItemsTemplate.class, "MSG_RelationshipCreationComplete"), null);
            feedback.addMessage(Type.INFO, NbBundle.getMessage(DBItemsTemplate.class, "MSG_CreatingDataTrees"), null);

            for (DataTreeDef dtd : dataTreeDefinitions.values()) {
                // The root key must name a parsed entity definition, whose entity was set in the
                // first phase.
                DFEntity dtRoot = entityDefinitions.get(dtd.root).entity;
                String dtName = dtd.name;

                feedback.addMessage(Type.INFO, NbBundle.getMessage(DBItemsTemplate.class, "MSG_CreatingDataTree", dtName), null);

                DFDataTree dataTree = createDataTree(schema, dtName, dtRoot, envRW);
                // Each tree starts with an empty handled set, so one relationship can appear in
                // several trees.
                addDataTreeEdges(dataTree.getRootVertex(), dtd.relationships, new HashSet<>(), envRW);
            }
            feedback.addMessage(Type.INFO, NbBundle.getMessage(DBItemsTemplate.class, "MSG_DataTreesCreationComplete"), null);
        } finally {
            if (lock != null) {
                lock.release();
            }
        }

        return true;
    }

    /**
     * Builds the tree depth first. For each unhandled relationship, it checks whether the reverse
     * direction, and failing that the forward one, starts at this vertex's entity. If so, and the
     * direction does not lead back to the parent vertex's entity, it reuses or adds the edge,
     * marks the relationship handled and recurses into the edge's destination. For rels A-B and
     * B-C with root A, it adds A→B, then from B adds B→C. Relationships not reachable from the
     * root are never added.
     */
    private void addDataTreeEdges(DFDataTree.Vertex vertex, List<RelationshipDef> rels, Set<RelationshipDef> handled, DFEnvironmentRW env) {
        Iterator<RelationshipDef> it = rels.iterator();
        while (it.hasNext()) {
            RelationshipDef rdef = it.next();
            if (!handled.contains(rdef)) {
                DFRelationship rel = rdef.relationship;
                DFDataTree.Edge edge;
                DFDataTree.Edge incomingEdge = vertex.getIncomingEdge();
                if (rel.getReverse().getSrcField().getEntity() == vertex.getEntity()) {
                    // Comparing with the incoming edge's origin stops the walk from going back
                    // along the edge that led to this vertex.
                    if (incomingEdge == null || incomingEdge.getOrigin().getEntity() != rel.getReverse().getDestField().getEntity()) {
                        edge = findEdge(vertex, rel.getReverse());
                        if (edge == null) {
                            edge = vertex.addEdge(rel.getReverse(), env);
                            env.getFeedback().addMessage(Type.INFO, NbBundle.getMessage(DBItemsTemplate.class, "MSG_AddingReferseEdge", rdef.name), null);
                        }
                        handled.add(rdef);
                        addDataTreeEdges(edge.getDestination(), rels, handled, env);
                    }
                } else if (rel.getForward().getSrcField().getEntity() == vertex.getEntity()) {
                    if (incomingEdge == null || incomingEdge.getOrigin().getEntity() != rel.getForward().getDestField().getEntity()) {
                        edge = findEdge(vertex, rel.getForward());
                        if (edge == null) {
                            edge = vertex.addEdge(rel.getForward(), env);
                            env.getFeedback().addMessage(Type.INFO, NbBundle.getMessage(DBItemsTemplate.class, "MSG_AddingForwardEdge", rdef.name), null);
                        }
                        handled.add(rdef);
                        addDataTreeEdges(edge.getDestination(), rels, handled, env);
                    }
                }
            }
        }
    }

    /**
     * Looks at the incoming edge and all outgoing edges, and matches on relationship type plus
     * source and destination field. This lets an existing tree be reused without adding duplicate
     * edges.
     */
    private static DFDataTree.Edge findEdge(DFDataTree.Vertex vertex, DFRelationship.Direction dir) {
        List<DFDataTree.Edge> allEdges = Lists.newArrayList();
        DFDataTree.Edge incomingEdge = vertex.getIncomingEdge();
        if (incomingEdge != null) {
            allEdges.add(incomingEdge);
        }
        allEdges.addAll(vertex.getEdges());
        for (DFDataTree.Edge edge : allEdges) {
            DFRelationship.Direction edgeDir = edge.getRelationshipDir();
            if (edgeDir.getType() == dir.getType()) {
                if (edgeDir.getSrcField().equals(dir.getSrcField()) && edgeDir.getDestField().equals(dir.getDestField())) {
                    return edge;
                }
            }
        }

        return null;
    }

    /**
     * Resolves the type through aliases and finds a new type for it. An entity that already has
     * this name is reused as is, so contents and table settings are not applied to it. A missing
     * type reports an error and leaves ed.entity unset.
     */
    private void createEntity(EntityDef ed, DFSchema schema, DFEnvironmentRW env) {
        String type = aliases.get(ed.type);
        if (type == null) {
            type = ed.type;
        }
        List<DFNewType<DFEntity>> nts = schema.getEntities().getNewTypes();
        DFNewType<DFEntity> nt = DIFUtilities.findAppropriateNewType(nts, false, type);
        if (nt == null) {
            env.getFeedback().addMessage(Type.ERROR, NbBundle.getMessage(DBItemsTemplate.class, "MSG_TypeNotFound", type, schema.getName()), null);
            return;
        }

        DFEntity ety = schema.getEntities().findItemByName(ed.name);
        if (ety == null) {
            // Assumes the options of an entity new type are database entity options; any other
            // kind would fail this cast.
            NewDBEntity opts = (NewDBEntity) nt.getOptions();

            if (opts instanceof NewJChemBaseEntity) {
                NewJChemBaseEntity jOpts = (NewJChemBaseEntity) opts;
                // Empty structures are allowed for every structure entity created here. Contents
                // picks the table type by name, and an unknown value only gives a warning and
                // keeps the default.
                jOpts.setEmptyStructuresAllowed(true);
                if (ed.contents != null) {
                    if (ed.contents.equalsIgnoreCase("MOLECULES")) {
                        jOpts.setJchemTableType(0);
                    } else if (ed.contents.equalsIgnoreCase("REACTIONS")) {
                        jOpts.setJchemTableType(1);
                    } else if (ed.contents.equalsIgnoreCase("ANY_STRUCTURES")) {
                        jOpts.setJchemTableType(2);
                    } else {
                        env.getFeedback().addMessage(Type.WARNING, NbBundle.getMessage(DBItemsTemplate.class, "MSG_InvalidEntityContents", ed.contents), null);
                    }
                }
            }

            opts.setNewDFItemName(ed.name);
            // The table goes into the schema's default schema name.
            opts.setTableName(new SchemaQualifiedName(DIFUtilities.getDefaultSchemaName(schema), ed.table));
            // create returns a collection; the first item is taken as the new entity.
            ety = nt.create(env).iterator().next();

            env.getFeedback().addMessage(Type.INFO, NbBundle.getMessage(DBItemsTemplate.class, "MSG_EntityCreated", ed.name, ed.table), null);
        }
        ed.entity = ety;
    }

    /**
     * Reuses a field that already has this name. Otherwise it creates one with the alias-resolved
     * type and sets the column name and, when given, the native type on the first column only.
     * Returns null only when the field type is not found, and it records the result in fd.field
     * either way.
     */
    private DFField createField(String dbType, DFEntity ety, FieldDef fd, DFEnvironmentRW env) {
        DFField fld = ety.getFields().findItemByName(fd.name);
        if (fld == null) {
            String type = aliases.get(fd.type);
            if (type == null) {
                type = fd.type;
            }

            String colDef = getMapValue(fd.definition, dbType);

            DFNewType<DFField> newType = DIFUtilities.findAppropriateNewType(ety.getFields().getNewTypes(), false, type);
            if (newType == null) {
                env.getFeedback().addMessage(Type.ERROR, NbBundle.getMessage(DBItemsTemplate.class, "MSG_FieldTypeNotFound", type, ety.getName()), null);
                return null;
            }
            NewDBField opts = (NewDBField) newType.getOptions();
            opts.setNewDFItemName(fd.name);

            DBColumnInfo col = opts.getColumns()[0];
            col.setColumnName(fd.column);

            // With no definition for this database and no default, or a definition the pattern
            // does not fully match (for example one containing a space), the new type's own column
            // type is kept.
            if (colDef != null) {
                Matcher matcher = COLUMN_DEFINITION_PATTERN.matcher(colDef);
                if (matcher.matches()) {
                    // get column type
                    int length = 0;
                    int scale = 0;
                    String colType = matcher.group(1);
                    // get length
                    if (matcher.groupCount() > 2 && matcher.group(3) != null) {
                        String lengthStr = matcher.group(3);
                        // For example "NUMBER(10,2)" gives length 10 and scale 2, while
                        // "VARCHAR(50)" gives length 50 and scale 0.
                        length = Integer.parseInt(lengthStr);
                        // get scale
                        if (matcher.groupCount() > 4 && matcher.group(5) != null) {
                            String scaleStr = matcher.group(5);
                            scale = Integer.parseInt(scaleStr);
                        }
                    }

                    DBDatabaseInfo.NativeType nativeType = col.createNativeTypeDefinition(0, colType, length, scale);

                    col.setNativeTypeDefinition(nativeType);
                }
            }

            fld = newType.create(env).iterator().next();
            env.getFeedback().addMessage(Type.INFO, NbBundle.getMessage(DBItemsTemplate.class, "MSG_FieldCreated", fd.name, fd.column), null);
        }
        fd.field = fld;
        return fld;
    }

    /**
     * Compares only each relationship's forward direction, so a relationship whose forward
     * direction runs the other way is not found.
     */
    private DFRelationship getExistingRelationship(DFSchema schema, DFRelationship.Type type, DFField srcField, DFField dstField) {
        for (DFRelationship rShip : schema.getRelationships().getItems()) {
            DFRelationship.Direction rDir = rShip.getForward();
            if (rDir.getType() == type) {
                if (rDir.getSrcField().equals(srcField) && rDir.getDestField().equals(dstField)) {
                    return rShip;
                }
            }
        }
        return null;
    }

    /**
     * key1 and key2 must name parsed entities whose entities and fields already exist. rd.type
     * must be an exact DFRelationship.Type constant name, since valueOf throws for anything else.
     */
    private DFRelationship createRelationship(DFSchema schema, String dbType, RelationshipDef rd, DFEnvironmentRW env) {
        EntityDef ed1 = entityDefinitions.get(rd.key1);
        EntityDef ed2 = entityDefinitions.get(rd.key2);
        DFRelationship.Type type = DFRelationship.Type.valueOf(rd.type);
        switch (type) {
            case MANY_TO_ONE:
                // CREATE/PK means a new foreign key field is added to ed1 pointing at ed2's id
                // field. For example, with ed2 named "Batch" and table "BATCH", it makes field
                // "Batch ID" on column "BATCH_ID".
                if (rd.field1.equals("CREATE") && rd.field2.equals("PK")) {
                    FieldDef fk = new FieldDef();
                    fk.name = ed2.name + " ID";
                    fk.column = ed2.table + "_ID";
                    // "INTEGER" still passes through the aliases map in createField.
                    fk.type = "INTEGER";
                    DFField fkFld = createField(dbType, ed1.entity, fk, env);
                    // Checked after the field is made, so a rerun reuses both the field and the
                    // relationship. On reuse, field1, field2 and match keep their template values.
                    DFRelationship existingRelationship = getExistingRelationship(schema, DFRelationship.Type.MANY_TO_ONE, fkFld, ed2.entity.getIdField());
                    if (existingRelationship != null) {
                        rd.relationship = existingRelationship;
                        return existingRelationship;
                    }
                    env.getFeedback().addMessage(Type.INFO, NbBundle.getMessage(DBItemsTemplate.class, "MSG_ForeignKeyCreated", fk.name), null);
                    List<DFNewType<DFRelationship>> nts = ed1.entity.getSchema().getRelationships().getNewTypes();
                    // Picks the first relationship type that is not many-to-many.
                    DFNewType<DFRelationship> nt = DIFUtilities.findFirstAppropriateNewType(nts, false, null, new Class[]{DBRelationshipMtoN.class});
                    NewRelationshipSimple opts = (NewRelationshipSimple) nt.getOptions();
                    // fk.field was set by createField just above. The foreign key constraint is
                    // named rd.name in the schema of the foreign key entity's first table.
                    DBEntityCapability dbEnt = DIFUtilities.findCapability(fk.field.getEntity(), DBEntityCapability.class);
                    String schemaName = dbEnt.getTableInfos()[0].getSchema();
                    opts.setSrcField(fk.field);
                    opts.setDstField(ed2.entity.getIdField());
                    opts.setNewDFItemNameSafe(rd.name);
                    opts.setRelType(type);
                    opts.setCreateConstraints(true);
                    opts.getForeignKey().setNameSafe(new SchemaQualifiedName(schemaName, rd.name));
                    opts.getForeignKey().setOnDeleteAction(getMapValue(rd.onDelete, dbType));
                    opts.getForeignKey().setOnUpdateAction(getMapValue(rd.onUpdate, dbType));
                    DFRelationship rel = nt.create(env).iterator().next();
                    env.getFeedback().addMessage(Type.INFO, NbBundle.getMessage(DBItemsTemplate.class, "MSG_RelationshipCreated", rd.name), null);
                    rd.relationship = rel;
                    // After creation field1 and field2 hold field ids instead of markers, and
                    // match is turned from a field key of ed2 into that field's id.
                    rd.field1 = fkFld.getId();
                    rd.field2 = ed2.entity.getIdField().getId();
                    if (rd.match != null) {
                        FieldDef matchFld = ed2.fields.get(rd.match);
                        String matchFldID = (matchFld == null) ? null : matchFld.field.getId();
                        if (matchFldID == null) {
                            throw new IllegalArgumentException(NbBundle.getMessage(DBItemsTemplate.class, "MSG_FieldMismatch_Error", rd.key1, rd.key2));
                        }
                        rd.match = matchFldID;
                    }
                } else {
                    throw new UnsupportedOperationException(NbBundle.getMessage(DBItemsTemplate.class, "MSG_ManyToOne_Error2"));
                }
                break;
            case MANY_TO_MANY:
                if (rd.field1.equals("PK") && rd.field2.equals("PK")) {
                    // Unlike the many-to-one case, reuse is checked before anything is created,
                    // using both entities' id fields.
                    DFRelationship existingRelationship = getExistingRelationship(schema, DFRelationship.Type.MANY_TO_MANY, ed1.entity.getIdField(), ed2.entity.getIdField());
                    if (existingRelationship != null) {
                        rd.relationship = existingRelationship;
                        return existingRelationship;
                    }

                    FieldDef fk = new FieldDef();
                    fk.name = ed1.name + " ID";
                    fk.column = ed1.table + "_ID";
                    fk.type = "INTEGER";
                    List<DFNewType<DFRelationship>> nts = ed1.entity.getSchema().getRelationships().getNewTypes();
                    // Picks the first relationship type that is many-to-many.
                    DFNewType<DFRelationship> nt = DIFUtilities.findFirstAppropriateNewType(nts, false, new Class[]{DBRelationshipMtoN.class}, null);
                    NewRelationshipMN opts = (NewRelationshipMN) nt.getOptions();
                    opts.setSrcField(ed1.entity.getIdField());
                    opts.setDstField(ed2.entity.getIdField());
                    opts.setNewDFItemName(rd.name);
                    opts.setRelType(type);
                    if (rd.joinTable == null) {
                        DBEntityCapability dbEnt = DIFUtilities.findCapability(ed1.entity, DBEntityCapability.class);
                        // The default join table is the safe name of key1_key2 in ed1's table
                        // schema; for example keys comp and ref give COMP_REF.
                        rd.joinTable = new SchemaQualifiedName(dbEnt.getTableInfos()[0].getSchema(), safeDBName(rd.key1 + "_" + rd.key2));
                    }
                    opts.setJoinTableName(rd.joinTable);
                    DFRelationship rel = nt.create(env).iterator().next();
                    env.getFeedback().addMessage(Type.INFO, NbBundle.getMessage(DBItemsTemplate.class, "MSG_RelationshipCreated", rd.name), null);
                    rd.relationship = rel;
                    rd.field1 = ed1.entity.getIdField().getId();
                    rd.field2 = ed2.entity.getIdField().getId();
                    if (rd.match != null) {
                        // Here match is looked up among ed1's fields, whereas the many-to-one
                        // branch uses ed2's.
                        FieldDef matchFld = ed1.fields.get(rd.match);
                        String matchFldID = (matchFld == null) ? null : matchFld.field.getId();
                        if (matchFldID == null) {
                            throw new IllegalArgumentException(NbBundle.getMessage(DBItemsTemplate.class, "MSG_FieldMismatch_Error", rd.key1, rd.key2));
                        }
                        rd.match = matchFldID;
                    }
                } else {
                    throw new IllegalArgumentException(NbBundle.getMessage(DBItemsTemplate.class, "MSG_ManyToMany_Error"));
                }
                break;
            default:
                // Other types only warn and leave rd.relationship unchanged, and the final message
                // below is still sent.
                env.getFeedback().addMessage(Type.WARNING, NbBundle.getMessage(DBItemsTemplate.class, "MSG_RelationshipTypeNotSupported", type), null);
                break;
        }
        env.getFeedback().addMessage(Type.INFO, NbBundle.getMessage(DBItemsTemplate.class, "MSG_RelationshipCreated2", rd.name), null);
        return rd.relationship;
    }

    /**
     * Reuses a tree with this name. Otherwise it uses the first new type offered, only if its
     * options are data tree options. Returns null when no tree exists and none could be created.
     */
    private DFDataTree createDataTree(DFSchema schema, String name, DFEntity root, DFEnvironmentRW env) {
        DFDataTree dataTree = schema.getDataTrees().findItemByName(name);
        if (dataTree == null) {
            List<DFNewType<DFDataTree>> newTypes = root.getSchema().getDataTrees().getNewTypes();

            if (!newTypes.isEmpty()) {
                DFNewType<DFDataTree> nt = newTypes.get(0);
                DFNewTypeOptions opt = nt.getOptions();
                if (opt instanceof NewDataTree) {
                    NewDataTree options = (NewDataTree) opt;
                    options.setRootEntity(root);
                    options.setNewDFItemName(name);

                    dataTree = nt.create(env).iterator().next();
                }
            }
        }

        return dataTree;

    }

    /**
     * Get-or-create: the first mention of a key registers an empty definition, in first-mention
     * order.
     */
    private EntityDef findEntityDef(String name) {
        EntityDef ed = entityDefinitions.get(name);
        if (ed == null) {
            ed = new EntityDef();
            entityDefinitions.put(name, ed);
        }
        return ed;
    }

    /**
     * Creates the entity definition too if needed, so a field line can come before any entity line
     * for the same key.
     */
    private FieldDef findFieldDef(String table, String name) {
        EntityDef ed = findEntityDef(table);
        FieldDef fd = ed.fields.get(name);
        if (fd == null) {
            fd = new FieldDef();
            ed.fields.put(name, fd);
        }
        return fd;
    }

    /**
     * Stored under table1's entity and keyed by table2, so a relationship from B to A is a
     * separate definition.
     */
    private RelationshipDef findRelationshipDef(String table1, String table2) {
        EntityDef ed = findEntityDef(table1);
        RelationshipDef rd = ed.relationships.get(table2);
        if (rd == null) {
            rd = new RelationshipDef();
            ed.relationships.put(table2, rd);
        }

        return rd;
    }

    /**
     * Upper-cases the name and replaces each character outside A-Z, 0-9 and '_' with '_'. It
     * prefixes "X_" when the result starts with a digit or underscore, and prefixes "X_" again
     * when DBNameUtils reports it reserved; otherwise it cuts the name to the maximum identifier
     * length. For example "my-table" gives "MY_TABLE" and "1abc" gives "X_1ABC". A reserved result
     * is not truncated.
     */
    public static String safeDBName(String orig) {
        String s = orig.toUpperCase().replaceAll("[^A-Z0-9_]", "_");
        if (s.matches("^[0-9_]+.*")) {
            s = "X_" + s;
        }

        String safeColName = null;
        if (DBNameUtils.isSQLReservedWord(s)) {
            safeColName = "X_" + s;
        } else if (s.length() > DBNameUtils.MAX_DB_IDENTIFIER_LENGTH) {
            safeColName = s.substring(0, DBNameUtils.MAX_DB_IDENTIFIER_LENGTH);
        } else {
            safeColName = s;
        }

        return safeColName;

    }

    /**
     * This represents a Datafusion entity.
     */
    public class EntityDef {
        /**
         * The name.
         */
        public String name;

        /**
         * The table name.
         */
        public String table;

        /**
         * The entity type.
         */
        public String type;

        /**
         * The chemicals/reaction contents.
         */
        public String contents;

        /**
         * Like the other String fields here, pk is set by name through reflection from
         * entity#key#pk lines, so renaming a field changes the accepted template syntax.
         */
        public String pk;

        /**
         * Keyed by the field key from field#entity#key lines; insertion order is the field
         * creation order.
         */
        public Map<String, FieldDef> fields = new LinkedHashMap<>();

        /**
         * Keyed by the other entity's key from relationship#this#other lines.
         */
        public Map<String, RelationshipDef> relationships = new LinkedHashMap<>();

        /**
         * Set by createEntity, whether to a newly created entity or a reused one.
         */
        public DFEntity entity;
    }

    /**
     * This represents a Datafusion field.
     */
    public class FieldDef {
        /**
         * Settable by name through reflection from field#entity#key#prop lines, so renaming these
         * fields changes the template syntax. The name is also the lookup key for reusing an
         * existing field.
         */
        public String name;

        /**
         * Becomes the column name of the new field's first column.
         */
        public String column;

        /**
         * Resolved through aliases before the field new type is looked up.
         */
        public String type;

        public String size;

        /**
         * Filled from substitute lines in file order.
         */
        public List<String> substitutions = new ArrayList<>();

        /**
         * Keys are database type names, or null for the default; values are column definitions
         * parsed with COLUMN_DEFINITION_PATTERN.
         */
        public Map definition = new HashMap();

        /**
         * Set by createField, whether to a newly created field or a reused one.
         */
        public DFField field;
    }

    /**
     * This represents a Datafusion relationship.
     */
    public class RelationshipDef {
        /**
         * Also used as the relationship item name and as the foreign key constraint name in the
         * many-to-one case.
         */
        public String name;

        /**
         * Must be a DFRelationship.Type constant name such as MANY_TO_ONE or MANY_TO_MANY.
         */
        public String type;

        /**
         * Both keys are overwritten by the parser from the line's key tokens each time a
         * relationship line is read.
         */
        public String key1;

        public String key2;

        /**
         * Holds a marker from the template (CREATE or PK) until creation, and the field id
         * afterwards, unless an existing relationship was reused.
         */
        public String field1;

        public String field2;

        /**
         * A field key from the template until creation, and that field's id afterwards.
         */
        public String match;

        /**
         * Per-database foreign key actions filled through updateMapValue and read with
         * getMapValue.
         */
        public Map onDelete = new HashMap();

        public Map onUpdate = new HashMap();

        /**
         * Cannot be set from a template line, since assigning a String to it fails and the line is
         * warned about. It is computed for many-to-many relationships when left null.
         */
        public SchemaQualifiedName joinTable;

        /**
         * Set by createRelationship; addDataTreeEdges reads it to add edges.
         */
        public DFRelationship relationship;
    }

    /**
     * This represents a Datafusion data tree.
     */
    public class DataTreeDef {
        public String name;
        /**
         * An entity key, not an entity name.
         */
        public String root;
        /**
         * In edge-line order, which is the order addDataTreeEdges tries them.
         */
        public List<RelationshipDef> relationships = new ArrayList<>();
        public DFDataTree dataTree;
    }
}
