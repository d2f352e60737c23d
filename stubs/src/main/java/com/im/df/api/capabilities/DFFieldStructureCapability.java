/* Stand-in for the host application's structure field capability: marks a field holding structures. */
package com.im.df.api.capabilities;

public interface DFFieldStructureCapability {
}
