/*
 * One-to-one mapping that is always marked unconstrained. It reports a PersistentReferenceType
 * built from the referenced entity name, referenced property name, laziness and unwrap-proxy
 * settings, with false as the fourth argument.
 */
package com.selberix.hibernate.mappings;

import com.selberix.hibernate.type.PersistentReferenceType;

import org.hibernate.MappingException;
import org.hibernate.mapping.OneToOne;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Table;
import org.hibernate.type.Type;

/**
 * Class handles one-to-one foreign key associations.
 *
 */
@Deprecated
public class PersistentReference extends OneToOne {

    public PersistentReference(
            Table table, PersistentClass owner) throws MappingException {
        super(table, owner);
        
        // we are not the constraining side of this relationship
        setConstrained(false);
    }

    /**
     * A new type object is created on each call, so it reflects the mapping's settings at the time
     * of the call.
     */
    public Type getType() throws MappingException {
        return new PersistentReferenceType ( 
                getReferencedEntityName(), 
                referencedPropertyName,
                isLazy(),
                false,
                isUnwrapProxy()
            );
    }
}
