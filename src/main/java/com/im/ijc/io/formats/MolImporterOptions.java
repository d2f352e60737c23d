package com.im.ijc.io.formats;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Options that apply to parsers using MolImporter
 *
 */
public abstract class MolImporterOptions extends AbstractParserOptions {

    /* CHARSET PROP*/
    private Charset characterset;

    public MolImporterOptions() {
    }

    public Charset getCharacterset() {
        return characterset;
    }

    public void setCharacterset(Charset characterset) {
        Charset old = this.characterset;
        this.characterset = characterset;
        firePropertyChange("characterset", old, characterset);
    }

    /**
     * Returns the molecule unchanged; it should be overridden in the child
     * class to do a customized preparation
     *
     * @param mol
     * @return
     */
    public String processMolecule(final String mol, String inputFormat) throws IOException {
        return mol;
    }
}
