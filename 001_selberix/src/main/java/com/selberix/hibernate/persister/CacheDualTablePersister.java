/*
 * Entity persister that keeps the joined-subclass strategy for root classes. For any non-root
 * class it builds a nested single-table persister and routes both insert overloads and update to
 * it. Other operations are inherited unchanged. The nested persister reports the subclass's own
 * qualified table as table 0. It suppresses postConstruct during its superclass constructor and
 * runs it explicitly once that table name is assigned.
 */
package com.selberix.hibernate.persister;

import java.io.Serializable;

import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.cache.access.EntityRegionAccessStrategy;
import org.hibernate.engine.Mapping;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.RootClass;
import org.hibernate.persister.entity.JoinedSubclassEntityPersister;
import org.hibernate.persister.entity.SingleTableEntityPersister;

/**
 * CacheDualTablePersister supports an inheritance mapping strategy 
 * that maps subclasses and superclass to separate tables.
 * Behavior:
 * <li>JoinedSubclassEntityPersister used for the root class
 * <li>a SingleTableEntityPersister used for inserts and updates of subclasses
 *
  */
@Deprecated
public class CacheDualTablePersister extends
        JoinedSubclassEntityPersister {
    /**
     * Null for root classes. Otherwise it is set once in the constructor, and the null check in
     * each overridden method picks the route.
     */
    private SingleTableEntityPersister singleTableEntityPersister;

    public CacheDualTablePersister(PersistentClass persistentClass,
                                   EntityRegionAccessStrategy cacheAccessStrategy,
                                   SessionFactoryImplementor factory,
                                   Mapping mapping)
            throws HibernateException {
        super(persistentClass, cacheAccessStrategy, factory, mapping);
        // A root class keeps the joined-table behaviour, so no nested persister is created.
        if (persistentClass instanceof RootClass) return;
        this.singleTableEntityPersister = new SubclassEntityPersister(
                persistentClass, cacheAccessStrategy, factory, mapping);
    }

    /**
     * Insert with a generated identifier, which returns the new id from whichever persister
     * handles it.
     */
    public Serializable insert(Object[] fields, Object object,
                               SessionImplementor session) throws HibernateException
    {
        if (singleTableEntityPersister == null){
            return super.insert(fields, object, session);
        } else {
            return singleTableEntityPersister.insert(fields, object, session);
        }
    }

    public void insert(Serializable id, Object[] fields, Object object,
                       SessionImplementor session) throws HibernateException
    {
        // The same routing when the id is assigned or comes from a sequence.
        if (singleTableEntityPersister == null){
            super.insert(id, fields, object, session);
        } else {
            singleTableEntityPersister.insert(id, fields, object, session);
        }
    }

    /**
     * Updates follow the same routing as inserts, so subclass rows are written through the
     * single-table persister.
     */
    public void update(Serializable id, Object[] fields, int[] dirtyFields,
                       boolean hasDirtyCollection, Object[] oldFields,
                       Object oldVersion, Object object, Object rowId,
                       SessionImplementor session)
            throws HibernateException
    {
        if (singleTableEntityPersister == null){
            super.update(id, fields, dirtyFields, hasDirtyCollection, oldFields,
                     oldVersion, object, rowId, session);
        } else {
            singleTableEntityPersister.update(id, fields, dirtyFields, hasDirtyCollection, oldFields,
                       oldVersion, object, rowId, session);
        }
    }

    private static class SubclassEntityPersister extends SingleTableEntityPersister {
        /**
         * Qualified with the dialect plus the factory's default catalog and schema, and computed
         * from the table of the mapping passed in.
         */
        private String tableName;

        public SubclassEntityPersister(PersistentClass persistentClass,
                                   EntityRegionAccessStrategy cacheAccessStrategy,
                                   SessionFactoryImplementor factory,
                                   Mapping mapping)
                throws HibernateException {
            super(persistentClass, cacheAccessStrategy, factory, mapping);

            this.tableName = persistentClass.getTable().getQualifiedName(
                    factory.getDialect(),
                    factory.getSettings().getDefaultCatalogName(),
                    factory.getSettings().getDefaultSchemaName()
            );

            // Must run after tableName is assigned, so that any post-construction work reading the
            // table name sees the real value.
            doPostConstruct(mapping);
        }

        public String getTableName(){
            return tableName;
        }

        /**
         * Index 0 is replaced by the subclass's own table. For example, getTableName(0) returns
         * tableName, while getTableName(1) comes from the superclass.
         */
        public String getTableName(int j){
            if (j == 0){
                return tableName;
            } else {
                return super.getTableName(j);
            }
        }

        /**
         * A no-op, so a call from the superclass constructor, which runs before the tableName
         * field is assigned, does nothing.
         */
        protected void postConstruct(Mapping mapping) throws MappingException {
            ; // deferred to doPostConstruct, called once tableName is set
        }

        protected void doPostConstruct(Mapping mapping) throws MappingException {
            super.postConstruct(mapping);
        }

    }
}
