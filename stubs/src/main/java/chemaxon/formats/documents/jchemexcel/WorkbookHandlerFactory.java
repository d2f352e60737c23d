/* Stand-in for the chemistry toolkit's Excel workbook handler factory. A structure cell is a formula
   cell whose formula mentions "jchem" (any case); its structure text (SMILES, molfile, InChI, ...)
   is the formula's cached text result or, if that is empty, the formula's first string literal. */
package chemaxon.formats.documents.jchemexcel;

import chemaxon.formats.MolImporter;
import chemaxon.struc.Molecule;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public final class WorkbookHandlerFactory {

    private static final Pattern STRING_LITERAL = Pattern.compile("\"((?:[^\"]|\"\")*)\"");

    private WorkbookHandlerFactory() {
    }

    public static IWorkbookReader createWorkbookReader(InputStream is) throws IOException {
        return new Reader(WorkbookFactory.create(is));
    }

    private static final class Reader implements IWorkbookReader {

        private final Workbook workbook;
        private int startRow;
        private int endRow = Integer.MAX_VALUE;
        private int startColumn;
        private int endColumn = Integer.MAX_VALUE;

        Reader(Workbook workbook) {
            this.workbook = workbook;
        }

        @Override
        public void setStartRowIndex(int index) {
            startRow = index;
        }

        @Override
        public void setEndRowIndex(int index) {
            endRow = index;
        }

        @Override
        public void setStartColumnIndex(int index) {
            startColumn = index;
        }

        @Override
        public void setEndColumnIndex(int index) {
            endColumn = index;
        }

        @Override
        public List<IMoleculeMap> read(String sheetName) throws IOException {
            Sheet sheet = workbook.getSheet(sheetName);
            if (sheet == null) {
                throw new IOException("No sheet " + sheetName);
            }
            List<IMoleculeMap> list = new ArrayList<>();
            for (Row row : sheet) {
                if (row.getRowNum() < startRow || row.getRowNum() > endRow) {
                    continue;
                }
                for (Cell cell : row) {
                    if (cell.getColumnIndex() < startColumn || cell.getColumnIndex() > endColumn
                            || cell.getCellType() != CellType.FORMULA
                            || !cell.getCellFormula().toLowerCase(Locale.ROOT).contains("jchem")) {
                        continue;
                    }
                    Molecule mol = MolImporter.importMol(structureText(cell));
                    list.add(() -> () -> mol);
                }
            }
            return list;
        }

        private static String structureText(Cell cell) {
            if (cell.getCachedFormulaResultType() == CellType.STRING && !cell.getStringCellValue().isBlank()) {
                return cell.getStringCellValue();
            }
            Matcher m = STRING_LITERAL.matcher(cell.getCellFormula());
            return m.find() ? m.group(1).replace("\"\"", "\"") : "";
        }
    }
}
