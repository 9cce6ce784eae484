package com.selberix.hibernate.mappings;

import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Subclass;
import org.hibernate.mapping.Table;
import org.hibernate.mapping.TableOwner;

public class CacheSubclass extends Subclass implements TableOwner {

    private Table table;

    public CacheSubclass(PersistentClass superclass) {
        super(superclass);
    }

    /**
     * Stores the table in this class's own field, which getTable returns. getRootTable below still
     * answers from the superclass.
     */
    public void setTable(Table t) {
        this.table = t;
    }

    public Table getTable() {
        return table;
    }
    
    public Table getRootTable() {
        return super.getRootTable();
    }
}
