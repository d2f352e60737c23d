/*
 * Records how on-screen widgets show each field, keyed by field id, so the export engine can
 * reproduce text formatting, number patterns, conditional-formatting sources and column headers.
 * The widget constructor reads renderers, column widths, row height and header styles from table,
 * sheet and designer-form widgets, and it does this once. After that the query methods only look
 * up these maps. Where two widgets show the same field, the first one visited wins, because every
 * map is filled with putIfAbsent.
 */
package com.im.ijc.io.export;

import com.chemaxon.ijc.export.api.config.ExportTableFormat;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.im.df.api.ddl.DFField;
import com.im.ijc.core.api.renderers.IJCWidgetTextRenderer;
import com.im.ijc.core.api.renderers.RenderersBinding;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.widgets.sheet.WBSheet;
import com.im.ijc.widgets.sheet.WBSheetRowSettings;
import com.im.ijc.widgets.sheet.WBSheetTable;
import com.im.ijc.widgets.table.WBTable;
import com.im.ijc.widgets.table.WBTableColumn;
import com.im.ijc.widgets.table.WBTableWidget;

import java.awt.Color;
import java.awt.Font;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

import javax.swing.SwingConstants;
import javax.swing.table.TableColumn;

public class ExportTableFormatImpl implements ExportTableFormat {

	private ConcurrentMap<String, Integer> columnsWidths = Maps.newConcurrentMap();
	private ConcurrentMap<String, IJCWidgetTextRenderer> fieldsRenderers = Maps.newConcurrentMap();
	private ConcurrentMap<String, HeaderFormatInfo> headerFormats = Maps.newConcurrentMap();
	
	private Integer rowHeight = null;

	/**
	 * Copies widths, renderers and row height from another format and uses the given header formats.
	 * @param tableFormat
	 * @param hFs
	 */
	public ExportTableFormatImpl(ExportTableFormat tableFormat, ConcurrentMap<String, HeaderFormatInfo> hFs) {
		// The source must itself be an ExportTableFormatImpl or the cast throws. The width and
		// renderer maps are shared with it by reference, not copied, so later puts through either
		// object are seen by both.
		ExportTableFormatImpl etf = (ExportTableFormatImpl) tableFormat;
		this.columnsWidths = etf.columnsWidths;
		this.fieldsRenderers = etf.fieldsRenderers;
		this.rowHeight = etf.rowHeight;
		this.headerFormats = hFs;
	}
	
	/**
	 * The order of allWidgets decides which widget's settings a shared field takes. Row height
	 * comes from the first table widget or designer handle met.
	 */
	ExportTableFormatImpl(Collection<? extends IJCWidget> allWidgets) {
		Preconditions.checkNotNull(allWidgets, "All widgets collection is null");
		for (IJCWidget widget : allWidgets) {
			final List<? extends DFField> widgetFields = widget
					.getBoundFields();
			final IJCWidget.RendererProvider rendererProvider = widget.getLookup()
					.lookup(IJCWidget.RendererProvider.class);
			if (rendererProvider != null) {
				for (DFField field : widgetFields) {
					Object rendererForField = rendererProvider
							.getRendererForField(field);
					// Only text renderers are kept. A field whose renderer is of another kind
					// later gets no text format and no number pattern.
					if (rendererForField instanceof IJCWidgetTextRenderer) {
						IJCWidgetTextRenderer ijcWidgetTextRenderer = (IJCWidgetTextRenderer) rendererForField;
						fieldsRenderers.putIfAbsent(field.getId(),
									ijcWidgetTextRenderer);
					}
				}
			}
			if (widget instanceof WBTableWidget) {
				final WBTable table = (WBTable) ((WBTableWidget) widget)
						.getTable();
				// A table widget without a table still contributes its renderers, but no widths or
				// headers.
				if (table == null) {
					continue;
				}
				if (rowHeight == null) {
					rowHeight = table.getRowHeight();
				}
				final Enumeration<TableColumn> tableColumns = table.getColumnModel()
						.getColumns();
				while (tableColumns.hasMoreElements()) {
					// Every column must be a WBTableColumn bound to a field, or the cast or getId
					// fails.
					final WBTableColumn tableColumn = (WBTableColumn) tableColumns
							.nextElement();
					final DFField field = tableColumn.getField();
					columnsWidths.putIfAbsent(field.getId(),
								tableColumn.getWidth());
					
					HeaderFormatInfo headerFormatInfo = new HeaderFormatInfoImpl(tableColumn.getHeaderTitle(), tableColumn.getHeaderFont(), tableColumn.getHeaderAlignment(), tableColumn.getHeaderBackgroundColorOrDefault());
					
					headerFormats.putIfAbsent(field.getId(), headerFormatInfo);
				}
 			} else if (widget instanceof WBSheet) {
				final WBSheet sheetWidget = (WBSheet) widget;
				final WBSheetTable table = sheetWidget.getTable();
				if (table == null) {
					continue;
				}
				// A sheet lists its fields as rows, so the width of its first column, which holds
				// the values, becomes the width of every field in the sheet.
				Enumeration<TableColumn> tableColumns = table.getColumnModel()
						.getColumns();
				final TableColumn valuesColumn = tableColumns
						.nextElement();
				int columnsWidth = valuesColumn.getWidth();
				final List<WBSheetRowSettings> rowsSettings = sheetWidget
						.getWidgetSettings().getRows();
				int i = 0;
				for (WBSheetRowSettings rowSettings : rowsSettings) {
					// Rows and bound fields are paired by position, so row i titles bound field i.
					// The bound-field list must be at least as long as the row list.
					final DFField field = sheetWidget
							.getBoundFields().get(i);
					columnsWidths.putIfAbsent(field.getId(), columnsWidth);
					
					// Sheet headers carry only the row title: no font, left alignment and a white
					// background.
					HeaderFormatInfo headerFormatInfo = new HeaderFormatInfoImpl(rowSettings.getTitle());
					headerFormats.putIfAbsent(field.getId(), headerFormatInfo);
					i++;
				}
			} else {
				final IJCWidget.DesignerHandle designerHandle = widget
						.getLookup().lookup(IJCWidget.DesignerHandle.class);
				if (designerHandle != null) {
					// For other widgets with a designer handle, the browse-mode component's height
					// and width stand in for the row height and for every bound field's column
					// width.
					if (rowHeight == null) {
						rowHeight = designerHandle.getBrowseModeComponent()
								.getHeight();
					}
					for (DFField field : widgetFields) {
						columnsWidths.putIfAbsent(field.getId(),
								designerHandle.getBrowseModeComponent()
										.getWidth());
					}
				}
			}
		}
	}

