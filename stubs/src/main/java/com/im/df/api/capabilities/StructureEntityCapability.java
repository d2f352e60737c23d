/* Stand-in for the host application's structure table capability: the table type (0 molecules ... 4 queries). */
package com.im.df.api.capabilities;

public interface StructureEntityCapability {

    int getJchemTableType();
}
