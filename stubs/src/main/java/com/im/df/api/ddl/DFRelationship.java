/* Stand-in for the host application's relationship between two entities, seen from either side. */
package com.im.df.api.ddl;

public interface DFRelationship {

    enum Type {
        MANY_TO_ONE, ONE_TO_MANY, MANY_TO_MANY
    }

    /** The relationship as followed from the entity of the source field to the entity of the destination field. */
    interface Direction {

        DFField getSrcField();

        DFField getDestField();

        Type getType();
    }

    String getId();

    String getName();

    Direction getForward();

    Direction getReverse();
}
