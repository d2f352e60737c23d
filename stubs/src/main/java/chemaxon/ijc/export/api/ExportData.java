/* Stand-in for the host application's export engine: reads the rows to export and turns values into text. */
package chemaxon.ijc.export.api;

import chemaxon.calculations.clean.Cleaner;
import chemaxon.formats.MolExporter;
import chemaxon.formats.MolImporter;
import chemaxon.struc.Molecule;

import com.chemaxon.ijc.export.api.config.ExportConfig;
import com.chemaxon.ijc.export.api.config.ExportTableFormat;
import com.google.common.base.Optional;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFFeedback;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.dml.DFResultSet;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The rows of the data source for the config's fields; to-many fields hold several cells. */
final class ExportData {

    static final String STRUCTURE_TYPE =
            "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBJChemStructureImpl";
    private static final int CHUNK = 200;

    final PlainExportDataSource dataSource;
    final ExportConfig config;
    final ExportTableFormat tableFormat;
    final List<DFField> fields = new ArrayList<>();
    private final DFEnvironmentRO env;
    private final Set<String> toManyEntityIds = new HashSet<>();

    ExportData(PlainExportDataSource dataSource, ExportConfig config, ExportTableFormat tableFormat,
            DFEnvironmentRO env) {
        this.dataSource = dataSource;
        this.config = config;
        this.tableFormat = tableFormat;
        this.env = env;
        for (String id : config.getExportedFieldIds()) {
            for (DFField field : dataSource.getExportedFields()) {
                if (field.getId().equals(id)) {
                    fields.add(field);
                    break;
                }
            }
        }
        if (fields.isEmpty()) {
            fields.addAll(dataSource.getExportedFields());
        }
        collectToMany(dataSource.getResultSet().getRootVertexState().getVertex(), false);
    }

    /** Notes the entities reached from the root through a to-many relationship. */
    private void collectToMany(DFDataTree.Vertex vertex, boolean toMany) {
        if (toMany) {
            toManyEntityIds.add(vertex.getEntity().getId());
        }
        for (DFDataTree.Edge edge : vertex.getEdges()) {
            DFRelationship.Type type = edge.getRelationshipDir().getType();
            collectToMany(edge.getDestination(),
                    toMany || type == DFRelationship.Type.ONE_TO_MANY || type == DFRelationship.Type.MANY_TO_MANY);
        }
    }

    /** Whether a root row can hold several values of the field. */
    boolean isToMany(DFField field) {
        return toManyEntityIds.contains(field.getEntity().getId());
    }

    static final class Cell {
        final Object value;
        final Object formattingValue;

        Cell(Object value, Object formattingValue) {
            this.value = value;
            this.formattingValue = formattingValue;
        }
    }

    /** One root row: the cells of each exported field, by field id. */
    static final class Record {
        final int index;
        final Map<String, List<Cell>> cells = new LinkedHashMap<>();

        Record(int index) {
            this.index = index;
        }

        List<Cell> get(DFField field) {
            List<Cell> list = cells.get(field.getId());
            return list == null ? List.of() : list;
        }

        /** Cells per field in the deepest branch: the number of lines the row takes. */
        int height() {
            int height = 1;
            for (List<Cell> list : cells.values()) {
                height = Math.max(height, list.size());
            }
            return height;
        }
    }

    interface RecordWriter {
        void write(Record record) throws Exception;
    }

    /** Reads the root rows in chunks, with their related rows, and hands each to the writer. */
    void forEachRecord(ExportRunner runner, RecordWriter writer) throws Exception {
        DFResultSet resultSet = dataSource.getResultSet();
        DFResultSet.VertexState rootState = resultSet.getRootVertexState();
        DFDataTree.Vertex root = rootState.getVertex();
        List<? extends Comparable<?>> ids = rootState.getIds();
        env.getFeedback().switchToDeterminate(ids.size());
        for (int from = 0; from < ids.size(); from += CHUNK) {
            List<? extends Comparable<?>> chunk = ids.subList(from, Math.min(ids.size(), from + CHUNK));
            Map<Comparable<?>, Map<String, Object>> rows = rootState.getData(chunk, env);
            for (int i = 0; i < chunk.size(); i++) {
                if (runner.isCanceled()) {
                    return;
                }
                Record record = new Record(from + i);
                Object id = chunk.get(i);
                addRow(record, root, rows.get(id));
                addChildren(record, resultSet, rootState, root, id);
                writer.write(record);
                env.getFeedback().progress(from + i + 1);
            }
        }
    }

