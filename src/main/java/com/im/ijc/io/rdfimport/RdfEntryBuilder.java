/*
 * Builds one tree of RowSetData row sets per RDF entry, following the template's entities, and
 * hands its root to every Handler. The constructor locks each entity in entityMap and flattens its
 * field definitions into fieldMap. finish() later releases those locks, after the handlers have
 * finished. entryStarted must run before the row, item and molecule callbacks of an entry, because
 * they resolve their target row set from the stack it seeds. Each of them rewrites the source path
 * through mappings and drops ignored prefixes before calling findRowSetFromStack. entryFinished
 * then passes the root to the handlers.
 */
package com.im.ijc.io.rdfimport;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.DFLock;
import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.support.RowSetData;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.io.api.ErrorWriter;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

public class RdfEntryBuilder extends RdfProcessor {
    private static final Logger LOG = Logger.getLogger(RdfEntryBuilder.class.getName());
    
    private File template;
    /**
     * Receivers of each finished entry's root row set, called in list order; when null, handleData
     * and finish skip them.
     */
    private List<Handler> handlers;
    /**
     * Root row set of the current entry, replaced on each entryStarted and passed to handlers by
     * handleData.
     */
    private RowSetData rootRowSet;
    /**
     * Chain of row sets from the entry's root down to the most recently created child;
     * findRowSetFromStack pushes and pops it.
     */
    private Stack<StackItem> stack = new Stack<>();
    /**
     * One lock per entity, keyed by entity id, obtained in prepareImport and passed to every
     * RowSetData built for that entity; released in finish or when construction fails.
     */
    private Map<String, DFLock> locks = new HashMap<>();
    /**
     * Template entities keyed by table name; a table missing here gets no row set, and its rows
     * and molecules are skipped.
     */
    private Map<String, DBItemsTemplate.EntityDef> entityMap;
    /**
     * Source path to target path; the last '#' segment of the target is used as the table name.
     */
    private Map<String, String> mappings;
    /**
     * Path prefixes; any row, item or molecule whose path (or path#table) starts with one is
     * skipped.
     */
    private Set<String> ignores;
    /**
     * Field definitions keyed "table#column", filled in prepareImport from each entity's fields.
     */
    private Map<String, DBItemsTemplate.FieldDef> fieldMap = new HashMap<>();

    public RdfEntryBuilder(File rdf, File template, String fileType, 
            Map<String, DBItemsTemplate.EntityDef> entityMap, 
            Map<String, String> mappings,
            Set<String> ignores,
            List<Handler> handlers,
            ErrorWriter errorWriter, DFEnvironmentRO env) throws IOException
    {
        super(rdf, fileType, errorWriter, env);
        this.template = template;
        this.entityMap = entityMap;
        this.mappings = mappings;
        this.ignores = ignores;
        this.handlers = handlers;
        try {
            prepareImport();
        } catch (RuntimeException ex) {
            // finish() never runs for an object not constructed: release the locks obtained so far
            for (DFLock lock : locks.values()) {
                lock.release();
            }
            throw ex;
        }
    }
    
    @Override
    protected boolean isCancelled() {
        if (env != null) {
            return env.getFeedback().isCancelled();
        } else {
            return false;
        }
    }
    
    @Override
    protected void cancelling(int entriesProcessed) {
        if (env != null) {
            String msg = NbBundle.getMessage(RdfEntryBuilder.class, "MSG_ImportCancelled", entriesProcessed);
            env.getFeedback().addMessage(DFFeedback.Type.INFO, msg, null);
            LOG.info(msg);
        }
    }
    
    /**
     * Resolves the id of the field for table and column through fieldMap's "table#col" key, or
     * null when the template has no such field.
     */
    private String findFieldId(String table, String col) {
        DBItemsTemplate.FieldDef fd = fieldMap.get(table+"#"+col);
        if (fd == null) {
            return null;
        } else {
            return fd.field.getId();
        }
    }
    
