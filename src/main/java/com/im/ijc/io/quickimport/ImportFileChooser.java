/*
 * Keeps one shared file-open dialog for imports that remembers the last directory and the last
 * chosen file filter across sessions, through module preferences. getInstance builds and
 * configures the dialog lazily on the event dispatch thread. chooseFile shows the dialog and, on
 * approval, stores the file's parent directory and the active filter's description, which
 * initFileChooser restores the next time.
 */
package com.im.ijc.io.quickimport;

import com.google.common.base.Optional;
import com.im.commons.ui.UIUtilities;
import com.im.ijc.io.api.FileParserFactory;
import com.im.ijc.io.api.FileParserFileFilter;

import java.io.File;
import java.util.Collection;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.lang3.ArrayUtils;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;
import org.openide.windows.WindowManager;

/**
 * Open file dialog with remembering last directory & filter.
 */
public class ImportFileChooser {

  private final JFileChooser fileChooser = new JFileChooser();
  private static final String LAST_DIR_KEY = "ImportFileChooser.lastDir";
  private static final String LAST_FILE_FILTER_KEY = "ImportFileChooser.lastFileFilter";
  private static volatile ImportFileChooser instance;

  public static ImportFileChooser getInstance() {
    // must be called from the event dispatch thread
    UIUtilities.checkEDT();

    // The chooser is published only after initFileChooser finishes, so no caller ever sees a
    // half-configured dialog.
    if (instance == null) {
      final ImportFileChooser chooser = new ImportFileChooser();
      chooser.initFileChooser();
      instance = chooser;
    }
    return instance;
  }

  /**
   * Shows file chooser modal dialog and returns selected file or absent otherwise.
   */
  public Optional<File> chooseFile() {
    UIUtilities.checkEDT();
    int returnVal = fileChooser.showOpenDialog(WindowManager.getDefault().getMainWindow());
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      final File selectedFile = fileChooser.getSelectedFile();
      if (selectedFile != null) {
        // A file with no parent directory gets a null value here, which clears the stored
        // directory.
        setPref(LAST_DIR_KEY, selectedFile.getParent());
        final FileFilter lastFileFilter = fileChooser.getFileFilter();
        setPref(LAST_FILE_FILTER_KEY, lastFileFilter == null ? null : lastFileFilter.getDescription());
        return Optional.of(selectedFile);
      }
    }
    return Optional.absent();
  }

  private void initFileChooser() {
    FileFilter filterToRestore = null;
    final String lastFileFilterDesc = getPref(LAST_FILE_FILTER_KEY);
    final Collection<FileParserFileFilter> filters = FileParserFactory.getDefault().getFileFilters();
    // Filters are matched by description. If several share the saved description, the last match
    // wins.
    for (FileFilter filter : filters) {
      fileChooser.addChoosableFileFilter(filter);
      if (filter.getDescription().equals(lastFileFilterDesc)) {
        filterToRestore = filter;
      }
    }
    //all files filter
    final FileParserFileFilter allSupportedFiles = new FileParserFileFilter(
            NbBundle.getMessage(QuickImportVisualPanel1.class, "DESCR_AllSupportedFiles"),
            collectExtensions(filters));
    fileChooser.addChoosableFileFilter(allSupportedFiles);
    // This check runs after the parser filters, so it wins over a parser filter with the same
    // description.
    if (allSupportedFiles.getDescription().equals(lastFileFilterDesc)) {
      filterToRestore = allSupportedFiles;
    }

    //if no last filter or it is not present anymore - use allSupportedFiles
    if (filterToRestore == null) {
      filterToRestore = allSupportedFiles;
    }
    fileChooser.setFileFilter(filterToRestore);

    // default directory is any previously used one
    final String lastDir = getPref(LAST_DIR_KEY);
    if (lastDir != null) {
      fileChooser.setCurrentDirectory(new File(lastDir));
    }
  }

  /**
   * Concatenates every filter's extensions in order, so {a, b} followed by {c} gives {a, b, c}.
   * Returns null when there are no filters.
   */
  private static String[] collectExtensions(final Collection<FileParserFileFilter> filters) {
    String[] all = null;
    for (FileParserFileFilter f : filters) {
      String[] fes = f.getExtensions();
      all = all == null ? fes : ArrayUtils.addAll(all, fes);
    }
    return all;
  }

  /**
   * Returns null when the key was never stored or has been removed.
   */
  private static String getPref(String key) {
    return NbPreferences.forModule(ImportFileChooser.class).get(key, null);
  }

  private static void setPref(String key, String value) {
    // preferences do not accept null values, so a missing value clears the key
    if (value == null) {
      NbPreferences.forModule(ImportFileChooser.class).remove(key);
      return;
    }
    NbPreferences.forModule(ImportFileChooser.class).put(key, value);
  }
}
