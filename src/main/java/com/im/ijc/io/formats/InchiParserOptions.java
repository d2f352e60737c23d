package com.im.ijc.io.formats;

/**
 * This is a placeholder for options that apply to InChI parsing.
 *
 */
public class InchiParserOptions extends MoleculeWithCoordinatesParserOptions {

}
