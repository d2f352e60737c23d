/* Stand-in for the host application's view (a form or grid) of a data tree. */
package com.im.df.api.ddl;

public interface DFView {

    String getName();

    DFDataTree getDataTree();
}
