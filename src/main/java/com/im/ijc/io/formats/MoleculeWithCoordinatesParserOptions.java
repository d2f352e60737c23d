package com.im.ijc.io.formats;

import chemaxon.calculations.clean.Cleaner;
import chemaxon.formats.MolExporter;
import chemaxon.formats.MolImporter;
import chemaxon.struc.Molecule;

import java.io.IOException;

/**
 * This is abstract placeholder because common options belonging to formats for
 * molecules with coordinates can be defined here
 *
 */
public abstract class MoleculeWithCoordinatesParserOptions extends MolImporterOptions {

    static final String PROP_CONVERT_TO_2D = "convertTo2d";
    /**
     * Convert the structure to 2D if it is not 2D
     */
    private boolean convertTo2D;

    public MoleculeWithCoordinatesParserOptions() {
    }

    public boolean isConvertTo2D() {
        return convertTo2D;
    }

    public void setConvertTo2D(boolean convertTo2D) {
        boolean old = this.convertTo2D;
        this.convertTo2D = convertTo2D;
        firePropertyChange(PROP_CONVERT_TO_2D, old, convertTo2D);
    }

    @Override
    public String processMolecule(final String molStr, String inputFormat) throws IOException {

        if (!convertTo2D || molStr == null || molStr.length() == 0) {
            return molStr;
        }
        Molecule mol;
        try {
            mol = MolImporter.importMol(molStr, inputFormat);
        } catch (Throwable t) {
            // if exception occurs it means that the molecule is invalid
            // in that case we return it without change because
            // we do not want to stop here
            return molStr;
        }
        if (mol == null || mol.isEmpty() || mol.getDim() != 3) {
            return molStr;
        }
        Cleaner.clean(mol, 2, "t1000");
        return MolExporter.exportToFormat(mol, inputFormat);
    }

}
