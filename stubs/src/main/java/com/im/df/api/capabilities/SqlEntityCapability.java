/* Stand-in for the host application's SQL-query entity capability (no in-memory entity has it). */
package com.im.df.api.capabilities;

public interface SqlEntityCapability {
}
