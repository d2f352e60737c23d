/*
 * Holds the settings a TextParser reads as bean properties: separator key, header flag, trimming,
 * quote handling and charset. Each setter fires a property change carrying the old and new values.
 * The separator is stored as one of five keys, and findPattern maps it to a regex from the static
 * patterns table. calculateBestSeparator and guessFirstLineAsFieldNames use the same table to
 * infer settings from sample lines, and SeparatorPropertyEditor limits edited values to the five
 * keys.
 */
package com.im.ijc.io.formats;

import java.beans.PropertyEditorSupport;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openide.util.NbBundle;

public class TextParserOptions extends AbstractParserOptions {

  public static final String PROP_SEPARATOR = "separator";
  public static final String PROP_FIRST_LINE_AS_FIELD_NAMES = "firstLineAsFieldNames";
  public static final String PROP_TRIM_WHITESPACE = "trimWhitespace";
  public static final String PROP_STRIP_QUOTES = "stripQuotes";

  public static final String SEPARATOR_COMMA = "COMMA";
  public static final String SEPARATOR_TAB = "TAB";
  public static final String SEPARATOR_SPACE = "SPACE";
  public static final String SEPARATOR_COLON = "COLON";
  public static final String SEPARATOR_SEMICOLON = "SEMICOLON";
  public static final String[] SEPARATOR_TYPES = {
    SEPARATOR_COMMA, SEPARATOR_TAB, SEPARATOR_SPACE, SEPARATOR_COLON, SEPARATOR_SEMICOLON
  };

  /**
   * Shared by all instances and filled once. The space pattern " +" matches a whole run of spaces,
   * so "a   b" counts as one separator and splits into two cells.
   */
  private static final Map<String ,Pattern> patterns = new HashMap<>(5);
  static {
    patterns.put(SEPARATOR_COMMA, Pattern.compile(","));
    patterns.put(SEPARATOR_TAB, Pattern.compile("\\t"));
    patterns.put(SEPARATOR_SPACE, Pattern.compile(" +"));
    patterns.put(SEPARATOR_COLON, Pattern.compile(":"));
    patterns.put(SEPARATOR_SEMICOLON, Pattern.compile(";"));
  }

  private String separator = SEPARATOR_TAB;
  private boolean firstLineAsFieldNames = false;
  private boolean trimWhitespace = true;
  private boolean stripQuotes= true;
  private Charset characterset;

  public Charset getCharacterset() {
    return characterset;
  }

  public void setCharacterset(Charset characterset) {
    final Charset oldCharacterset = this.characterset;
    this.characterset = characterset;
    firePropertyChange("characterset", oldCharacterset, characterset);
  }

  /**
   * Counts every match of each pattern across all lines and picks the key with the highest total.
   * For lines "a,b,c" and "1,2,3", COMMA scores 4 and the others 0, so COMMA wins.
   */
  public String calculateBestSeparator(String[] lines) {
    Iterator<Map.Entry<String ,Pattern>> it = patterns.entrySet().iterator();

    String[] separators = new String[patterns.size()];
    int[] counts = new int[patterns.size()];
    int i = 0;
    while(it.hasNext()) {
      counts[i] = 0;

      Map.Entry<String ,Pattern>  e = it.next();
      separators[i] = e.getKey();
      Pattern pat = e.getValue();
      for (int j = 0; j < lines.length; j++) {
        Matcher m = pat.matcher(lines[j]);
        while (m.find()) {
          counts[i]++;
        }
      }
      ++i;
    }

    int maxVal = 0;
    int maxIndex = 0;
    // The strict comparison keeps the first maximum in HashMap iteration order, so ties, and the
    // all-zero case, go to whichever key iterates first, not necessarily COMMA.
    for (int k = 0; k < counts.length; ++k) {
      if (counts[k] > maxVal) {
        maxIndex = k;
        maxVal = counts[k];
      }
    }
    return separators[maxIndex];
  }

