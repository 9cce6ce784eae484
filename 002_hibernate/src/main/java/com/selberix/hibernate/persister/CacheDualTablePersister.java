/*
 * Persists entities with a joined-subclass persister for reads, while writes for non-root classes
 * go to a second, single-table persister. The constructor builds that inner persister only when
 * the mapping is not a RootClass. The nullable field then picks the write path in both insert
 * overloads and in update. The inner persister reports the mapped class's own qualified table as
 * table 0 and delays the inherited postConstruct until that name is known, so setup that asks for
 * getTableName(0) sees that table.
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
 * Variant of {@link JoinedSubclassEntityPersister}. For classes other than the
 * root class, insert and update go through a {@link SingleTableEntityPersister}
 * bound to the class's own table, so only one row is written. Reads keep the
 * joined-subclass behaviour.
 */
public class CacheDualTablePersister extends JoinedSubclassEntityPersister {
   //--------------------------------------------------------------------------/
    // Nested classes inner
    //--------------------------------------------------------------------------/

    /**
     * Single-table persister used for insert and update of non-root classes.
     */
    private static class SubclassEntityPersister extends SingleTableEntityPersister {


        /**
         * Qualified name of the mapped class's table; it is null until the constructor assigns it,
         * which is why the inherited setup has to wait.
         */
        private String tableName; // store the table name from PersistentClass


        /**
         * Order matters: the superclass constructor runs while postConstruct is an empty override,
         * then tableName is computed, then doPostConstruct runs the inherited setup, which by then
         * gets a non-null name from getTableName(0).
         */
        public SubclassEntityPersister(final PersistentClass persistentClass,
                           final EntityRegionAccessStrategy cacheAccessStrategy,
                           final SessionFactoryImplementor factory,
                           final Mapping mapping) throws HibernateException {
            super(persistentClass, cacheAccessStrategy, factory, mapping);
            // Qualifies the name using the dialect and the factory's default catalog and schema.
            tableName = persistentClass.getTable().getQualifiedName(factory.getDialect(),
                                                factory.getSettings().getDefaultCatalogName(),
                                                factory.getSettings().getDefaultSchemaName()
                        );
            doPostConstruct(mapping);
        }

        /**
         * Returns the mapped class's own table in place of the inherited answer.
         */
        public String getTableName() {
            return tableName;
        }
        @Override
        public String getTableName(int j) {
            // Only index 0, the entity's main table, is replaced; any other index still resolves
            // through the superclass.
            if(j == 0) {
                return tableName;
            } else {
                return super.getTableName(j);
            }
        }

        // Deferred until tableName is set; see doPostConstruct.
        protected void postConstruct(Mapping mapping) throws MappingException {}

        /**
         * Calls super.postConstruct directly, skipping the empty override above; it must run once,
         * after tableName is assigned.
         */
        protected void doPostConstruct(Mapping mapping) throws MappingException {
            super.postConstruct(mapping);
        }
    }

    //--------------------------------------------------------------------------/
    // Members
    //--------------------------------------------------------------------------/

    private SingleTableEntityPersister singleTableEntityPersister;

    //--------------------------------------------------------------------------/
    // Construction
    //--------------------------------------------------------------------------/
    public CacheDualTablePersister(PersistentClass persistentClass,
                                EntityRegionAccessStrategy cacheAccessStrategy,
                                SessionFactoryImplementor sessionFactoryImplementor,
                                Mapping mapping
                        ) throws HibernateException {
        // The joined-subclass setup is always built, so reads and root-class writes work whatever
        // follows.
        super(persistentClass, cacheAccessStrategy, sessionFactoryImplementor, mapping);
        // For the root class the field stays null, so insert and update fall back to the
        // joined-subclass versions.
        if(persistentClass instanceof RootClass) return;
      singleTableEntityPersister = new SubclassEntityPersister(persistentClass, cacheAccessStrategy, sessionFactoryImplementor, mapping);
    }

    //--------------------------------------------------------------------------/
    // Methods - Insert
    //--------------------------------------------------------------------------/
    public Serializable insert(final Object[] row, final Object inObject, final SessionImplementor session) throws HibernateException {
        // A null persister means this one was built for the root class; otherwise the row goes
        // through the single-table persister alone.
        if(singleTableEntityPersister == null) return super.insert(row, inObject, session);
        return singleTableEntityPersister.insert(row, inObject, session);
    }

    public void insert(final Serializable id, final Object[] row, final Object inObject, final SessionImplementor session) throws HibernateException {
        // The same routing for an id that is assigned or comes from a sequence.
        if(singleTableEntityPersister == null) super.insert(id, row, inObject, session);
        else singleTableEntityPersister.insert(id, row, inObject, session);
    }

    public void update(final Serializable id, final Object[] fields,
            final int[] dirtyFields, final boolean hasDirtyCollection,
            final Object[] oldFields, final Object oldVersion,
            final Object object, final Object rowId,
            final SessionImplementor session) throws HibernateException {
        // Every argument is passed on unchanged, so dirty-field and version handling belong to
        // whichever persister is chosen; for a subclass only its own table is updated, not the
        // joined set.
        if(singleTableEntityPersister == null)
          super.update(id, fields, dirtyFields, hasDirtyCollection, oldFields, oldVersion, object, rowId, session);
      else singleTableEntityPersister.update(id, fields, dirtyFields, hasDirtyCollection, oldFields, oldVersion, object, rowId, session);
      
      }

}
