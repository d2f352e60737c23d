/*
 * Builds an import template from a pass over an RDF file by recording what the inherited
 * processing callbacks report. It records tables, the columns seen in each table's rows, which
 * tables carried molecules, and parent/child relationships. The state lives in fieldsMap,
 * structureTables and relationships. Each column is a FieldDefinition that narrows its candidate
 * field types with every non-null value and tracks the longest value and any line-continuation
 * pattern. After processing has fed the callbacks, summarize renders a readable report and
 * createTemplate renders key=value template text; neither method clears the collected state.
 */
package com.im.ijc.io.rdfimport;

import com.chemaxon.dif.db.api.field.FieldAcceptors;
import com.chemaxon.ijc.data.convertors.DataConvertorOptions;
import com.im.commons.db.DBType;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFFeedback;
import com.im.df.api.friend.db.DBImplConstants;
import com.im.df.api.support.DFDataAcceptor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

public class TemplateBuilder extends RdfProcessor {

    private static final Logger LOG = Logger.getLogger(TemplateBuilder.class.getName());

    /**
     * Maps full field implementation type names to the short aliases used in type lines.
     * writeAsTemplate throws for a best type missing here. Being a HashMap, the alias lines
     * written by writeAliases follow hash order, not the order of the puts.
     */
    private static final Map<String, String> FIELD_ALIASES = new HashMap<String, String>();

    static {
        FIELD_ALIASES.put("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBTextImpl", "TEXT");
        FIELD_ALIASES.put("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBIntegerImpl", "INTEGER");
        FIELD_ALIASES.put("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBFloatField", "FLOAT");
        FIELD_ALIASES.put("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBBooleanImpl", "BOOLEAN");
        FIELD_ALIASES.put("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBDateImpl", "DATE");
        FIELD_ALIASES.put("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBBinaryImpl", "BINARY");
        FIELD_ALIASES.put("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBTextArrayImpl", "TEXT_ARRAY");
    }

    ;
    /**
     * Keeps tables in the order they were first registered. The first key becomes the data-tree
     * root, the creation order follows this order, and the drop order is its reverse.
     */
    private Map<String, List<FieldDefinition>> fieldsMap = new LinkedHashMap<String, List<FieldDefinition>>();
    /**
     * The set drops repeated relationships, judged by RelationshipDefinition.equals on parent,
     * child and type. It keeps the order in which relationships were first seen.
     */
    private Set<RelationshipDefinition> relationships = new LinkedHashSet<RelationshipDefinition>();
    /**
     * Holds the tables that received at least one molecule. They are written as JCHEM entities and
     * summarized as structure tables.
     */
    private Set<String> structureTables = new HashSet<String>();
    /**
     * Prefix put before entity names, table names and foreign-key names in the template.
     */
    private String code;
    /**
     * Guards the null-table warning so that it reaches the feedback at most once per builder.
     */
    private boolean nullTableWarningReported = false;

    /**
     * @param rdf the RDF file to be inspected
     * @param fileType the type of the file
     * @param code the code of the domain/schema to be used in the template
     * @param env the "callbacks" used during the processing of the RDF file
     */
    public TemplateBuilder(File rdf, String fileType, String code, DFEnvironmentRO env) {
        super(rdf, fileType, null, env);
        this.code = code;
    }

    @Override
    protected void entryStarted(String root) {
        LOG.log(Level.INFO, "<- entry started: {0}", root);
        // the entry's root table comes first: it is the root of the data tree
        getFieldDefinitionMap(root);
    }

    @Override
    protected void entryFinished(String origEntry) {
        LOG.fine("-> entry finished");
    }

    /**
     * The path and parent are not used here; relationships are recorded only through
     * handleRelationship.
     */
    @Override
    protected void newTable(String path, String parent, String table) {
        // a table holding only other tables needs its entity too
        getFieldDefinitionMap(table);
    }

    /**
     * Nothing to flush, because all output is produced on demand by summarize and createTemplate.
     */
    @Override
    protected void finish() {
    }

    @Override
    protected void molecule(String path, String table, String mol) {
        LOG.finer("  molecule");
        // Registering the table here makes a table holding only structures still appear as an
        // entity, even if it has no plain columns.
        getFieldDefinitionMap(table);
        if (!structureTables.contains(table)) {
            structureTables.add(table);
        }
    }