  public boolean guessFirstLineAsFieldNames(String[] lines, String separator) {
    Pattern pat = patterns.get(separator);
    // Fewer than three lines, or a key absent from the table, always yields false.
    if (pat != null && lines.length > 2) {
      Set<Integer> numbersColumns = new HashSet<>();
      Set<Integer> numbersColumnsFirstLine = new HashSet<>();

      TextParserOptions.findNumbers(lines[0], numbersColumnsFirstLine, pat, true);

      for (int i = 1; i < lines.length; ++i) {
        findNumbers(lines[i], numbersColumns, pat, i == 1);
      }
      // Example with comma: "name,mw", "a,1.5", "b,2" gives no numeric header columns and column 1
      // numeric throughout, so the first line is taken as field names.
      return numbersColumnsFirstLine.isEmpty() && !numbersColumns.isEmpty();

    } else {
      return false;
    }
  }

  private static void findNumbers(String line, Set<Integer> numbersCols, Pattern separator, boolean init) {
    String[] words = separator.split(line);
    for (int i = 0; i < words.length; i++) {
      String w = words[i].trim();
      // Blank cells neither add nor remove a column, so gaps do not break a numeric column.
      // Float.parseFloat also accepts forms such as "1e3" or "NaN".
      if (w.length() > 0) {
        try {
          Float.parseFloat(w);
          if (init) {
            numbersCols.add(i);
          }
        } catch (NumberFormatException exc) {
          numbersCols.remove(i);
        }
      }
    }
  }

  public String getSeparator() {
    return this.separator;
  }

  public void setSeparator(String separator) {
    final String oldSep = this.separator;
    this.separator = separator;
    firePropertyChange(PROP_SEPARATOR, oldSep, separator);
  }

  public boolean isTrimWhitespace() {
    return trimWhitespace;
  }

  public void setTrimWhitespace(boolean trimWhitespace) {
    boolean oldTrimWhitespace = this.trimWhitespace;
    this.trimWhitespace = trimWhitespace;
    firePropertyChange(PROP_TRIM_WHITESPACE, Boolean.valueOf(oldTrimWhitespace), Boolean.valueOf(trimWhitespace));
  }

  public boolean isStripQuotes() {
    return stripQuotes;
  }

  public void setStripQuotes(boolean stripQuotes) {
    boolean oldStripQuotes = this.stripQuotes;
    this.stripQuotes = stripQuotes;
    firePropertyChange(PROP_STRIP_QUOTES, Boolean.valueOf(oldStripQuotes), Boolean.valueOf(stripQuotes));
  }

  public boolean isFirstLineAsFieldNames() {
    return firstLineAsFieldNames;
  }

  public void setFirstLineAsFieldNames(boolean firstLineAsFieldNames) {
    boolean oldFirstLineAsFieldNames = this.firstLineAsFieldNames;
    this.firstLineAsFieldNames = firstLineAsFieldNames;
    firePropertyChange(PROP_FIRST_LINE_AS_FIELD_NAMES, Boolean.valueOf(oldFirstLineAsFieldNames), Boolean.valueOf(firstLineAsFieldNames));
  }

  public Pattern findPattern() {
    return patterns.get(separator);
  }

  public static class SeparatorPropertyEditor extends PropertyEditorSupport {

    public SeparatorPropertyEditor() {
      super();
    }

    public SeparatorPropertyEditor(Object source) {
      super(source);
    }

    @Override
    public String[] getTags() {
      return SEPARATOR_TYPES;
    }

    /**
     * Only the exact key text, case-sensitive, is accepted; anything else raises
     * IllegalArgumentException with a localized message.
     */
    @Override
    public void setAsText(String text) throws IllegalArgumentException{
      boolean valid = false;
      for (String separatorType : SEPARATOR_TYPES) {
        if(separatorType.equals(text)) {
          valid = true;
          break;
        }
      }
      if(valid) {
        setValue(text);
      } else {
        throw new IllegalArgumentException(NbBundle.getMessage(TextParserOptions.class, "EXC_invalidValue", text));
      }
    }
  }
}
