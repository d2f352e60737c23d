/* Stand-in for the chemistry toolkit's Excel workbook reader: the structures in a range of a sheet. */
package chemaxon.formats.documents.jchemexcel;

import java.io.IOException;
import java.util.List;

public interface IWorkbookReader {

    void setStartRowIndex(int index);

    void setEndRowIndex(int index);

    void setStartColumnIndex(int index);

    void setEndColumnIndex(int index);

    /** The structure cells of the sheet within the range, row by row. */
    List<IMoleculeMap> read(String sheetName) throws IOException;
}