    /**
     * For each template entity, obtains an import lock on its data provider and stores it under
     * the entity id, then copies the entity's field definitions into fieldMap under
     * "entityKey#fieldKey". For example, entity key Compound and field key MW give Compound#MW.
     * Each lock is stored as soon as it is obtained, so the constructor can release it if a later
     * entity fails.
     */
    private void prepareImport() {
        Iterator<Map.Entry<String, DBItemsTemplate.EntityDef>> eIt = entityMap.entrySet().iterator();
        while (eIt.hasNext()) {
            Map.Entry<String, DBItemsTemplate.EntityDef> ee = eIt.next();
            String eKey = ee.getKey();
            DBItemsTemplate.EntityDef etyDef = ee.getValue();
            DFEntity ety = etyDef.entity;
            DFSchema schema = ety.getSchema();
            DFEntityDataProvider edp = schema.getDataProvider().getEntityDataProvider(ety);
            DFLock lock = DIFUtilities.getLockable(edp).obtainLock(
                    NbBundle.getMessage(RdfEntryBuilder.class, "MSG_RDF_Import"));
            locks.put(ety.getId(), lock);
            Iterator<Map.Entry<String, DBItemsTemplate.FieldDef>> fIt = etyDef.fields.entrySet().iterator();
            while (fIt.hasNext()) {
                Map.Entry<String, DBItemsTemplate.FieldDef> fe = fIt.next();
                String fKey = fe.getKey();
                String key = eKey + "#" + fKey;
                fieldMap.put(key, fe.getValue());
                LOG.log(Level.FINE, "Added field key: {0}", key);
            }
        }
    }

    @Override
    protected void newTable(String path, String parent, String table) {
        LOG.log(Level.FINER, "New table {0}", table);
    }
    
    @Override
    protected void entryStarted(String root) {
        LOG.log(Level.FINE, "Entry started: {0}", root);
        DBItemsTemplate.EntityDef ed = entityMap.get(root);
        String etyId = ed.entity.getId();
        RowSetData rowSet = new RowSetData(etyId, null,locks.get(etyId), null);
        rootRowSet = rowSet;
        stack.clear();
        // The root item's path and child table are both root, so a later call with path root and
        // table root resolves to this row set.
        stack.push(new StackItem(root, null, root, rowSet));
    }
    
    @Override
    protected void entryFinished(String origEntry) throws Exception {
        LOG.fine("Entry finished");
        handleData(origEntry);
    }

