/* Stand-in for the host application's query term. */
package com.im.df.api.dml;

public interface DFTerm {
}
