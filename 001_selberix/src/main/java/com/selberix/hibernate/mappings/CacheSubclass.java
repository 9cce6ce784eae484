/*
 * Subclass mapping that keeps its own Table, assigned through setTable and returned by getTable.
 * getRootTable is still resolved through the superclass chain.
 */
package com.selberix.hibernate.mappings;

import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Subclass;
import org.hibernate.mapping.Table;
import org.hibernate.mapping.TableOwner;

/**
 * CacheSubclass is a subclass mapping that also acts as a table owner.
 *
 */
@Deprecated
public class CacheSubclass extends Subclass implements TableOwner {
    private Table table;

    public CacheSubclass(PersistentClass superclass) {
        super(superclass);
    }

    public void setTable(Table t) {
        table = t;
    }

    public Table getTable() {
        return table;
    }

    public Table getRootTable() {
        return super.getRootTable();
    }
}
