/* Stand-in for the host application's structure value: the structure as text in a format the chemistry toolkit reads. */
package com.im.df.api.chem;

public final class MarvinStructure {

    private final String source;

    /** {@code query} tells a query structure; the stand-in keeps every structure as its text alike. */
    public MarvinStructure(String source, boolean query) {
        this.source = source;
    }

    /** The structure text (e.g. a molfile or SMILES). */
    @Override
    public String toString() {
        return source;
    }
}
