/* Stand-in for the host application's query validation result: error messages per wrong term. */
package com.im.df.api.dml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TermErrors {

    private final Map<DFTerm, List<String>> errors = new LinkedHashMap<>();

    void add(DFTerm term, String message) {
        errors.computeIfAbsent(term, t -> new ArrayList<>()).add(message);
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    public Collection<DFTerm> getWrongTerms() {
        return errors.keySet();
    }

    public List<String> getErrorsFor(DFTerm term) {
        List<String> list = errors.get(term);
        return list == null ? new ArrayList<>() : list;
    }
}