    @Override
    protected void addItemToRow(String path, String table, String col, Object value) {
        LOG.log(Level.INFO, "  item: {0}.{1} = {2}", new Object[]{table, col, value});
        // Items without a table are not turned into fields, so they never reach the template.
        if (table == null) {
            // the warning is reported only once
            if (!nullTableWarningReported) {
                env.getFeedback().addMessage(DFFeedback.Type.WARNING, NbBundle.getMessage(TemplateBuilder.class, "MSG_NullTableName"), null);
                nullTableWarningReported = true;
            }
        } else {
            addFieldDefinition(table, col, value);
        }
    }

    /**
     * Searches the table's fields linearly by exact column name, so each column is defined once
     * per table, in order of first appearance. Every value, including repeats, then narrows that
     * column's type. For example, values "12" then "abc" for the same column may leave only
     * text-compatible acceptors.
     */
    private void addFieldDefinition(String table, String col, Object value) {
        List<FieldDefinition> fields = getFieldDefinitionMap(table);
        Iterator<FieldDefinition> it = fields.iterator();
        FieldDefinition def = null;
        while (it.hasNext()) {
            FieldDefinition d = it.next();
            if (d.name.equals(col)) {
                def = d;
                break;
            }
        }
        if (def == null) {
            def = new FieldDefinition(col);
            fields.add(def);
        }
        def.testDataAcceptance(value);
    }

    /**
     * Gets or creates the field list for a table, and it is the only place tables enter fieldsMap.
     * A null table name is stored as a null key, which LinkedHashMap allows; createTemplate writes
     * "null" for its table name.
     */
    private List<FieldDefinition> getFieldDefinitionMap(String table) {
        List<FieldDefinition> fields = fieldsMap.get(table);
        if (fields == null) {
            fields = new ArrayList<FieldDefinition>();
            fieldsMap.put(table, fields);
        }
        return fields;
    }

    @Override
    protected void rowStarted(String path, String table) {
    }

    @Override
    protected void rowFinished(String path, String table) {
    }

    @Override
    protected void handleRelationship(String path, String parent, String child, String type) {
        LOG.log(Level.FINE, "adding relationship {0} -> {1}[ {2} ]", new Object[]{parent, child, type});
        relationships.add(new RelationshipDefinition(parent, child, type));
    }

    /**
     * Lists each table with a structure or standard marker and, under it, each field with the
     * alias of its current best type. The relationships follow as parent -> child, and their type
     * is not shown. A field whose values were all null keeps every acceptor, so it shows the first
     * acceptor's type.
     */
    public String summarize() {
        StringBuilder buf = new StringBuilder();
        // summarize fields
        Iterator<Entry<String, List<FieldDefinition>>> it1 = fieldsMap.entrySet().iterator();
        while (it1.hasNext()) {
            Entry<String, List<FieldDefinition>> e = it1.next();
            String table = e.getKey();
            buf.append(NbBundle.getMessage(TemplateBuilder.class, "MSG_Summarize_Table", table));
            if (structureTables.contains(table)) {
                buf.append(NbBundle.getMessage(TemplateBuilder.class, "MSG_Summarize_Table_jchem"));
            } else {
                buf.append(NbBundle.getMessage(TemplateBuilder.class, "MSG_Summarize_Table_standard"));
            }
            buf.append("\n");
            List<FieldDefinition> fields = e.getValue();
            Iterator<FieldDefinition> it2 = fields.iterator();
            while (it2.hasNext()) {
                FieldDefinition fdef = it2.next();
                buf.append("    ");
                buf.append(fdef.name);
                buf.append(" [");
                // A best type missing from FIELD_ALIASES is appended as the text "null" here,
                // whereas writeAsTemplate throws for it.
                buf.append(FIELD_ALIASES.get(fdef.determineBestFieldType()));
                buf.append("]");
                buf.append("\n");
            }
        }
        buf.append("\n");
        // summarize relationships
        Iterator<RelationshipDefinition> rels = relationships.iterator();
        while (rels.hasNext()) {
            RelationshipDefinition def = rels.next();
            buf.append(NbBundle.getMessage(TemplateBuilder.class, "MSG_Summarize_Relationship"));
            buf.append(def.parent);
            buf.append(" -> ");
            buf.append(def.child);
            buf.append("\n");
        }

        return buf.toString();
    }