    /**
     * A null path or table counts as ignored. The tested key is path alone when it already ends
     * with table (a plain string suffix test), otherwise path#table. For example, path Compound,
     * table Batch and ignore entry Compound#Bat give Compound#Batch, which starts with it and is
     * ignored.
     */
    private boolean shouldIgnore(String path, String table) {
        if ((path == null) || (table == null)) {
            return true;
        }
        String p = null;
        if (path.endsWith(table)) {
            p = path;
        } else {
            p = path + "#" + table;
        }
        Iterator<String> it = ignores.iterator();
        while (it.hasNext()) {
            String ignore = it.next();
            if (p.startsWith(ignore)) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    protected void molecule(String path, String table, String mol) {
        if (shouldIgnore(path, table)) {
            LOG.log(Level.FINE, "Ignoring: path={0} table={1}", new Object[]{path, table});
            return;
        }
        // The mapping is looked up by path alone. A mapped path with a '#' after its first
        // character supplies the table, e.g. A#B gives table B; a mapped path without one keeps
        // the source table.
        String mappedPath = mappings.get(path);
        String mappedTable = null;
        if (mappedPath == null) {
            mappedPath = path;
            mappedTable = table;
        } else {
            int pos = mappedPath.lastIndexOf("#");
            if (pos > 0) {
                mappedTable = mappedPath.substring(pos+1);
            } else {
                mappedTable = table;
            }
        }
        LOG.log(Level.FINE, "Molecule -> {0} [{1} ]", new Object[]{mappedTable, mappedPath});
        if (! entityMap.containsKey(mappedTable)) {
            LOG.fine("  ignoring molecule");
            return;
        }
        
        RowSetData rs = findRowSetFromStack(mappedPath, mappedTable);
        DBItemsTemplate.EntityDef ed = entityMap.get(mappedTable);
        if (ed != null) {
            DFEntity ety = ed.entity;
            Iterator<DFField> it = ety.getFields().getItems().iterator();
            while (it.hasNext()) {
                DFField fld = it.next();
                DFFieldStructureCapability cap = 
                        DIFUtilities.findCapability(fld, DFFieldStructureCapability.class);
                if (cap != null) {
                    rs.getData().setValueForCurrentRow(fld.getId(), 
                            new MarvinStructure(mol, false));
                    // Only one structure field per entity receives the molecule.
                    break;
                }
            }
        }
    }
    
    @Override
    public void addItemToRow(String path, String table, String col, Object value) {
        if (shouldIgnore(path, table)) {
            LOG.log(Level.FINER, "ignoring item {0} {1}", new Object[]{path, table});
            return;
        }
        LOG.log(Level.FINER, "adding item {0} {1}", new Object[]{path, table});
        String mappedPath = mappings.get(path);
        String mappedTable;
        if (mappedPath == null) {
            mappedPath = path;
            mappedTable = table;
        } else {
            int pos = mappedPath.lastIndexOf("#");
            if (pos > 0) {
                mappedTable = mappedPath.substring(pos+1);
            } else {
                mappedTable = table;
            }
        }
        
        DBItemsTemplate.FieldDef fd = fieldMap.get(mappedTable+"#"+col);
        if ((fd == null) || (fd.field == null)) {
            LOG.log(Level.FINE, "  SKIPPING: {0}#{1} = {2} [{3} ]", 
                    new Object[]{mappedTable, col, String.valueOf(value), mappedPath});
            return;
        }
        // Substitutions run in list order, each on the previous result. An expression is split on
        // '/': one part is a regex whose matches are removed, and two parts are a regex and its
        // replacement. For example, "-/" splits to ["-"], since trailing empty parts are dropped,
        // and turns 1-2 into 12, while a/b/c throws.
        if ((value != null) && (! fd.substitutions.isEmpty())) {
            for (String expr : fd.substitutions) {
                String[] parts = expr.split("/");
                String s = value.toString();
                if (parts.length == 1) {
                    value = s.replaceAll(parts[0], "");
                } else if (parts.length == 2) {
                    value = s.replaceAll(parts[0], parts[1]);
                } else {
                    throw new IllegalStateException(
                        NbBundle.getMessage(RdfEntryBuilder.class, "MSG_SubstitutionExc"));
                }
            }
        }
        
        // Conversion happens after substitution, so the convertor receives the substituted string.
        Object convertedValue = fd.field.getConvertor().convert(value, null);
        LOG.log(Level.FINE, "  ADDING: {0}#{1} = {2} [{3} ]", 
                new Object[]{mappedTable, col, String.valueOf(convertedValue), mappedPath});
        // The lookup may create a child row set and push it onto the stack.
        RowSetData rsd = findRowSetFromStack(mappedPath, mappedTable);
        RowSetData.RowData rd = rsd.getData();
        rd.setValueForCurrentRow(fd.field.getId(), convertedValue);
    }
    
    @Override
    public void rowStarted(String path, String table) {
        LOG.log(Level.FINE, "started row {0} {1}", new Object[]{path, table});
        if (shouldIgnore(path, table)) {
            LOG.log(Level.FINE, "ignoring row {0} {1}", new Object[]{path, table});
            return;
        }
        
        LOG.log(Level.FINE, "started row {0} {1}", new Object[]{path, table});
        String mappedPath = mappings.get(path+"#"+table);
        String mappedTable = null;
        if (mappedPath == null) {
            mappedPath = path;
            mappedTable = table;
        } else {
            int pos = mappedPath.lastIndexOf("#");
            if (pos > 0) {
                mappedTable = mappedPath.substring(pos+1);
            } else {
                mappedTable = table;
            }
        }
        LOG.log(Level.FINE, "Row started for table {0} [{1} ]", new Object[]{mappedTable, mappedPath});
        if (! entityMap.containsKey(mappedTable)) {
            return;
        }
        RowSetData rs = findRowSetFromStack(mappedPath, mappedTable);
        rs.getData().startRow();
    }
    
    /**
     * Returns the text after the last '#', or the whole path when '#' is absent or appears only at
     * position 0; e.g. Compound#Batch gives Batch.
     */
    private String lastKeyFromPath(String path) {
        int pos = path.lastIndexOf("#");
        String key = null;
        if (pos > 0) {
            key = path.substring(pos+1);
        } else {
            return path;
        }
        return key;
    }
    
    /**
     * Finds or creates the row set for table under path by comparing against the top stack item.
     * An item whose path equals path#table is reused. When path equals the item's path, a table
     * that ends the path reuses the item; otherwise a child row set is linked and pushed. When
     * path equals the item's path#table, a child is linked from the child entity's relationship.
     * Anything else pops the item and retries; popping the root makes peek throw
     * EmptyStackException.
     */
    private RowSetData findRowSetFromStack(String path, String table) {
        LOG.log(Level.FINE, "LOOKING FOR: {0}->{1}  stack length: {2}", new Object[]{path, table, stack.size()});
        RowSetData rs = null;
        String newPath = path + "#" + table;
        String parentTable = lastKeyFromPath(path);
        
        StackItem item = stack.peek();
        if (LOG.isLoggable(Level.FINER)) {
            StringBuilder buf = new StringBuilder();
            buf.append("RowSet details:");
            buf.append("\npath         = ").append(path);
            buf.append("\ntable        = ").append(table);
            buf.append("\nitem.path    = ").append(item.path);
            buf.append("\nitem.parent  = ").append(item.parentTable);
            buf.append("\nitem.child   = ").append(item.childTable);
            buf.append("\nitem.rowSet  = ").append(item.rowSet);
            if (item.rowSet != null) {
                buf.append("\nrowSet.getData= ").append(item.rowSet.getData());
            }
            LOG.finer(buf.toString());
        }
        // Take a root item Compound. The call (Compound, Batch) pushes Compound#Batch, and
        // (Compound#Batch, Batch) then reuses it through the endsWith branch. After that,
        // (Compound, Sample) matches nothing, so it pops Compound#Batch and creates Sample under
        // the root.
        if (newPath.equals(item.path)) {
            // Just add the new data to the existing rowset
            rs = item.rowSet;
        } else if (path.equals(item.path)) {
            // Expand the existing rowset
            if (path.endsWith(table)) {
                rs = item.rowSet;
            } else {
                // First tries the relationship recorded on the child entity under the current
                // item's child table, linked as a dependent row set with field1 and field2 in
                // their stored order.
                DBItemsTemplate.EntityDef ed = entityMap.get(table);
                String etyId = ed.entity.getId();
                DBItemsTemplate.RelationshipDef rd = ed.relationships.get(item.childTable);
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "Relationship details:\nrd            = {0}", rd);
                }
                
                RowSetData.RelatedData dd = null;
                if (rd != null) {
                    dd = item.rowSet.getData().addDependentRowSet(etyId, locks.get(etyId), null, 
                        rd.field1, rd.field2, rd.match, rd.relationship.getId());
                } else {
                    // Look up the relationship from the parent entity's side
                    ed = entityMap.get(parentTable);
                    DBItemsTemplate.EntityDef ed2 = entityMap.get(table);
                    etyId = ed2.entity.getId();

                    rd = ed.relationships.get(table);
                    if (rd == null) {
                        throw new IllegalStateException(
                                NbBundle.getMessage(RdfEntryBuilder.class, "MSG_RelationshipNotFound",
                                item.parentTable, item.childTable));
                    }
                    // From the parent's side the fields are swapped. A MANY_TO_MANY relationship
                    // still yields a dependent row set, and any other type a required one. rd.type
                    // must name a DFRelationship.Type constant, or valueOf throws
                    // IllegalArgumentException.
                    DFRelationship.Type type = DFRelationship.Type.valueOf(rd.type);
                    if (type == DFRelationship.Type.MANY_TO_MANY) {
                        dd = item.rowSet.getData().addDependentRowSet(etyId, locks.get(etyId), null, 
                            rd.field2, rd.field1, rd.match, rd.relationship.getId());
                    } else {
                        dd = item.rowSet.getData().addRequiredRowSet(etyId, locks.get(etyId), null, 
                            rd.field2, rd.field1, rd.match, rd.relationship.getId());
                    }
                }
                rs = dd.getRows();
                // The new item's path is path#table and its parentTable is the last segment of
                // path, so later calls under this table resolve to it.
                StackItem si = new StackItem(newPath, parentTable, table, rs);
                stack.push(si);
                LOG.log(Level.FINE, "  CREATED {0} {1} {2}", new Object[]{si.path, si.parentTable, si.childTable});
            }
        } else if (path.equals(item.path +"#"+ table)) {
            DBItemsTemplate.EntityDef ed = entityMap.get(table);
            String etyId = ed.entity.getId();
            DBItemsTemplate.RelationshipDef rd = ed.relationships.get(item.childTable);
            if (rd == null) {
                // Expand the current item: that looks up the relationship from the parent entity's side
                return findRowSetFromStack(item.path, table);
            }
            
            RowSetData.RelatedData dd = item.rowSet.getData().addDependentRowSet(etyId, locks.get(etyId), null, 
                rd.field1, rd.field2, rd.match, rd.relationship.getId());
            rs = dd.getRows();
            StackItem si = new StackItem(path, parentTable, table, rs);
            stack.push(si);
            LOG.log(Level.FINE, "  CREATED {0} {1} {2}", new Object[]{si.path, si.parentTable, si.childTable});
        } else {
            // An item, once popped, is not revisited; a later call for that branch in the same
            // entry creates a new row set.
            stack.pop();
            return findRowSetFromStack(path, table);
        }
        return rs;
    }
    
