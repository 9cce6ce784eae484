/*
 * Maps a one-to-one association that is never constrained, and reports its type as a
 * PersistentReferenceType built from this mapping's own settings in place of the inherited
 * one-to-one type.
 */
package com.selberix.hibernate.mappings;

import com.selberix.hibernate.type.PersistentReferenceType;

import org.hibernate.MappingException;
import org.hibernate.mapping.OneToOne;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Table;
import org.hibernate.type.Type;

public class PersistentReference extends OneToOne {

    public PersistentReference(Table table, PersistentClass owner) throws MappingException {
        super(table, owner);
        setConstrained(false);
    }

    public Type getType() throws MappingException {
        // A new type is built on each call; the fourth argument is always false.
        return new PersistentReferenceType(getReferencedEntityName(), referencedPropertyName,
                isLazy(), false, isUnwrapProxy());
    }


}
