/*
 * Narrows down which field types can hold every value seen so far in one column of imported data.
 * It works in one of two modes, chosen by the factory method. For an existing entity it tries each
 * candidate's convertor on the value, and asks each data acceptor as well (the types an existing field
 * may have); for a new entity it asks each data acceptor only. Candidates that
 * fail are dropped for good. Call setUpForValue once per sample value, then read the lists that
 * remain.
 */
package com.im.ijc.io.quickimport;

import com.chemaxon.dif.db.api.field.FieldAcceptors;
import com.chemaxon.ijc.data.convertors.DataConvertorOptions;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFDataAcceptor;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class DataAcceptorTester {

  /**
   * Both candidate lists are the caller's own lists, not copies, and they shrink in place. The
   * new types list of a new-entity tester is an empty immutable list.
   */
  private final List<DFDataAcceptor> newTypesAcceptors;
  private final Map<DFDataAcceptor, Object> newTypesAcceptorsOptions = new HashMap<DFDataAcceptor, Object>();
  private final List<DFNewType<DFField>> existingFieldNewTypes;
  private final Map<DFNewType<DFField>, Object> existingFieldNewTypesConvertorsOptions = new HashMap<DFNewType<DFField>, Object>();
  private final String name;

  private DataAcceptorTester(final String name, final List<DFNewType<DFField>> fieldNewTypes) {
    this.existingFieldNewTypes = fieldNewTypes;
    this.name = name;
    // Every field type is tried too, as a column may be mapped to an existing field of a type that no new
    // field takes (a structure field).
    this.newTypesAcceptors = FieldAcceptors.getInstance().getAllAcceptors();
    for (DFDataAcceptor acc : newTypesAcceptors) {
      Object options = acc.createOptions();
      DataConvertorOptions.setDecimalAcceptedForInt(options, false);
      newTypesAcceptorsOptions.put(acc, options);
    }
    for (DFNewType<DFField> nt : existingFieldNewTypes) {
      // Each candidate gets its own convertor options. They are created once here and reused for
      // every value, with decimals refused for integer types, so a value such as 2.5 rules out an
      // integer field.
      DFNewTypeWellKnownOptions.NewDBField opts = (DFNewTypeWellKnownOptions.NewDBField) nt.getOptions();
      Object options = opts.getConvertor().createOptions();
      // Decimal values are not accepted for integer fields.
      DataConvertorOptions.setDecimalAcceptedForInt(options, false);
      existingFieldNewTypesConvertorsOptions.put(nt, options);
    }
  }

  private DataAcceptorTester(final List<DFDataAcceptor> newTypesAcceptors, final String name) {
    this.newTypesAcceptors = newTypesAcceptors;
    this.name = name;
    this.existingFieldNewTypes = Collections.emptyList();
    for (DFDataAcceptor acc : newTypesAcceptors) {
      Object options = acc.createOptions();
      DataConvertorOptions.setDecimalAcceptedForInt(options, false);
      newTypesAcceptorsOptions.put(acc, options);
    }
  }

  static DataAcceptorTester forExistingEntity(final List<DFNewType<DFField>> fieldNewTypes, final String name) {
    return new DataAcceptorTester(name, fieldNewTypes);
  }

  static DataAcceptorTester forNewEntity(final List<DFDataAcceptor> newTypesAcceptors, final String name) {
    return new DataAcceptorTester(newTypesAcceptors, name);
  }

  String getFieldName() {
    return name;
  }

  /**
   * Failures are collected first and removed afterwards, because removing while iterating would
   * throw ConcurrentModificationException. Whenever a candidate fails, the caller's list must be
   * modifiable.
   */
  void setUpForValue(final Object value) {
    final List<DFDataAcceptor> newTypesAcceptors2Remove = new ArrayList<DFDataAcceptor>();
    for (DFDataAcceptor acceptor : newTypesAcceptors) {
      if (!acceptor.checkDataAcceptance(value, newTypesAcceptorsOptions.get(acceptor))) {
        newTypesAcceptors2Remove.add(acceptor);
      }
    }
    newTypesAcceptors.removeAll(newTypesAcceptors2Remove);

    final List<DFNewType<DFField>> existingFieldNewTypes2Remove = new ArrayList<DFNewType<DFField>>();
    for (DFNewType<DFField> nt : existingFieldNewTypes) {
      DFNewTypeWellKnownOptions.NewDBField opts = (DFNewTypeWellKnownOptions.NewDBField) nt.getOptions();
      try {
        // Only the exception matters here; a conversion that returns normally keeps the candidate.
        opts.getConvertor().convert(value, existingFieldNewTypesConvertorsOptions.get(nt));
      } catch (IllegalArgumentException ex) {
        existingFieldNewTypes2Remove.add(nt);
      }
    }
    existingFieldNewTypes.removeAll(existingFieldNewTypes2Remove);
  }

  public List<DFDataAcceptor> getNewEntityNewFieldAcceptors() {
    return newTypesAcceptors;
  }

  public List<DFNewType<DFField>> getExistingEntityNewFieldNewTypes() {
    return existingFieldNewTypes;
  }

  /**
   * Returns true when any remaining acceptor reports the given type.
   */
  public boolean isCompatibleWithFieldType(String type) {
    for (DFDataAcceptor acceptor : newTypesAcceptors) {
      if (type.equals(acceptor.getFieldType())) {
        return true;
      }
    }
    return false;
  }
}
