/* Stand-in for the host application's many-to-many relationship capability: marks a relationship with a join table. */
package com.im.df.api.capabilities;

public interface DBRelationshipMtoN {
}
