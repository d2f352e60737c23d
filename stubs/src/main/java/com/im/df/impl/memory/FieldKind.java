/*
 * Part of the in-memory stand-in for the host application's data layer: the field types, their type strings
 * and how each turns a value (mostly text read from a file) into a field value.
 */
package com.im.df.impl.memory;

import chemaxon.formats.MolExporter;
import chemaxon.formats.MolImporter;
import chemaxon.struc.Molecule;

import com.chemaxon.ijc.data.convertors.DataConvertorOptions;
import com.im.df.api.chem.MarvinStructure;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public enum FieldKind {

    INTEGER("DBIntegerImpl", "Integer", true),
    FLOAT("DBFloatField", "Decimal number", true),
    DATE("DBDateImpl", "Date", true),
    BOOLEAN("DBBooleanImpl", "Boolean", true),
    URL("DBURLImpl", "URL", true),
    TEXT("DBTextImpl", "Text", true),
    TEXT_ARRAY("DBTextArrayImpl", "Text array", false),
    STRUCTURE("DBJChemStructureImpl", "Structure", false),
    BINARY("DBBinaryImpl", "Binary", false);

    public static final String STANDARD_ENTITY_TYPE = "IJC_Default_Implementation_v1_DBEntityStandard";
    public static final String STRUCTURE_ENTITY_TYPE = "IJC_Default_Implementation_v1_DBEntityJChemBase";

    private static final String[] DATE_PATTERNS = {
        "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd",
        "dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy", "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy", "dd-MMM-yyyy", "d MMM yyyy"
    };

    private final String type;
    private final String displayName;
    private final boolean comparable;

    FieldKind(String implementation, String displayName, boolean comparable) {
        this.type = "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_" + implementation;
        this.displayName = displayName;
        this.comparable = comparable;
    }

    public static FieldKind forType(String type) {
        for (FieldKind kind : values()) {
            if (kind.type.equals(type)) {
                return kind;
            }
        }
        throw new IllegalArgumentException("Unknown field type: " + type);
    }

    public String getType() {
        return type;
    }

    String getDisplayName() {
        return displayName;
    }

    /** Whether a query may look for rows whose value equals a given one. */
    public boolean isComparable() {
        return comparable;
    }

    public FieldConvertor createConvertor() {
        return new FieldConvertor(this);
    }

    /** Fresh convertor options for this kind. */
    Object createOptions() {
        switch (this) {
            case TEXT:
            case TEXT_ARRAY:
            case URL:
                return new DataConvertorOptions.Str();
            case STRUCTURE:
                return new DataConvertorOptions.MarvinStructConvertorOptions();
            default:
                return new DataConvertorOptions();
        }
    }

    /** The field value for {@code value}, {@code null} for no value; IllegalArgumentException when it cannot be. */
    Object convert(Object value, Object options, List<String> messages) {
        if (value == null || (value instanceof String s && s.isEmpty())) {
            return null;
        }
        if (value instanceof String s && s.trim().isEmpty() && this != TEXT && this != TEXT_ARRAY) {
            return null;
        }
        switch (this) {
            case INTEGER:
                return toInteger(value, DataConvertorOptions.isDecimalAcceptedForInt(options));
            case FLOAT:
                return toDecimal(value).doubleValue();
            case DATE:
                return toDate(value);
            case BOOLEAN:
                return toBoolean(value);
            case URL:
                return toUrl(value.toString().trim());
            case TEXT:
                return truncate(textOf(value), options, messages);
            case TEXT_ARRAY:
                return toTextArray(value);
            case STRUCTURE:
                return toStructure(value, options);
            default:
                return value instanceof byte[] ? value : value.toString().getBytes(StandardCharsets.UTF_8);
        }
    }

    private static Integer toInteger(Object value, boolean decimalAccepted) {
        BigDecimal number = toDecimal(value);
        boolean decimal = value instanceof String s ? s.matches(".*[.eE].*") : number.stripTrailingZeros().scale() > 0;
        if (decimal && !decimalAccepted) {
            throw new IllegalArgumentException("Not an integer: " + value);
        }
        try {
            return number.setScale(0, RoundingMode.HALF_UP).intValueExact();
        } catch (ArithmeticException ex) {
            throw new IllegalArgumentException("Integer out of range: " + value);
        }
    }

    private static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal d) {
            return d;
        }
        if (value instanceof BigInteger i) {
            return new BigDecimal(i);
        }
        if (value instanceof Number n) {
            if (Double.isNaN(n.doubleValue()) || Double.isInfinite(n.doubleValue())) {
                throw new IllegalArgumentException("Not a number: " + value);
            }
            return value instanceof Double || value instanceof Float ? BigDecimal.valueOf(n.doubleValue()) : BigDecimal.valueOf(n.longValue());
        }
        if (value instanceof String s) {
            try {
                return new BigDecimal(s.trim());
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("Not a number: " + s);
            }
        }
        throw new IllegalArgumentException("Not a number: " + value);
    }

    private static Date toDate(Object value) {
        if (value instanceof Date d) {
            return d;
        }
        if (value instanceof Calendar c) {
            return c.getTime();
        }
        if (value instanceof String s) {
            String text = s.trim();
            for (String pattern : DATE_PATTERNS) {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
                format.setLenient(false);
                ParsePosition pos = new ParsePosition(0);
                Date date = format.parse(text, pos);
                if (date != null && pos.getIndex() == text.length()) {
                    return date;
                }
            }
        }
        throw new IllegalArgumentException("Not a date: " + value);
    }

    private static Boolean toBoolean(Object value) {
        if (value instanceof Boolean b) {
            return b;
        }
        String text = value.toString().trim().toLowerCase(Locale.ENGLISH);
        switch (text) {
            case "true": case "yes": case "y": case "t": case "1":
                return Boolean.TRUE;
            case "false": case "no": case "n": case "f": case "0":
                return Boolean.FALSE;
            default:
                throw new IllegalArgumentException("Not a boolean: " + value);
        }
    }

    private static String toUrl(String text) {
        try {
            URI uri = new URI(text);
            if (uri.getScheme() == null) {
                throw new IllegalArgumentException("Not a URL: " + text);
            }
            uri.toURL();
            return text;
        } catch (Exception ex) {
            throw new IllegalArgumentException("Not a URL: " + text);
        }
    }

    private static String textOf(Object value) {
        if (value instanceof String[] array) {
            return String.join("\n", array);
        }
        return value.toString();
    }

    private static String truncate(String text, Object options, List<String> messages) {
        if (!(options instanceof DataConvertorOptions.Str str) || str.getTruncateTo() <= 0
                || text.length() <= str.getTruncateTo()) {
            return text;
        }
        int limit = str.getTruncateTo();
        String message = str.getMessageToAppend();
        String result;
        if (message != null && limit >= str.getDoNotAppendIfLessThan() && message.length() < limit) {
            result = text.substring(0, limit - message.length()) + message;
        } else {
            result = text.substring(0, limit);
        }
        if (messages != null) {
            messages.add("Text of " + text.length() + " characters cut to " + limit);
        }
        return result;
    }

    private static String[] toTextArray(Object value) {
        if (value instanceof String[] array) {
            return array;
        }
        if (value instanceof Collection<?> c) {
            return c.stream().map(String::valueOf).toArray(String[]::new);
        }
        return value.toString().split("\\r?\\n");
    }

    private static MarvinStructure toStructure(Object value, Object options) {
        if (value instanceof MarvinStructure structure) {
            return structure;
        }
        try {
            if (value instanceof Molecule molecule) {
                return new MarvinStructure(MolExporter.exportToFormat(molecule, "mol"), false);
            }
            String text = value.toString();
            String format = null;
            if (options instanceof DataConvertorOptions.MarvinStructConvertorOptions o) {
                format = o.getFormat();
                if (o.getMolTextMaxLength() > 0 && text.length() > o.getMolTextMaxLength()) {
                    throw new IllegalArgumentException("Structure text longer than " + o.getMolTextMaxLength() + " characters");
                }
            }
            MolImporter.importMol(text, format);
            return new MarvinStructure(text, false);
        } catch (IllegalArgumentException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IllegalArgumentException("Not a structure: " + ex.getMessage(), ex);
        }
    }
}
