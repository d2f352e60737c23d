/* Stand-in for the host application's data acceptor: tells whether a field type can hold a value. */
package com.im.df.api.support;

public interface DFDataAcceptor {

    String getFieldType();

    Object createOptions();

    boolean checkDataAcceptance(Object value, Object options);
}