    @Override
    protected void rowFinished(String path, String table) {
        LOG.log(Level.FINE, "  Row finished for table {0} [{1} ]", new Object[]{table, path});
    }
    
    @Override
    protected void handleRelationship(String path, String parent, String child, String type) {
        LOG.log(Level.FINE, "RELATIONSHIP {0} <- {1}", new Object[]{parent, child});
    }
    
    /**
     * Gives every handler the same root row set in list order; an exception from one handler stops
     * the rest.
     */
    protected void handleData(String origEntry) throws Exception {
        if (handlers != null) {
            Iterator<Handler> it = handlers.iterator();
            while (it.hasNext()) {
                it.next().handleEntry(rootRowSet, origEntry);
            }
        }
    }
    
    @Override
    protected void finish() {
        if (handlers != null) {
            Iterator<Handler> it = handlers.iterator();
            while (it.hasNext()) {
                it.next().finish();
            }
        }
        Iterator<DFLock> it = locks.values().iterator();
        while (it.hasNext()) {
            it.next().release();
        }
    }
    
    /**
     * Receives each completed entry through handleEntry, together with origEntry, and its finish
     * is called from the builder's finish.
     */
    public interface Handler {
        public void handleEntry(RowSetData rootRowSet, String origEntry) throws Exception;
        public void finish();
    }
    
    /**
     * One level of the row set tree: path is the '#'-joined path the row set was created for,
     * childTable is its table, and parentTable is the table above it (null for the root).
     */
    class StackItem {
        String path;
        String parentTable;
        String childTable;
        RowSetData rowSet;
        
        StackItem(String path, String parentTable, String childTable, RowSetData rowSet) {
            this.path = path;
            this.parentTable = parentTable;
            this.childTable = childTable;
            this.rowSet = rowSet;
        }
    }
}