    /**
     * Writes the header, the four entity type aliases and then one alias line per FIELD_ALIASES
     * entry. The type and definition lines written later can therefore use the short names.
     */
    private void writeAliases(StringBuffer buf) {
        buf.append(NbBundle.getMessage(TemplateBuilder.class, "MSG_Aliases_Header"));
        buf.append(NbBundle.getMessage(TemplateBuilder.class, "MSG_Aliases_for_tables"));
        buf.append("# To change structure table type edit the 'type' property of the entity to one of these types.\n");
        buf.append("# Default type is 'JCHEM'\n");
        writeAlias(buf, "JCHEM", "IJC_Default_Implementation_v1_DBEntityJChemBase");
        writeAlias(buf, "CART/STD", "IJC_Default_Implementation_v1_DBEntityJChemCartStandard");
        writeAlias(buf, "CART/JCB", "IJC_Default_Implementation_v1_DBEntityJChemCartJChemBase");
        writeAlias(buf, "STANDARD", "IJC_Default_Implementation_v1_DBEntityStandard");
        buf.append(NbBundle.getMessage(TemplateBuilder.class, "MSG_Aliases_for_fields"));
        Iterator<Map.Entry<String, String>> it = FIELD_ALIASES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> e = it.next();
            String type = e.getKey();
            String alias = e.getValue();
            writeAlias(buf, alias, type);
        }
        buf.append("\n");
    }

    /**
     * For example, writeAlias(buf, "JCHEM", "IJC_Default_Implementation_v1_DBEntityJChemBase")
     * appends "alias#JCHEM=IJC_Default_Implementation_v1_DBEntityJChemBase" and a newline.
     */
    private void writeAlias(StringBuffer buf, String alias, String value) {
        buf.append("alias#");
        buf.append(alias);
        buf.append("=");
        buf.append(value);
        buf.append("\n");
    }

    /**
     * Writes one name line for the root and then one edge line per recorded relationship, all
     * keyed by the root. With code "DEMO", first table "a" and relationship a->b, it writes
     * "dataTree#a#name=DEMO_a" and then "dataTree#a#edge=a#b", followed by a blank line.
     */
    private void writeDataTree(StringBuffer buf) {
        if (fieldsMap.isEmpty()) {
            // no table found: there is no root for a data tree
            return;
        }
        // The first key of the insertion-ordered map is the earliest registered table, normally
        // the root of the first entry.
        String root = fieldsMap.keySet().iterator().next();
        buf.append("dataTree#");
        buf.append(root);
        buf.append("#name=");
        buf.append(code);
        buf.append("_");
        buf.append(root);
        Iterator<RelationshipDefinition> edges = relationships.iterator();
        while (edges.hasNext()) {
            RelationshipDefinition rel = edges.next();
            buf.append("\ndataTree#");
            buf.append(root); // multiple roots cannot be defined!
            buf.append("#edge=");
            buf.append(rel.parent);
            buf.append("#");
            buf.append(rel.child);
        }
        buf.append("\n\n");
    }

    /**
     * Writes the sections in a fixed order: headers, aliases, file type, drop lines, entity and
     * field definitions, relationships, and finally the data tree. The alias lines must come
     * before any line that uses an alias. Calling it again gives the same text, because it only
     * reads the collected state apart from the lazy acceptor setup in FieldDefinition.
     */
    public String createTemplate() {
        StringBuffer buf = new StringBuffer();
        buf.append(NbBundle.getMessage(TemplateBuilder.class, "MSG_Template_Header1"));
        buf.append(NbBundle.getMessage(TemplateBuilder.class, "MSG_Template_Header2"));
        writeAliases(buf);
        buf.append("file#type=");
        buf.append(fileType);
        buf.append("\n");
        List<Entry<String, List<FieldDefinition>>> list = new ArrayList<Entry<String, List<FieldDefinition>>>(fieldsMap.entrySet());
        // now add the artifact dropper definitions so we do not have to create the artifacts if they already exists;
        // must be added in the reverse order
        buf.append(NbBundle.getMessage(TemplateBuilder.class, "MSG_Template_comment1"));
        // Walks the registration order backwards. For tables a, b and c registered in that order,
        // the drop lines come out for c, b and then a.
        for (int i = list.size() - 1; i >= 0; i--) {
            Entry<String, List<FieldDefinition>> e = list.get(i);
            String table = e.getKey();
            buf.append("drop#entity#code=");
            buf.append(table);
            buf.append("\n");
        }
        // now add the entity & fields definitions
        buf.append(NbBundle.getMessage(TemplateBuilder.class, "MSG_Template_CreateArtifacts"));
        Iterator<Entry<String, List<FieldDefinition>>> it1 = fieldsMap.entrySet().iterator();
        while (it1.hasNext()) {
            Entry<String, List<FieldDefinition>> e = it1.next();
            String table = e.getKey();
            // write the table entity first
            buf.append(NbBundle.getMessage(TemplateBuilder.class, "MSG_Template_EntityDefinitions", table));
            // The entity name is the code plus the raw table name, while the table line passes the
            // table through safeDBName. The null branch exists because a null table can be
            // registered through the structure or table callbacks.
            buf.append("entity#");
            buf.append(table);
            buf.append("#name=");
            buf.append(code);
            buf.append("_");
            buf.append(table);
            buf.append("\n");
            buf.append("entity#");
            buf.append(table);

            buf.append("#table=");
            buf.append(code);
            buf.append("_");
            if (table == null) {
                buf.append("null");
            } else {
                buf.append(DBItemsTemplate.safeDBName(table));
            }
            buf.append("\n");
            // Structure tables are typed JCHEM with contents ANY_STRUCTURES; every other table is
            // STANDARD.
            if (structureTables.contains(table)) {
                buf.append("entity#");
                buf.append(table);
                buf.append("#type=");
                buf.append("JCHEM\n");
                buf.append(NbBundle.getMessage(TemplateBuilder.class, "MSG_Template_comment2"));
                buf.append("entity#");
                buf.append(table);
                buf.append("#contents=ANY_STRUCTURES\n");
            } else {
                buf.append("entity#");
                buf.append(table);
                buf.append("#type=");
                buf.append("STANDARD\n");
            }
            // Every entity gets pk=CREATE, which the relationships' field2=PK refers to.
            buf.append("entity#");
            buf.append(table);
            buf.append("#pk=");
            buf.append("CREATE");
            buf.append("\n");

            // now write the definitions of the table columns
            buf.append(NbBundle.getMessage(TemplateBuilder.class, "MSG_Template_FieldDefinitions", table));
            if (structureTables.contains(table)) {
                buf.append(NbBundle.getMessage(TemplateBuilder.class, "MSG_Template_comment3"));
            }

            List<FieldDefinition> fields = e.getValue();
            Iterator<FieldDefinition> it2 = fields.iterator();
            while (it2.hasNext()) {
                FieldDefinition fdef = it2.next();
                fdef.writeAsTemplate(buf, table);
            }
        }
        // now add the relationship definitions
        buf.append(NbBundle.getMessage(TemplateBuilder.class, "MSG_Template_RelationshipDefinitions"));
        Iterator<RelationshipDefinition> rels = relationships.iterator();
        while (rels.hasNext()) {
            RelationshipDefinition def = rels.next();
            def.writeAsTemplate(buf);
        }
        // now add the data tree definitions
        buf.append(NbBundle.getMessage(TemplateBuilder.class, "MSG_Template_DataTreeDefinitions"));
        writeDataTree(buf);
        return buf.toString();
    }

    /**
     * One column of a table, holding the field types its values still fit, the longest value
     * length and the detected multiline continuation style. Only addFieldDefinition creates
     * instances, so each name appears once per table.
     */
    class FieldDefinition {

        String name;
        String column;
        /**
         * Holds the largest toString length of the non-null values seen, and stays 0 when there
         * were none.
         */
        int size = 0;
        /**
         * Created lazily, in the order FieldAcceptors returns them. The acceptors that remain are
         * the types every value fitted, and the first of them is taken as the best type.
         */
        List<DFDataAcceptor> acceptors;
        Map<DFDataAcceptor, Object> acceptorsOptions = new HashMap<DFDataAcceptor, Object>();
        /**
         * Null until multiline data has been seen
         */
        Boolean hasMDLLineContinuation = null;

        FieldDefinition(String name) {
            this.name = name;
            column = DBItemsTemplate.safeDBName(name);
        }

        private List<DFDataAcceptor> getDataAcceptors() {
            if (acceptors == null) {
                // The new ArrayList is a copy, so removing rejected acceptors from it leaves the
                // list returned by FieldAcceptors untouched. Each acceptor gets its own options
                // object, adjusted before use.
                acceptors = new ArrayList<DFDataAcceptor>(FieldAcceptors.getInstance().getAcceptors("IJC_Default_Implementation_v1_DBEntityStandard"));
                Iterator<DFDataAcceptor> it = acceptors.iterator();
                while (it.hasNext()) {
                    DFDataAcceptor acc = it.next();
                    Object o = acc.createOptions();
                    fixDataAcceptor(acc.getFieldType(), o);
                    acceptorsOptions.put(acc, o);
                }
            }
            return acceptors;
        }

        /**
         * Only the integer field type is adjusted: its options have decimal acceptance set to
         * false. The other types keep their default options.
         */
        private void fixDataAcceptor(String fieldType, Object opts) {
            // field data can contain numbers like -0.01 or 105.0
            if ("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBIntegerImpl".equals(fieldType)) {
                DataConvertorOptions.setDecimalAcceptedForInt(opts, false);
            }
        }

        /**
         * Null values are skipped entirely, so they affect neither the type, the size nor the
         * multiline state. Any acceptor that rejects a value is removed for good. If every
         * acceptor rejects some value the list becomes empty, and determineBestFieldType's get(0)
         * then throws.
         */
        public void testDataAcceptance(Object value) {
            if (value == null) {
                return;
            }
            Iterator<DFDataAcceptor> it = getDataAcceptors().iterator();
            while (it.hasNext()) {
                DFDataAcceptor acc = it.next();
                if (!acc.checkDataAcceptance(value, acceptorsOptions.get(acc))) {
                    LOG.log(Level.FINE, "Removing field type {0}", acc.getFieldType());
                    it.remove();
                }
            }
            String str = value.toString();
            int length = str.length();
            if (length > size) {
                size = length;
            }
            // Once a multiline value broke the pattern, later values are not examined again.
            if (hasMDLLineContinuation == null || hasMDLLineContinuation) {
                // Runs of CR and LF count as one break, so "a+\r\n\r\nb" splits into the two lines
                // "a+" and "b".
                String[] lines = str.split("[\\n\\r]+");
                if (lines.length > 1) {
                    // we have multiline data;
                    boolean ok = true;
                    // At most the first three lines other than the last are checked. "A+\nB+\nC"
                    // passes and "A+\nB\nC" fails, while in "a+\nb+\nc+\nd\ne" the unmarked line
                    // "d" is never checked, so it passes.
                    for (int i = 0; i < lines.length - 1 && i < 3; i++) {
                        String line = lines[i];
                        if (!line.endsWith("+")) {
                            ok = false;
                            break;
                        }
                    }
                    if (ok) {
                        // A single-line value leaves the state unchanged, so only multiline values
                        // can set TRUE or FALSE.
                        if (hasMDLLineContinuation == null) {
                            hasMDLLineContinuation = Boolean.TRUE;
                        }
                    } else {
                        hasMDLLineContinuation = Boolean.FALSE;
                    }
                }
            }
        }

        /**
         * Rounds the longest value up to a bucket: 0 to 100 gives 100, 101 to 1000 gives 1000, and
         * anything larger gives 4000. A size of 250 therefore gives 1000, and a size of 5000 still
         * gives 4000.
         */
        private int determineBestColumnLength() {
            if (size <= 100) {
                return 100;
            } else if (size <= 1000) {
                return 1000;
            }
            return 4000;
        }

        /**
         * The preference among types that fit depends only on the order of the acceptor list from
         * FieldAcceptors.
         */
        private String determineBestFieldType() {
            return getDataAcceptors().get(0).getFieldType();
        }

        private String determineBestColumnDefinition(DBType dbType, String fieldType, int length) {
            return DBImplConstants.determineBestColumnDefinition(dbType, fieldType, length);
        }

        /**
         * @param buf the buffer the field definition is appended to
         * @param table name of the table the field belongs to
         */
        public void writeAsTemplate(StringBuffer buf, String table) {
            final String fieldType = determineBestFieldType();                   // e.g IJC_Default_.............._DBTextImpl
            final int colSize = determineBestColumnLength();                     // e.g. 1000
            final String derbyDef = determineBestColumnDefinition(DBType.DERBY, fieldType, colSize);     // VARCHAR(1000)
            final String oracleDef = determineBestColumnDefinition(DBType.ORACLE, fieldType, colSize);   // VARCHAR2(1000)
            final String mysqlDef = determineBestColumnDefinition(DBType.MYSQL, fieldType, colSize);   // VARCHAR(1000)
            String fieldAlias = FIELD_ALIASES.get(fieldType);                    // TEXT
            if (fieldAlias == null) {
                throw new IllegalStateException("Unexpected field type: " + fieldType);
            }
            buf.append("field#");
            buf.append(table);
            buf.append("#");
            buf.append(name);
            buf.append("#name=");
            buf.append(name);
            buf.append("\n");

            buf.append("field#");
            buf.append(table);
            buf.append("#");
            buf.append(name);
            buf.append("#column=");
            buf.append(column);
            buf.append("\n");

            buf.append("field#");
            buf.append(table);
            buf.append("#");
            buf.append(name);
            buf.append("#type=");
            buf.append(fieldAlias);
            buf.append("\n");

            buf.append("field#");
            buf.append(table);
            buf.append("#");
            buf.append(name);
            buf.append("#definition=");
            buf.append(DBType.DERBY.getType());
            buf.append("#");
            buf.append(derbyDef);
            buf.append("\n");

            buf.append("field#");
            buf.append(table);
            buf.append("#");
            buf.append(name);
            buf.append("#definition=");
            buf.append(DBType.ORACLE.getType());
            buf.append("#");
            buf.append(oracleDef);
            buf.append("\n");

            buf.append("field#");
            buf.append(table);
            buf.append("#");
            buf.append(name);
            buf.append("#definition=");
            buf.append(DBType.MYSQL.getType());
            buf.append("#");
            buf.append(mysqlDef);
            buf.append("\n");

            // Written only when the values showed trailing '+' continuations. The pattern matches
            // an optional '+' followed by one or more line breaks.
            if (hasMDLLineContinuation != null && hasMDLLineContinuation) {
                buf.append("field#");
                buf.append(table);
                buf.append("#");
                buf.append(name);
                buf.append("#substitute=\\+?[\\n\\r]+\n");
            }

            buf.append(NbBundle.getMessage(TemplateBuilder.class, "MSG_Template_comment4", size));
            buf.append("\n");
        }

        /**
         * Two definitions are equal when their names match. A null name or a null argument gives
         * false.
         */
        @Override
        public boolean equals(Object o) {
            if (!(name == null || o == null) && (o instanceof FieldDefinition)) {
                return name.equals(((FieldDefinition) o).name);
            }
            return false;
        }
    };

    /**
     * A parent-to-child link between two tables with a relationship type. It is written as a
     * foreign key from a new child column to the parent's primary key, with cascading delete.
     */
    class RelationshipDefinition {

        String parent;
        String child;
        String type;

        RelationshipDefinition(String parent, String child, String type) {
            this.parent = parent;
            this.child = child;
            this.type = type;
            // The asserts run only when assertions are enabled. Without them, a null parent or
            // child surfaces later as a NullPointerException in hashCode or equals when the
            // relationship is added to the set.
            assert parent != null : "parent must not be null";
            assert child != null : "child must not be null";
            assert type != null : "type must not be null";
        }

        /**
         * Writes five lines keyed by parent and child and ends with a blank line. For code "DEMO",
         * parent "a" and child "b", the name line holds safeDBName("FK_DEMO_a_b").
         */
        public void writeAsTemplate(StringBuffer buf) {
            buf.append("relationship#");
            buf.append(parent);
            buf.append("#");
            buf.append(child);
            buf.append("#name=");
            buf.append(DBItemsTemplate.safeDBName("FK_" + code + "_" + parent + "_" + child));
            buf.append("\n");

            buf.append("relationship#");
            buf.append(parent);
            buf.append("#");
            buf.append(child);
            buf.append("#type=");
            buf.append(type);
            buf.append("\n");

            buf.append("relationship#");
            buf.append(parent);
            buf.append("#");
            buf.append(child);
            buf.append("#field1=CREATE");
            buf.append("\n");

            buf.append("relationship#");
            buf.append(parent);
            buf.append("#");
            buf.append(child);
            buf.append("#field2=PK");
            buf.append("\n");

            buf.append("relationship#");
            buf.append(parent);
            buf.append("#");
            buf.append(child);
            buf.append("#onDelete=CASCADE");
            buf.append("\n\n");
        }

        /**
         * The type is left out of the hash. This stays consistent with equals, because equal
         * definitions always share parent and child. Swapping parent and child gives the same hash
         * but not equality.
         */
        @Override
        public int hashCode() {
            return parent.hashCode() + child.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof RelationshipDefinition) {
                RelationshipDefinition other = (RelationshipDefinition) obj;
                if (parent.equals(other.parent)
                        && child.equals(other.child)
                        && type.equals(other.type)) {
                    return true;
                }
            }
            return false;
        }
    }
}
