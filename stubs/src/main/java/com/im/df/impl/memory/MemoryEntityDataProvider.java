/*
 * Part of the in-memory stand-in for the host application's data layer: the rows of one entity, kept in
 * memory by id. Each stored value is the field's convertor result; a structure table refuses a structure
 * that does not fit its table type, and a missing structure unless empty structures are allowed.
 */
package com.im.df.impl.memory;

import chemaxon.formats.MolImporter;
import chemaxon.jchem.db.TableTypeConstants;
import chemaxon.jchem.db.UpdateHandler;
import chemaxon.struc.Molecule;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.Operators;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.DFUpdateInfo;
import com.im.df.api.support.DFUpdateResult;
import com.im.df.api.support.SortDirective;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MemoryEntityDataProvider implements DFEntityDataProvider {

    private final MemoryEntity entity;
    private final MemoryLockable lockable;
    private final Map<Integer, Map<String, Object>> rows = new LinkedHashMap<>();
    private int lastId;

    MemoryEntityDataProvider(MemoryEntity entity) {
        this.entity = entity;
        this.lockable = new MemoryLockable("Data of " + entity.getName());
    }

    @Override
    public DFLockable getLockable() {
        return lockable;
    }

    @Override
    public synchronized int getRowCount(DFEnvironmentRO env) {
        return rows.size();
    }

    @Override
    public synchronized List<Integer> queryForIds(DFTermExpression query, SortDirective sort, DFEnvironmentRO env) {
        List<Integer> result = new ArrayList<>();
        for (Map.Entry<Integer, Map<String, Object>> e : rows.entrySet()) {
            if (matches(query, e.getValue())) {
                result.add(e.getKey());
            }
        }
        return result;
    }

    private boolean matches(DFTermExpression query, Map<String, Object> row) {
        if (query.getOperator() == null) {
            return true;
        } else if (query.getOperator() == Operators.AND) {
            for (DFTermExpression child : query.getChildren()) {
                if (!matches(child, row)) {
                    return false;
                }
            }
            return true;
        } else if (query.getOperator() == Operators.EQUALS) {
            DFField field = query.getField();
            if (field.getEntity() != entity) {
                throw new IllegalArgumentException("Field " + field.getName() + " is not a field of " + entity.getName());
            }
            return valuesEqual(row.get(field.getId()), field.getConvertor().convert(query.getValues()[0], null));
        }
        throw new IllegalArgumentException("Unsupported operator: " + query.getOperator());
    }

    private static boolean valuesEqual(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number x && b instanceof Number y) {
            return Double.compare(x.doubleValue(), y.doubleValue()) == 0;
        }
        if (a instanceof Date x && b instanceof Date y) {
            return x.getTime() == y.getTime();
        }
        if (a instanceof Object[] x && b instanceof Object[] y) {
            return Arrays.equals(x, y);
        }
        return a.equals(b);
    }

    @Override
    public DFUpdateInfo insert(Map<String, Object> values, Map<String, Object> options, DFEnvironmentRW env) {
        try {
            return new DFUpdateInfo(store(withChiralFlag(values, options)), false, null);
        } catch (RuntimeException ex) {
            return new DFUpdateInfo(null, false, ex);
        }
    }

    @Override
    public List<DFUpdateInfo> insert(List<Map<String, Object>> values, Map<String, Object> options, DFEnvironmentRW env) {
        List<DFUpdateInfo> result = new ArrayList<>();
        for (Map<String, Object> row : values) {
            result.add(insert(row, options, env));
        }
        return result;
    }

    /** With the import option "setChiralFlag" the molfiles of the row are marked chiral (counts line). */
    private static Map<String, Object> withChiralFlag(Map<String, Object> values, Map<String, Object> options) {
        if (options == null || !Boolean.TRUE.equals(options.get("setChiralFlag"))) {
            return values;
        }
        Map<String, Object> result = new LinkedHashMap<>(values);
        for (Map.Entry<String, Object> e : result.entrySet()) {
            String[] lines = e.getValue() instanceof MarvinStructure s ? s.toString().split("\n", -1) : new String[0];
            if (lines.length > 3 && lines[3].length() >= 15 && lines[3].contains("V2000")) {
                lines[3] = lines[3].substring(0, 12) + "  1" + lines[3].substring(15);
                e.setValue(new MarvinStructure(String.join("\n", lines), false));
            }
        }
        return result;
    }

    /** Stores a new row and gives its id. */
    synchronized Integer store(Map<String, Object> values) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (DFField field : entity.fields.getItems()) {
            row.put(field.getId(), null);
        }
        row.putAll(checked(values));
        checkStructure(row, true);
        Integer id = ++lastId;
        row.put(entity.idField.getId(), id);
        rows.put(id, row);
        return id;
    }

    /** The values converted by their fields; the id field is left out, as the store values it. */
    private Map<String, Object> checked(Map<String, Object> values) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            DFField field = entity.fields.findItemById(e.getKey());
            if (field == null) {
                throw new IllegalArgumentException("No field " + e.getKey() + " in " + entity.getName());
            }
            if (field != entity.idField) {
                Object value = field.getConvertor().convert(e.getValue(), null);
                int length = ((MemoryField) field).length;
                if (value instanceof String s && length > 0 && s.length() > length) {
                    throw new IllegalArgumentException("Value of " + field.getName() + " longer than " + length + " characters");
                }
                result.put(field.getId(), value);
            }
        }
        return result;
    }

    private void checkStructure(Map<String, Object> row, boolean whole) {
        if (!entity.isStructureTable()) {
            return;
        }
        for (DFField field : entity.fields.getItems()) {
            if (((MemoryField) field).kind != FieldKind.STRUCTURE || (!whole && !row.containsKey(field.getId()))) {
                continue;
            }
            Object structure = row.get(field.getId());
            Molecule mol = null;
            if (structure != null && !structure.toString().isBlank()) {
                try {
                    mol = MolImporter.importMol(structure.toString());
                } catch (Exception ex) {
                    throw new IllegalArgumentException("Cannot read the structure: " + ex.getMessage(), ex);
                }
            }
            if (mol == null || mol.isEmpty()) {
                if (!entity.emptyStructuresAllowed) {
                    throw new IllegalArgumentException("Empty structures are not allowed in " + entity.getName());
                }
            } else if (!UpdateHandler.isInsertable(mol, entity.jchemTableType, entity.emptyStructuresAllowed)) {
                throw new IllegalArgumentException("The structure does not fit a table of "
                        + TableTypeConstants.TABLE_TYPE_NAMES[entity.jchemTableType]);
            }
        }
    }

    @Override
    public synchronized Map<DFUpdateDescription, DFUpdateResult> update(List<DFUpdateDescription> updates,
            DFEnvironmentRW env, boolean stopOnFirstError) {
        Map<DFUpdateDescription, DFUpdateResult> results = new LinkedHashMap<>();
        for (DFUpdateDescription update : updates) {
            try {
                if (update.getEntity() != entity) {
                    throw new IllegalArgumentException("Not an update of " + entity.getName());
                }
                Map<String, Object> values = checked(update.getValues());
                checkStructure(values, false);
                for (Comparable<?> id : update.getIds()) {
                    Map<String, Object> row = rows.get(id);
                    if (row == null) {
                        throw new IllegalArgumentException("No row " + id + " in " + entity.getName());
                    }
                    row.putAll(values);
                }
                results.put(update, new DFUpdateResult(null));
            } catch (RuntimeException ex) {
                results.put(update, new DFUpdateResult(ex));
                if (stopOnFirstError) {
                    break;
                }
            }
        }
        return results;
    }

    @Override
    public synchronized void deleteIds(List<? extends Comparable<?>> ids, DFEnvironmentRW env) {
        for (Comparable<?> id : ids) {
            rows.remove(id);
        }
    }

    @Override
    public void reloadData() {
        entity.schema.dataProvider.requery(entity);
    }

    /** Copies of the stored rows (field id to value), by id; ids no longer stored are left out. */
    synchronized Map<Comparable<?>, Map<String, Object>> getRows(List<? extends Comparable<?>> ids) {
        Map<Comparable<?>, Map<String, Object>> result = new LinkedHashMap<>();
        for (Comparable<?> id : ids) {
            Map<String, Object> row = rows.get(id);
            if (row != null) {
                result.put(id, new LinkedHashMap<>(row));
            }
        }
        return result;
    }

    synchronized Object getValue(Integer id, String fieldId) {
        Map<String, Object> row = rows.get(id);
        return row == null ? null : row.get(fieldId);
    }

    /** The ids of the rows whose field holds a value equal to {@code value}. */
    synchronized List<Integer> findIds(String fieldId, Object value) {
        List<Integer> result = new ArrayList<>();
        for (Map.Entry<Integer, Map<String, Object>> e : rows.entrySet()) {
            if (value != null && valuesEqual(e.getValue().get(fieldId), value)) {
                result.add(e.getKey());
            }
        }
        return result;
    }

    synchronized void delete(Integer id) {
        rows.remove(id);
    }

    synchronized void removeValues(String fieldId) {
        for (Map<String, Object> row : rows.values()) {
            row.remove(fieldId);
        }
    }
}
