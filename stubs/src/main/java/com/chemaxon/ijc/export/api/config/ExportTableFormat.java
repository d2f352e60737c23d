/* Stand-in for the host application's export engine: how the open views show each field, as the exporters read it. */
package com.chemaxon.ijc.export.api.config;

import com.google.common.base.Optional;

import java.awt.Color;
import java.awt.Font;

public interface ExportTableFormat {

    Optional<Integer> getColumnWidth(String fieldId);

    Optional<Integer> getRowHeight();

    TextFormatInfo getTextFormatInfo(String fieldId, Object value, Object formattingValue);

    String getNumberFormatPattern(String fieldId);

    Optional<String> getConditionalFormattingFieldId(String fieldId);

    HeaderFormatInfo getHeaderFormatInfo(String fieldId);

    interface TextFormatInfo {

        String getValueAsText();

        Font getFont();

        int getHorizontalAlignment();

        int getVerticalAlignment();

        Color getBackground();

        Color getForeground();

        boolean getLineWrap();
    }

    interface HeaderFormatInfo {

        String getText();

        Font getFont();

        /** 0 left, 1 center, 2 right. */
        int getAlignment();

        Color getBackground();
    }
}
