package com.im.ijc.io.formats;

import chemaxon.enumeration.supergraph.Supergraph;
import chemaxon.jchem.db.TableTypeConstants;
import chemaxon.jchem.db.UpdateHandler;
import chemaxon.struc.Molecule;

import com.google.common.base.Preconditions;
import com.im.ijc.io.api.ErrorWriter;
import com.im.ijc.io.api.Parser;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractParser<T, O extends AbstractParserOptions> implements Parser<T, O> {

    private static final Logger LOG = Logger.getLogger(AbstractParser.class.getName());

    static final String STRUCTURE_FIELD_NAME = "Structure";

    /**
     * This field will be used to store data needed to create fields e.g.
     * structure fields
     */
    protected Map<String, Map<String, Object>> tokens;
    protected O options;
    protected int totalRecordsRead = 0;
    protected boolean isComplete = false;
    protected String name, description;
    protected File file;
    private boolean buildTokens = true;

    public AbstractParser(File file, String name, String description, O options) {
        Preconditions.checkNotNull(name, "name");
        this.file = file;
        this.name = name;
        this.description = description;
        this.options = options;
        this.tokens = new HashMap<>();
    }

    @Override
    public long getFileSize() {
        return file == null ? 0 : file.length();
    }

    @Override
    public Map<String, Object> getFieldTokens(String fieldName) {
        return tokens.get(fieldName);
    }

    @Override
    public O getOptions() {
        return options;
    }

    @Override
    public int getTotalRecordsRead() {
        return totalRecordsRead;
    }

    @Override
    public boolean isComplete() {
        return isComplete;
    }

    @Override
    public boolean isBuildTokens() {
        return buildTokens;
    }

    @Override
    public void setBuildTokens(boolean buildTokens) {
        this.buildTokens = buildTokens;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public File getFile() {
        return file;
    }

    @Override
    public String getStructureFieldName() {
        return null;
    }

    @Override
    public ErrorWriter createErrorWriter(String suffix) {
        return new ErrorWriter(file, suffix);
    }

    @Override
    public void closeErrorWriter(ErrorWriter errorWriter) throws IOException {
        errorWriter.close();
    }

    public static final class TableTypeData {

        private final List<Integer> validTableTypes;
        private final Map<Integer, Integer> tableTypeCounts = new HashMap<>();
        private int emptyCount = 0;

        TableTypeData(List<Integer> startingTypes) {
            this.validTableTypes = startingTypes;
        }

        public int getEmptyMoleculeCount() {
            return emptyCount;
        }

        /**
         * This method checks if the given Molecule may be used in the
         * underlying valid table types. If not it takes that type
         * out from the set of valid ones. Then it calculates table type
         * counts (used to decide preferred table type at the end of import
         * process)
         *
         * @param mol
         */
        public void checkMolecule(Molecule mol) {
            for (Iterator<Integer> it = validTableTypes.iterator(); it.hasNext();) {
                int tableType = it.next();
                if (!UpdateHandler.isInsertable(mol, tableType, true)) {
                    LOG.log(Level.INFO, "Excluding table type {0}", TableTypeConstants.TABLE_TYPE_NAMES[tableType]);
                    it.remove();
                }
            }
            boolean isSimpleMolecule = true;
            if (mol.isReaction()) {
                incrementTypeCount(1);
                isSimpleMolecule = false;
            }
            if (mol.isQuery()) {
                incrementTypeCount(4);
                isSimpleMolecule = false;
            }
            if (Supergraph.isMarkushMolecule(mol)) {
                incrementTypeCount(3);
                isSimpleMolecule = false;
            }
            if (mol.isEmpty()) {
                emptyCount++;
            } else {
                if (isSimpleMolecule) {
                    incrementTypeCount(0);
                }
                // every non-empty molecule counts for type 2
                incrementTypeCount(2);
            }
        }

        private void incrementTypeCount(Integer tableType) {
            Integer count = tableTypeCounts.get(tableType);
            if (count == null) {
                tableTypeCounts.put(tableType, 1);
            } else {
                tableTypeCounts.put(tableType, ++count);
            }
        }

        public List<Integer> getValidTableTypes() {
            return validTableTypes;
        }

        /**
         * This method returns the preferred table type according the rules: -
         * if only one valid type exists, it will be the preferred one - for
         * other cases: the type other than type 2 with the highest count, if
         * that count is greater than half of the type 2 count; otherwise type 2
         *
         * @return
         */
        public Integer getPreferredTableType() {
            if (validTableTypes.size() == 1) {
                return validTableTypes.get(0);
            } else {
                int max = 0;
                Integer prefType = null;
                for (Integer type : validTableTypes) {
                    if (type.equals(2)) {
                        continue;
                    }
                    Integer typeMax = tableTypeCounts.get(type);
                    if (typeMax != null && typeMax > max) {
                        max = typeMax;
                        prefType = type;
                    }
                }
                Integer c = tableTypeCounts.get(2);
                int count = c == null ? 0 : c;
                if (count == 0) {
                    return 2;
                }
                if (max > count / 2) {
                    return prefType;
                }
                return 2;
            }
        }
    }

}
