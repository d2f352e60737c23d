/*
 * Stand-in for the host application's text renderer of widget cells: a table cell renderer that
 * formats numbers with an optional pattern and describes how a value is shown.
 */
package com.im.ijc.core.api.renderers;

import java.awt.Color;
import java.awt.Font;
import java.text.DecimalFormat;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import org.openide.util.Lookup;

public class IJCWidgetTextRenderer extends DefaultTableCellRenderer {

    private final String numberFormatPattern;

    /** @param numberFormatPattern a {@link DecimalFormat} pattern for numbers, or null */
    public IJCWidgetTextRenderer(String numberFormatPattern) {
        this.numberFormatPattern = numberFormatPattern;
    }

    public String getExportNumberFormatPattern() {
        return numberFormatPattern;
    }

    public Lookup getLookup() {
        return Lookup.EMPTY;
    }

    @Override
    protected void setValue(Object value) {
        setText(toText(value));
        setHorizontalAlignment(value instanceof Number ? SwingConstants.RIGHT : SwingConstants.LEFT);
    }

    public TextFormatInfo getTextFormatInfo(Object value) {
        setValue(value);
        return new TextFormatInfo(getText(), getFont(), getHorizontalAlignment(),
                getVerticalAlignment(), getBackground(), getForeground());
    }

    private String toText(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Number && numberFormatPattern != null) {
            return new DecimalFormat(numberFormatPattern).format(value);
        }
        return value.toString();
    }

    /** How one value is shown. */
    public static final class TextFormatInfo {

        private final String valueAsText;
        private final Font font;
        private final int horizontalAlignment;
        private final int verticalAlignment;
        private final Color background;
        private final Color foreground;

        TextFormatInfo(String valueAsText, Font font, int horizontalAlignment, int verticalAlignment,
                Color background, Color foreground) {
            this.valueAsText = valueAsText;
            this.font = font;
            this.horizontalAlignment = horizontalAlignment;
            this.verticalAlignment = verticalAlignment;
            this.background = background;
            this.foreground = foreground;
        }

        public String getValueAsText() {
            return valueAsText;
        }

        public Font getFont() {
            return font;
        }

        public int getHorizontalAlignment() {
            return horizontalAlignment;
        }

        public int getVerticalAlignment() {
            return verticalAlignment;
        }

        public Color getBackground() {
            return background;
        }

        public Color getForeground() {
            return foreground;
        }

        /** Cells show one line. */
        public boolean getLineWrap() {
            return false;
        }
    }
}
