/* Stand-in for the host application's export engine: writes .xlsx workbooks with POI, structures drawn by CDK. */
package chemaxon.ijc.export.api;

import chemaxon.struc.Molecule;

import com.chemaxon.ijc.export.api.config.ExcelConfig;
import com.chemaxon.ijc.export.api.config.ExcelStructureFormat;
import com.chemaxon.ijc.export.api.config.ExportTableFormat;
import com.google.common.base.Optional;
import com.im.df.api.ddl.DFField;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.SwingConstants;

import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openscience.cdk.depict.Depiction;
import org.openscience.cdk.depict.DepictionGenerator;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.renderer.color.UniColor;

final class ExcelExporter extends FileExporter {

    private static final int MAX_TEXT = 32767;

    @Override
    public boolean supports(PlainExportDataSource dataSource) {
        return true;
    }

    @Override
    void write(ExportData data, OutputStream out, ExportRunner runner) throws Exception {
        ExcelConfig config = (ExcelConfig) data.config;
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            new Sheet(data, config, workbook).write(runner);
            workbook.write(out);
        }
    }

    private static final class Sheet {
        private final ExportData data;
        private final ExcelConfig config;
        private final XSSFWorkbook workbook;
        private final XSSFSheet sheet;
        private final XSSFDrawing drawing;
        private final Map<String, XSSFCellStyle> styles = new HashMap<>();
        private final ExcelStructureFormat format;
        private final int width;
        private final int height;
        private int rowIndex;

        Sheet(ExportData data, ExcelConfig config, XSSFWorkbook workbook) {
            this.data = data;
            this.config = config;
            this.workbook = workbook;
            this.sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(data.dataSource.getName()));
            this.drawing = sheet.createDrawingPatriarch();
            this.format = config.getStructureFormat() != null ? config.getStructureFormat() : ExcelStructureFormat.TEXT;
            this.width = Math.max(10, config.getStructureSizeWidth());
            this.height = Math.max(10, config.getStructureSizeHeight());
        }

        private boolean images() {
            // without the spreadsheet add-in its structure cells are drawn as pictures too
            return format.isImage() || format == ExcelStructureFormat.JC4XL;
        }

        void write(ExportRunner runner) throws Exception {
            writeHeader();
            boolean imageRows = images() && data.fields.stream().anyMatch(ExportData::isStructure);
            Optional<Integer> rowHeight = data.tableFormat == null ? Optional.absent() : data.tableFormat.getRowHeight();
            data.forEachRecord(runner, record -> {
                for (int line = 0; line < record.height(); line++) {
                    XSSFRow row = sheet.createRow(rowIndex);
                    if (imageRows) {
                        row.setHeightInPoints(height * 0.75f + 2);
                    } else if (rowHeight.isPresent()) {
                        row.setHeightInPoints(rowHeight.get() * 0.75f);
                    }
                    for (int col = 0; col < data.fields.size(); col++) {
                        DFField field = data.fields.get(col);
                        List<ExportData.Cell> cells = record.get(field);
                        ExportData.Cell cell = null;
                        if (line < cells.size() && (line == 0 || data.isToMany(field))) {
                            cell = cells.get(line);
                        } else if (line > 0 && !data.isToMany(field) && config.isRepeatRows() && !cells.isEmpty()) {
                            cell = cells.get(0);
                        }
                        if (cell != null && cell.value != null) {
                            writeCell(row, col, field, cell);
                        }
                    }
                    rowIndex++;
                }
            });
        }

        private void writeHeader() {
            XSSFRow row = sheet.createRow(rowIndex++);
            for (int col = 0; col < data.fields.size(); col++) {
                DFField field = data.fields.get(col);
                XSSFCell cell = row.createCell(col);
                cell.setCellValue(data.title(field));
                ExportTableFormat.HeaderFormatInfo header = data.tableFormat == null ? null
                        : data.tableFormat.getHeaderFormatInfo(field.getId());
                if (header != null) {
                    int swing = header.getAlignment() == 1 ? SwingConstants.CENTER
                            : header.getAlignment() == 2 ? SwingConstants.RIGHT : SwingConstants.LEFT;
                    cell.setCellStyle(style(header.getFont(), null, header.getBackground(), swing, -1, false, null));
                } else {
                    cell.setCellStyle(style(new Font(Font.SANS_SERIF, Font.BOLD, 11), null, null, -1, -1, false, null));
                }
                if (ExportData.isStructure(field) && images()) {
                    sheet.setColumnWidth(col, Math.min(255 * 256, width * 256 / 7 + 256));
                } else if (data.tableFormat != null && data.tableFormat.getColumnWidth(field.getId()).isPresent()) {
                    sheet.setColumnWidth(col, Math.min(255 * 256, data.tableFormat.getColumnWidth(field.getId()).get() * 256 / 7));
                }
            }
        }

        private void writeCell(XSSFRow row, int col, DFField field, ExportData.Cell value) {
            XSSFCell cell = row.createCell(col);
            if (ExportData.isStructure(field)) {
                if (images()) {
                    addPicture(col, value.value);
                } else {
                    String format = config.getStructureTextFormat() == null || config.getStructureTextFormat().isEmpty()
                            ? "smiles" : config.getStructureTextFormat();
                    cell.setCellValue(limit(data.structure(value.value, format)));
                    cell.setCellStyle(style(null, null, null, -1, SwingConstants.TOP, true, null));
                }
                return;
            }
            ExportTableFormat.TextFormatInfo info = data.formatInfo(field, value);
            String pattern = data.tableFormat == null ? null : data.tableFormat.getNumberFormatPattern(field.getId());
            Object v = value.value;
            if (v instanceof Number) {
                cell.setCellValue(((Number) v).doubleValue());
            } else if (v instanceof Date) {
                cell.setCellValue((Date) v);
                pattern = "yyyy-mm-dd hh:mm:ss";
            } else if (v instanceof Boolean) {
                cell.setCellValue((Boolean) v);
            } else {
                cell.setCellValue(limit(data.text(field, value)));
                pattern = null;
            }
            if (info != null) {
                cell.setCellStyle(style(info.getFont(), info.getForeground(), info.getBackground(),
                        info.getHorizontalAlignment(), info.getVerticalAlignment(), info.getLineWrap(), pattern));
            } else if (pattern != null) {
                cell.setCellStyle(style(null, null, null, -1, -1, false, pattern));
            }
        }

        private static String limit(String text) {
            return text.length() > MAX_TEXT ? text.substring(0, MAX_TEXT) : text;
        }

        private void addPicture(int col, Object value) {
            try {
                byte[] picture = picture(value);
                if (picture == null) {
                    return;
                }
                int type = format == ExcelStructureFormat.JPEG ? Workbook.PICTURE_TYPE_JPEG : Workbook.PICTURE_TYPE_PNG;
                int index = workbook.addPicture(picture, type);
                XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0, 0, 0, col, rowIndex, col + 1, rowIndex + 1);
                anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_AND_RESIZE);
                drawing.createPicture(anchor, index);
            } catch (Exception e) {
                data.warn("Cannot draw a structure", e);
            }
        }

        /**
         * Draws the structure with CDK at the configured size. For image formats the text field
         * holds drawing options, separated by commas: "numbers" (atom numbers), "mono" (black atoms).
         */
        private byte[] picture(Object value) throws Exception {
            Molecule mol = ExportData.molecule(value);
            if (mol == null || mol.isEmpty()) {
                return null;
            }
            DepictionGenerator generator = new DepictionGenerator().withSize(width, height).withFillToFit();
            String options = format.isImage() && config.getStructureTextFormat() != null
                    ? config.getStructureTextFormat().toLowerCase(Locale.ROOT) : "";
            for (String option : options.split("[,;\\s]+")) {
                if (option.equals("numbers")) {
                    generator = generator.withAtomNumbers();
                } else if (option.equals("mono")) {
                    generator = generator.withAtomColors(new UniColor(Color.BLACK));
                }
            }
            Depiction depiction = mol.getReaction() != null ? generator.depict((IReaction) mol.getReaction().clone())
                    : generator.depict(mol.getAtomContainer().clone());
            BufferedImage drawn = depiction.toImg();
            BufferedImage image = new BufferedImage(drawn.getWidth(), drawn.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.drawImage(drawn, 0, 0, null);
            g.dispose();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(image, format == ExcelStructureFormat.JPEG ? "jpg" : "png", bytes);
            return bytes.toByteArray();
        }

        /** A cell style for the view's text format; alignments are Swing constants, -1 for none. */
        private XSSFCellStyle style(Font font, Color foreground, Color background, int horizontal,
                int vertical, boolean wrap, String pattern) {
            String key = font + "|" + foreground + "|" + background + "|" + horizontal + "|" + vertical
                    + "|" + wrap + "|" + pattern;
            XSSFCellStyle style = styles.get(key);
            if (style != null) {
                return style;
            }
            style = workbook.createCellStyle();
            if (font != null || foreground != null) {
                XSSFFont xfont = workbook.createFont();
                if (font != null) {
                    xfont.setFontName(font.getFamily());
                    xfont.setFontHeightInPoints((short) font.getSize());
                    xfont.setBold(font.isBold());
                    xfont.setItalic(font.isItalic());
                }
                if (foreground != null) {
                    xfont.setColor(new XSSFColor(foreground, new DefaultIndexedColorMap()));
                }
                style.setFont(xfont);
            }
            if (background != null) {
                style.setFillForegroundColor(new XSSFColor(background, new DefaultIndexedColorMap()));
                style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            }
            switch (horizontal) {
                case SwingConstants.CENTER -> style.setAlignment(HorizontalAlignment.CENTER);
                case SwingConstants.RIGHT, SwingConstants.TRAILING -> style.setAlignment(HorizontalAlignment.RIGHT);
                case SwingConstants.LEFT, SwingConstants.LEADING -> style.setAlignment(HorizontalAlignment.LEFT);
                default -> { }
            }
            switch (vertical) {
                case SwingConstants.TOP -> style.setVerticalAlignment(VerticalAlignment.TOP);
                case SwingConstants.CENTER -> style.setVerticalAlignment(VerticalAlignment.CENTER);
                case SwingConstants.BOTTOM -> style.setVerticalAlignment(VerticalAlignment.BOTTOM);
                default -> { }
            }
            style.setWrapText(wrap);
            if (pattern != null) {
                style.setDataFormat(workbook.createDataFormat().getFormat(pattern));
            }
            styles.put(key, style);
            return style;
        }
    }
}
