/*
 * Holds the SDF import setting for the chiral flag and adds it to the importer option map under
 * the key "setChiralFlag".
 */
package com.im.ijc.io.formats;

import java.util.Map;

public class SDFParserOptions extends MoleculeWithCoordinatesParserOptions {
    
    static final String PROP_CHIRAL_FLAG = "chiralFlag";
    
    private boolean chiralFlag;

    public boolean isChiralFlag() {
        return chiralFlag;
    }

    public void setChiralFlag(boolean chiralFlag) {
        boolean old = this.chiralFlag;
        this.chiralFlag = chiralFlag;
        // The old value is captured before assignment so that the change event carries both the
        // previous and the new flag.
        firePropertyChange(PROP_CHIRAL_FLAG, old, chiralFlag);
    }
    
    @Override
    public void addToImportOptions(Map<String, Object> options) {
        options.put("setChiralFlag", chiralFlag);
    }
    
}