    private void addChildren(Record record, DFResultSet resultSet, DFResultSet.VertexState state,
            DFDataTree.Vertex vertex, Object id) {
        for (DFDataTree.Edge edge : vertex.getEdges()) {
            DFDataTree.Vertex child = edge.getDestination();
            if (!hasExportedFields(child)) {
                continue;
            }
            DFResultSet.VertexState childState = resultSet.getVertexState(child);
            List<? extends Comparable<?>> childIds = state.getChildIds(id, edge);
            if (childIds.isEmpty()) {
                continue;
            }
            Map<Comparable<?>, Map<String, Object>> rows = childState.getData(childIds, env);
            for (Object childId : childIds) {
                addRow(record, child, rows.get(childId));
                addChildren(record, resultSet, childState, child, childId);
            }
        }
    }

    private void addRow(Record record, DFDataTree.Vertex vertex, Map<String, Object> row) {
        for (DFField field : fields) {
            if (belongsTo(field, vertex)) {
                Object value = row == null ? null : row.get(field.getId());
                Object formattingValue = null;
                if (row != null && tableFormat != null) {
                    Optional<String> cfFieldId = tableFormat.getConditionalFormattingFieldId(field.getId());
                    if (cfFieldId.isPresent()) {
                        formattingValue = row.get(cfFieldId.get());
                    }
                }
                record.cells.computeIfAbsent(field.getId(), k -> new ArrayList<>())
                        .add(new Cell(value, formattingValue));
            }
        }
    }

    private boolean hasExportedFields(DFDataTree.Vertex vertex) {
        for (DFField field : fields) {
            if (belongsTo(field, vertex)) {
                return true;
            }
        }
        for (DFDataTree.Edge edge : vertex.getEdges()) {
            if (hasExportedFields(edge.getDestination())) {
                return true;
            }
        }
        return false;
    }

    private static boolean belongsTo(DFField field, DFDataTree.Vertex vertex) {
        return field.getEntity().getId().equals(vertex.getEntity().getId());
    }

    static boolean isStructure(DFField field) {
        return STRUCTURE_TYPE.equals(field.getType());
    }

    /** The column title: the config's, else the view's header, else the field name. */
    String title(DFField field) {
        String title = config.getTitleForField(field.getId());
        if (title == null && tableFormat != null) {
            ExportTableFormat.HeaderFormatInfo header = tableFormat.getHeaderFormatInfo(field.getId());
            if (header != null) {
                title = header.getText();
            }
        }
        return title != null ? title : field.getName();
    }

    ExportTableFormat.TextFormatInfo formatInfo(DFField field, Cell cell) {
        if (tableFormat == null || cell.value == null) {
            return null;
        }
        return tableFormat.getTextFormatInfo(field.getId(), cell.value, cell.formattingValue);
    }

    /** A non-structure value as the views show it. */
    String text(DFField field, Cell cell) {
        Object value = cell.value;
        if (value == null) {
            return "";
        }
        ExportTableFormat.TextFormatInfo info = formatInfo(field, cell);
        if (info != null && info.getValueAsText() != null) {
            return info.getValueAsText();
        }
        if (value instanceof Number && tableFormat != null) {
            String pattern = tableFormat.getNumberFormatPattern(field.getId());
            if (pattern != null) {
                return new DecimalFormat(pattern).format(value);
            }
        }
        return plainText(value);
    }

    static String plainText(Object value) {
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof byte[]) {
            return Base64.getEncoder().encodeToString((byte[]) value);
        }
        if (value instanceof Object[]) {
            return String.join(", ", Arrays.stream((Object[]) value).map(String::valueOf).toList());
        }
        if (value instanceof Collection) {
            return String.join(", ", ((Collection<?>) value).stream().map(String::valueOf).toList());
        }
        return value.toString();
    }

    /** The molecule of a structure value: a molecule, or a structure in any readable format. */
    static Molecule molecule(Object value) throws Exception {
        if (value instanceof Molecule) {
            return (Molecule) value;
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        return MolImporter.importMol(value.toString());
    }

    /**
     * A structure value written in the format, e.g. "smiles" or "mol:V3"; empty for no structure.
     * A structure that cannot be written is reported as a warning and left empty.
     */
    String structure(Object value, String format) {
        try {
            Molecule mol = molecule(value);
            if (mol == null) {
                return "";
            }
            String base = format.split(":")[0].toLowerCase();
            if (mol.getDim() == 0 && !mol.isEmpty() && List.of("mol", "sdf", "rxn", "rdf", "mrv").contains(base)) {
                // a structure read from SMILES has no coordinates: lay it out for the drawn formats
                Cleaner.clean(mol, 2, null);
            }
            return MolExporter.exportToFormat(mol, format).stripTrailing();
        } catch (Exception e) {
            warn("Cannot write a structure in format " + format, e);
            return "";
        }
    }

    void warn(String message, Exception e) {
        env.getFeedback().addMessage(DFFeedback.Type.WARNING, message + ": " + e.getMessage(), e);
    }

    /** The field's cells as text, structures in the format; several cells joined by the separator. */
    String joined(Record record, DFField field, String structureFormat, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Cell cell : record.get(field)) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(isStructure(field) ? structure(cell.value, structureFormat) : text(field, cell));
        }
        return sb.toString();
    }
}
