/* Stand-in for the host application's read-write environment: an environment for work done under a lock. */
package com.im.commons.progress;

public interface DFEnvironmentRW extends DFEnvironmentRO {
}
