/* Stand-in for the host application's export engine: the rows of a result set and the fields to export. */
package chemaxon.ijc.export.api;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PlainExportDataSource {

    private final DFResultSet resultSet;
    private final List<DFField> fields;

    private PlainExportDataSource(DFResultSet resultSet, List<? extends DFField> fields) {
        this.resultSet = resultSet;
        this.fields = new ArrayList<>(fields);
    }

    public static PlainExportDataSource create(DFResultSet resultSet, List<? extends DFField> fields) {
        return new PlainExportDataSource(resultSet, fields);
    }

    DFResultSet getResultSet() {
        return resultSet;
    }

    /** Number of rows of the root vertex. */
    public int getSize() {
        return resultSet.getRootVertexState().getIds().size();
    }

    public String getName() {
        DFDataTree dataTree = getDataTree();
        return dataTree != null ? dataTree.getName() : getEntity().getName();
    }

    public DFEntity getEntity() {
        return resultSet.getRootVertexState().getVertex().getEntity();
    }

    public DFDataTree getDataTree() {
        return resultSet.getDataTree();
    }

    public List<? extends DFField> getExportedFields() {
        return fields;
    }

    public DFField[] findFieldsOfType(String[] types) {
        List<String> wanted = Arrays.asList(types);
        List<DFField> found = new ArrayList<>();
        for (DFField field : fields) {
            if (wanted.contains(field.getType())) {
                found.add(field);
            }
        }
        return found.toArray(new DFField[0]);
    }
}