	@Override
	public Optional<Integer> getColumnWidth(String fieldId) {
		return Optional.absent();
	}

	@Override
	public Optional<Integer> getRowHeight() {
		return Optional.absent();
	}

	@Override
	public TextFormatInfo getTextFormatInfo(String fieldId, Object value, Object formattingValue) {
		final IJCWidgetTextRenderer renderer = fieldsRenderers
				.get(fieldId);
		if (renderer == null) {
			return null;
		}
		return new TextFormatInfoImpl(value, formattingValue, renderer);
	}

	@Override
	public String getNumberFormatPattern(String fieldId) {
		final IJCWidgetTextRenderer renderer = fieldsRenderers.get(fieldId);
		if (renderer == null) {
			return null;
		}
		return renderer.getExportNumberFormatPattern();
	}

	@Override
	public Optional<String> getConditionalFormattingFieldId(final String fieldId) {
		Preconditions.checkNotNull(fieldId, "fieldId");
		IJCWidgetTextRenderer renderer = fieldsRenderers
				.get(fieldId);
		if (renderer != null) {
			RenderersBinding.Classifier classifier = renderer
					.getLookup().lookup(
							RenderersBinding.Classifier.class);
			if (classifier != null) {
				final List<? extends DFField> fields = classifier
						.getFieldsRequiredForCF();
				if (!fields.isEmpty()) {
					DFField field = fields.get(0);
					return Optional.of(field.getId());
				}
			}
		}
		return Optional.absent();
	}
	
	@Override
	public HeaderFormatInfo getHeaderFormatInfo(final String fieldId) {
		return headerFormats.get(fieldId);
	}

	/**
	 * Wraps the renderer's text format for one value. The format is computed once in the
	 * constructor, and every getter reads that snapshot.
	 */
	private final class TextFormatInfoImpl implements
			ExportTableFormat.TextFormatInfo {
		private final IJCWidgetTextRenderer.TextFormatInfo format;

		private TextFormatInfoImpl(Object value, Object formattingValue,
				IJCWidgetTextRenderer renderer) {
			RenderersBinding.Classifier classifier = renderer
					.getLookup().lookup(
							RenderersBinding.Classifier.class);
			if (classifier != null) {
				final List<? extends DFField> fields = classifier
						.getFieldsRequiredForCF();
				if (!fields.isEmpty()) {
					// The classifier gets the formatting value under its first required field's id
					// before getTextFormatInfo runs, so the colours and font reflect that value.
					// The renderer is shared per field, so the values set last stay on it.
					classifier.setCFFieldsValues(Collections
							.singletonMap(fields.get(0).getId(),
									formattingValue));
				}
			}
			this.format = renderer.getTextFormatInfo(value);
		}

		@Override
		public String getValueAsText() {
			return this.format.getValueAsText();
		}

		@Override
		public Font getFont() {
			return this.format.getFont();
		}

		@Override
		public int getHorizontalAlignment() {
			return this.format.getHorizontalAlignment();
		}

		@Override
		public int getVerticalAlignment() {
			return this.format.getVerticalAlignment();
		}

		@Override
		public Color getBackground() {
			return this.format.getBackground();
		}

		@Override
		public Color getForeground() {
			return this.format.getForeground();
		}

		@Override
		public boolean getLineWrap() {
			return this.format.getLineWrap();
		}
	}
	
    /**
     * Immutable header description. A null background becomes white, and the alignment is stored
     * already converted.
     */
    public static final class HeaderFormatInfoImpl implements HeaderFormatInfo {
 		private final String text;
		private final Font font;
		private final int alignment;
		private final Color background;

		public HeaderFormatInfoImpl(String text) {
			this(text, null, SwingConstants.LEFT, null);
		}
		
		private HeaderFormatInfoImpl(String text, Font font, int alignment,
				Color background) {
			this.text = text;
			this.font = font;
			this.alignment = convertAlignment(alignment);
			this.background = (background == null) ? Color.WHITE
					: background;
		}

		// Maps Swing alignment constants to export header alignment codes
		private int convertAlignment(int value) {
			// For example SwingConstants.CENTER gives 1 and RIGHT gives 2, while LEFT, LEADING,
			// TRAILING or any other value gives 0.
			switch (value) {
			case SwingConstants.CENTER:
				return 1;
			case SwingConstants.RIGHT:
				return 2;
			}
			return 0;
		}

		@Override
		public String getText() {
			return text;
		}

		@Override
		public Font getFont() {
			return font;
		}

		@Override
		public int getAlignment() {
			return alignment;
		}

		@Override
		public Color getBackground() {
			return background;
		}

    }

}
