package com.selberix.hibernate;

import com.selberix.cache.SysDatabase;
import com.selberix.cache.quick.TableBasedClass;
import com.selberix.cache.quick.ThirdPartyDatabase;
import com.selberix.classes.Persistent;
import com.selberix.hibernate.accessors.CacheBinaryStreamAccessor;
import com.selberix.hibernate.accessors.CacheCharacterStreamAccessor;
import com.selberix.hibernate.accessors.NativeIdAccessor;
import com.selberix.hibernate.accessors.NoSetterPropertyAccessor;
import com.selberix.hibernate.accessors.SerialListPropertyAccessor;
import com.selberix.hibernate.mappings.PersistentReference;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CandidateKeyInfo;
import com.selberix.objects.reflect.SQLColumn;
import com.selberix.objects.reflect.TableMetadata;
import com.jalapeno.runtime.CacheObjectManager;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.hibernate.LockMode;
import org.hibernate.MappingException;
import org.hibernate.cfg.Mappings;
import org.hibernate.cfg.SecondPass;
import org.hibernate.engine.NamedSQLQueryDefinition;
import org.hibernate.engine.query.sql.NativeSQLQueryReturn;
import org.hibernate.engine.query.sql.NativeSQLQueryRootReturn;
import org.hibernate.mapping.Bag;
import org.hibernate.mapping.Collection;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.Component;
import org.hibernate.mapping.DependantValue;
import org.hibernate.mapping.JoinedSubclass;
import org.hibernate.mapping.KeyValue;
import org.hibernate.mapping.List;
import org.hibernate.mapping.ManyToOne;
import org.hibernate.mapping.OneToMany;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.PrimaryKey;
import org.hibernate.mapping.Property;
import org.hibernate.mapping.RootClass;
import org.hibernate.mapping.SimpleValue;
import org.hibernate.mapping.Table;
import org.hibernate.mapping.ToOne;
import org.hibernate.mapping.Value;
import org.hibernate.property.NoopAccessor;
import org.hibernate.util.StringHelper;

/**
 *
 * <p>When using Cache ICF to communicate to a database, Cache always 
 * has a hidden "row id" column.  Hibernate requires a primary key value
 * mapped to the database.  The following provides three possible 
 * mappings:<br>
 * <ol>
 * <li>For the native Cache JDBC driver, the Id is mapped to a non-hidden
 * Java property if defined, otherwise a rowId property is added.
 * <li>When using third party JDBC (pointing to Cache) but Cache Java
 * binding is available, the hidden id is mapped to a read-only hidden 
 * property.
 * <li>For an all JDBC environment, the hidden id is used as 
 * if it were a primary key, maintaining identity while retrieving the 
 * object graph.  In this case the key is virtual, so one or more
 * real primary or candidate keys to track object identity.
 * </ol>
 */
public class JalapenoBinder {

    private static final boolean USE_ROW_ID = true;
    private static final String ID = "%ID";

    /**
     * Add a table associated with the given introspection class.
     * Some extra mapping of JPA class names to Cache Java names.
     * @throws CacheException 
     */
    static Table addTable(CacheClass cacheClass, Mappings mappings, CacheObjectManager om) 
            throws CacheException {
        String name = cacheClass.getSQLTableName();
        String schema = cacheClass.getSchemaName();
        // Outside a native connection a view may map onto a base table, and the table is then
        // named after that base. For example, a base of "Sample.Person" gives the name "Person".
        // With no base, no dot or a leading dot, the SQL table name stays. The schema always comes
        // from the class.
        if (!om.isNativeConnection()) {
            /*
             * Some questions here regarding the OE dialect and whether we 
             * should be doing this.  This code maps the table to the base table
             * name rather than the "using" name.  Seems like a good idea for now.
             */
            String view = cacheClass.getFullSQLTableName();
            String base = om.getBaseTable(view);
            if (base != null) {
                int dot = base.lastIndexOf('.');
                if (dot > 0) {
                    name = base.substring(dot + 1);
                }
            }
        }
        return mappings.addTable(schema, null, name, null, cacheClass.isAbstract());
    }

    /**
     * Add a "denormalized" table, but the table is tagged in Hibernate as if it were a super class
     * table of this entity.  It is a denormalized table since mostly it is intended to be combined
     * with values from other tables or views which are inserted during the dehydration for
     * Hibernate and can be joined to inherited columns automatically by Cache.
     * @throws CacheException 
     */
    static Table addDenormalizedTable(CacheClass cacheClass, Mappings mappings, Table superTable) 
            throws CacheException {
        String name = cacheClass.getSQLTableName();
        String schema = cacheClass.getSchemaName();
        return mappings.addDenormalizedTable(schema, null, name, cacheClass.isAbstract(), 
            null, superTable);
    }

    /*
     * Java binding is available and there is a logical Id key.
     * Create a user visible Id field that is read-only.  It is
     * the user's responsibility to place this field in the 
     * Java POJO.
     */
    static void bindNativeId(CacheClass cacheClass, Mappings mappings, RootClass entity) 
            throws CacheException {
        // Set the table containing the Id value
        Table table = entity.getTable();
        SimpleValue id = new SimpleValue(table);
        // Unsaved-value null: an instance whose id is null is taken as new, since Cache assigns
        // the id on insert.
        id.setNullValue(null);
        id.setIdentifierGeneratorStrategy(CacheNativeIDGenerator. class.getName());
        entity.setIdentifier(id);

        // Each Cache Class has a hidden column for the Id value
        SQLColumn idColumn = cacheClass.getSQLTableMetadata().getRowIdColumn();
        String idColumnName = idColumn.getName();
        // bindCollection requires this name to match the identifier's column.
        table.setRowId(idColumnName);

        // Determine a field type for the Id
        String typeName = idColumn.getField().getJavaTypeName();
        id.setTypeName(typeName);

        // Bind the column that has the Id value
        Column col = bindColumn(idColumn, mappings, entity, id);

        // Bind the Java Id field if there is one
        String idName = cacheClass.getIdPlaceholder();
        Property prop;
        if (idName == null) {
            // Not a Java field
            idName = "rowId";
            prop = bindProperty(id, idName, mappings);
            prop.setPropertyAccessorName("field");
        } else {
            // set bind the Id Java field as a property
            prop = bindProperty(id, idName, mappings);
            prop.setPropertyAccessorName(NativeIdAccessor.class.getName());
        }

        // Tag as a read only (insert&update) property
        prop.setUpdateable(false);
        prop.setInsertable(false);

        // With native Java the Id is a regular property
        entity.addProperty(prop);

        /*
         * This is all about finding the Id field!
         */
        Properties idp = new Properties();
        idp.setProperty("key", idName);
        id.setIdentifierGeneratorProperties(idp);

        // Tag the property as the Id
        entity.setIdentifierProperty(prop);

        // Bind the hidden RowId as the primary key
        PrimaryKey pk = new PrimaryKey();
        pk.addColumn(col);
        table.setPrimaryKey(pk);

        // Refer to the Primary Key or RowId value
        table.setIdentifierValue(id);
        
    }
    
    /*
     * Use the Cache Id Key, only a simple (non-composite) key is supported
     */
    static Set bindIdKey(CacheClass cacheClass, Mappings mappings, RootClass entity) 
            throws CacheException {
        // Set the table containing the Id value
        Table table = entity.getTable();
        SimpleValue id = new SimpleValue(table);
        id.setNullValue(null);
        id.setIdentifierGeneratorStrategy("assigned");
        // This later setting is the one that holds. With "any", Hibernate treats every instance as
        // unsaved, as an assigned key cannot tell new objects from stored ones.
        id.setNullValue("any");
        entity.setIdentifier(id);

        CandidateKeyInfo key = cacheClass.getBestCandidateKey();
        SQLColumn[] columns = key.getColumns();
        // Only one key column is handled; an empty column array fails at columns[0].
        if (columns.length > 1) {
            throw new MappingException("Compiste ID Key is not yet implemented");
        }
        SQLColumn idColumn = columns[0]; 
        String idColumnName = idColumn.getName();
        table.setRowId(idColumnName);

        // Determine a field type for the Id
        String typeName = idColumn.getField().getJavaTypeName();
        id.setTypeName(typeName);

        // Bind the column that has the Id value
        Column col = bindColumn(idColumn, mappings, entity, id);

        // Bind the Java Id field if there is one
        String idName = idColumn.getField().getJavaName();
        Property prop;
        if (idName == null) {
            // Not a Java field
            idName = "rowId";
            prop = bindProperty(id, idName, mappings);
            prop.setPropertyAccessorName("field");
        } else {
            // set bind the Id Java field as a property
            prop = bindProperty(id, idName, mappings);
        }

        // Tag as an insertable and updatable property
        prop.setUpdateable(true);
        prop.setInsertable(true);

        // Tag the property as the Id
        entity.setIdentifierProperty(prop);


        // Bind the IDKey as the primary key
        PrimaryKey pk = new PrimaryKey();
        pk.addColumn(col);
        table.setPrimaryKey(pk);

        // Refer to the Primary Key or RowId value
        table.setIdentifierValue(id);

        // We return the idset for any property binding
        Set idset = new HashSet();
        idset.add(idColumn.getField().getName());
        return idset;
    }
    
    /*
     * Set the Id value for the Hibernate model
     */    
    private static void bindRowIdValue(
        RootClass entity, Mappings mappings, SQLColumn idColumn
    ) throws CacheException {
        // Set the table containing the Id value
        Table table = entity.getTable();
        SimpleValue id = new SimpleValue(table);
        id.setNullValue(null);
        id.setIdentifierGeneratorStrategy(CacheNativeIDGenerator. class.getName());
        
        Column column = new Column();
        String rowIdColumnName = idColumn.getName();
        column.setName(rowIdColumnName);

        // Determine a field type for the Id
        String typeName = idColumn.getField().getJavaTypeName();
        id.setTypeName(typeName);

        // Bind the column that has the Id value
        table.addColumn(column);
        column.setNullable(false);
        id.addColumn(column);
        
        mappings.addColumnBinding(rowIdColumnName, column, table);

        table.setRowId(rowIdColumnName);

        // Refer to the Primary Key or RowId value
        table.setIdentifierValue(id);
        
        // Finally set this up as a Cache owenned Id
        Property prop = bindProperty(id, ID, mappings);
        prop.setUpdateable(false);
        prop.setInsertable(false);
        prop.setPropertyAccessorName(NoopAccessor.class.getName());

        // With native Java the Id is a regular property
        entity.addProperty(prop);

        /*
         * This is all about finding the Id field!
         */
        Properties idp = new Properties();
        // The same property name is handed to the generator under "key".
        idp.setProperty("key", ID);
        id.setIdentifierGeneratorProperties(idp);
    }
    
    /*
     * No Java binding is available but there is a logical Id key
     * Reflected in the properties and hidden columns.
     */
    static Set bindPK(CacheClass cacheClass, Mappings mappings, RootClass entity) 
            throws CacheException {

        CandidateKeyInfo keyInfo = cacheClass.getBestCandidateKey();
        // Without any candidate key there is nothing to identify rows by, so mapping stops here.
        if (keyInfo == null) {
            throw new MappingException(
                "Cache Class " + cacheClass.getName() + " does not have a primary key"
            );
        }
        
        // The hidden row id is bound first in every case, so the table's row id and identifier
        // value refer to it. The entity identifier set below, or by bindCompositePK, is the
        // candidate key.
        SQLColumn idColumn = cacheClass.getSQLTableMetadata().getRowIdColumn();
        bindRowIdValue(entity, mappings, idColumn);
        
        SQLColumn[] columns = keyInfo.getColumns();
        
        // A composite key is bound after the row id, so both paths share it.
        if (columns.length > 1) {
            return bindCompositePK(cacheClass, mappings, entity, keyInfo);
        }
        
        // Set the table containing the Id value
        Table table = entity.getTable();
        
        SimpleValue id = new SimpleValue(table);
        entity.setIdentifier(id);

        SQLColumn pkColumn = columns[0];
        CacheField pkField = pkColumn.getField();
        String typeName = pkField.getJavaTypeName();
        id.setTypeName(typeName);
        id.setIdentifierGeneratorStrategy("assigned");
        id.setNullValue("any");
        

        // Bind the column that has the Id value
        Column col = bindColumn(pkColumn, mappings, entity, id);

        // Bind the Java Id field if there is one
        String idName = pkField.getJavaName();
        Property prop = bindProperty(id, idName, mappings);
        entity.setIdentifierProperty(prop);

        // Bind the key column as the primary key
        PrimaryKey pk = new PrimaryKey();
        pk.addColumn(col);
        table.setPrimaryKey(pk);

        Set idset = new HashSet();
        idset.add(pkField.getName());
        
        return idset;
    }

    /*
     * No Java binding is available but there is a "virtual" logical Id key.
     * Search for the best key and attempt to bind all of the columns.
     */
    static Set bindCompositePK(
            CacheClass cacheClass, Mappings mappings, RootClass entity, CandidateKeyInfo keyInfo
    ) throws CacheException {

        Table table = entity.getTable();
        SQLColumn[] columns = keyInfo.getColumns();
        
        /*
         * Take a look at whether we have embedded or flattened columns
         */
        boolean embedded = true;
        SQLColumn parent = null;
        PrimaryKey pk = new PrimaryKey();
        boolean mixedKey = false;
        // Classify the key. Its columns must either all be top-level, or all be flattened from one
        // and the same embedded column. For example, Address_City and Address_Zip from Address
        // form an embedded key. Name with Address_City, or columns from two different embedded
        // objects, set mixedKey.
        for (SQLColumn column : columns) {
            if (column.isFromEmbeddedObject()) {
                if (!embedded) {
                    mixedKey = true;
                    break;
                }
                if (parent == null) {
                    parent = column.getContainingColumn();
                } else if (!parent.equals(column.getContainingColumn())) {
                    parent = null;
                    mixedKey = true;
                }
            } else {
                embedded = false;
                if (parent != null) {
                    mixedKey = true;
                    break;
                }
            }
        }
        if (mixedKey) {
            String msg = "Primary keys with columns coming from different (embedded) objects are not supported."
                + " Key: " + keyInfo;
            throw new MappingException(msg);
        }            
        
        HashSet idSet;
        Component id;
        // An embedded key becomes one component property named after the embedded field. Otherwise
        // each key column becomes a property of a synthetic component.
        if (embedded) {
            // one embedded (composite) is a real composite PK
            idSet = new HashSet(1);
            id = JalapenoBinder.bindEmbeddedCompositePK(mappings, entity, idSet, parent);
        } else {
            // create a composite PK
            idSet = new HashSet(columns.length);
            id = JalapenoBinder.bindDynamicCompositePK(mappings, entity, keyInfo, idSet);
        }
        
        id.setKey(true);
        
        // Lets build up the table primary key
        for (Iterator it = id.getColumnIterator(); it.hasNext();) {
            Column column = (Column)it.next();
            pk.addColumn(column);
            column.setNullable(false);
        }

        entity.setIdentifier(id);

        table.setPrimaryKey(pk);

        return idSet;
    }
    
    /*
     * Place ID properties into the top level object properties.
     */
    static Component bindDynamicCompositePK(
            Mappings mappings, RootClass entity, 
            CandidateKeyInfo keyInfo, Set idSet
    ) throws CacheException {
        SQLColumn[] columns = keyInfo.getColumns();
        /*
         * We need to set up a composite ID from all of the parts
         * common mechanism is to map in the various top level properties
         * the only problem is that Hibernate maps composite keys by 
         * embedded class name and not each individual property.
         */
        Component id = JalapenoBinder.bindDynamicComponent(columns, keyInfo.getName(), mappings, entity);
        
        // The entity is its own id class. The key properties stay on the entity, which is marked
        // as having an embedded identifier below.
        id.setComponentClassName(entity.getEntityName());
        
        id.setIdentifierGeneratorStrategy("assigned");
        id.setNullValue("any");
        
        entity.setEmbeddedIdentifier(true);
        
        // List of properties that map to the identity
        for (Iterator it = id.getPropertyIterator(); it.hasNext();) {
            Property prop = (Property)it.next();
            idSet.add(prop.getName());
        }    
        
        return id;
    }
    
    static Component bindEmbeddedCompositePK(
            Mappings mappings, RootClass entity, 
            Set idSet, SQLColumn parent
    ) throws CacheException {
        CacheField f = parent.getField();
        TableMetadata table = parent.getContainingTable();
        
        // With no prefix, the embedded members are looked up as "<field>_<member>" columns, and no
        // dependency set is passed.
        Component id = JalapenoBinder.bindComponent(f, null, table, mappings, entity, null);
        Property idProp = JalapenoBinder.bindProperty(id, f.getJavaName(), mappings);
        entity.setIdentifierProperty(idProp);
        idSet.add(idProp.getName());

        id.setIdentifierGeneratorStrategy("assigned");
        id.setNullValue("any");
        
        return id;
    }
    
     /*
     * Bind the Id in a subclass of a joined hierarchy.  This is 
     * never a combined or Java mapped entity.  Java hierarchies 
     * must be "single table per hierarchy" and provide a 
     * discriminator value.
     */
    static void bindNativeIdToSubclass(
        CacheClass cacheClass, Mappings mappings, JoinedSubclass entity
    ) throws CacheException {
        // Set the table containing the Id value
        Table table = entity.getTable();
        SimpleValue id = new SimpleValue(table);

        // Each Cache Class has a hidden column for the Id value
        SQLColumn idColumn = cacheClass.getSQLTableMetadata().getRowIdColumn();
        String idColumnName = idColumn.getName();
        table.setRowId(idColumnName);

        // Determine a field type for the Id
        String typeName = idColumn.getField().getJavaTypeName();
        id.setTypeName(typeName);

        Column col = JalapenoBinder.bindColumn(idColumn, mappings, entity, id);

        PrimaryKey pk = new PrimaryKey();
        pk.addColumn(col);
        table.setPrimaryKey(pk);

        table.setIdentifierValue(id);
        // A joined subclass gets no generator or unsaved value; its key column joins to the root
        // row through the row id.
        entity.setKey(id);
    }

    static void bindDiscriminator(RootClass entity) throws CacheException {
        Table table = entity.getTable();
        SimpleValue disc = new SimpleValue(table);

        // Java type
        disc.setTypeName("string");

        // Visibile column
        Column column = new Column();
        // Hibernate reads this column to pick the subclass; because it is not insertable,
        // Hibernate never writes it.
        column.setName("x__classname");
        disc.addColumn(column);
        table.addColumn(column);
        column.setNullable(true);

        entity.setDiscriminator(disc);

        entity.setDiscriminatorInsertable(false);

        entity.setPolymorphic(true);
    }


    /*
     * Add a column to the table based bypassing an introspection column.
     */
    static Column bindColumn(
            SQLColumn cacheColumn, 
            Mappings mappings, PersistentClass entity, SimpleValue simpleValue
    ) throws CacheException {
        Column column = bindColumn(cacheColumn, mappings, entity);
        simpleValue.addColumn(column);
        return column;
    }

    /*
     * Add a column to the table based bypassing an introspection column.
     */
    static Column bindColumn(SQLColumn cacheColumn, Mappings mappings, PersistentClass entity) throws CacheException {
        Column column = new Column();

        // Table
        Table table = entity.getTable();

        // Column
        String colName = JalapenoBinder.columnName(cacheColumn);
        column.setName(colName);

        table.addColumn(column);

        // Required columns are tagged as non-null
        if (cacheColumn.getField().isRequired()) {
            column.setNullable(false);
        } else {
            column.setNullable(true);
        }
        
        // Register the binding of this column name to the column for this table.
        mappings.addColumnBinding(colName, column, table);

        return column;
    }

    /*
     * Create a "writable" and "insertable" property based on the 
     * value and accessor
     */    
    static Property bindProperty(Value value, String name, Mappings mappings) {
        Property prop = new Property();
        prop.setValue(value);
        prop.setName(name);
        // The accessor is whatever the default is at the time of the call; bindComponent changes
        // it while binding nested properties.
        prop.setPropertyAccessorName(mappings.getDefaultAccess());
        return prop;
    }

    /*
     * Take an introspected class and add all persistent properties
     */
    static void bindAllProperties(
        CacheClass cacheClass, String prefix, TableMetadata cacheTable, Mappings mappings, 
        PersistentClass entity, Component component, Set dependencies, Set idSet
    ) throws CacheException {
        
        CacheField[] fields = cacheClass.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            CacheField f = fields[i];
            /*
             * For composite keys we don't include the property if there is a value 
             * for its id.
             */
            if (idSet != null && idSet.contains(f.getName())) {
                continue;
            }            
            /*
             * Get the associated SQLColumn if there is one
             */
            SQLColumn c;
            // Flattened columns are named by joining the containing field names with "_". Prefix
            // "Address" with field "City" looks up "Address_City", and prefix "Home_Address" gives
            // "Home_Address_City".
            if (prefix == null) {
                c = f.getSQLColumn();                
            } else {
                c = cacheTable.getColumn(prefix + "_" + f.getName());
            }
            // A field without a column is skipped unless the projection requires it.
            if (c == null) {
                if (!f.isRequiredInProjection()) {
                    continue;
                }
            }                                
            if (f.isCollection()) {
                // Only datatype lists and relationships are bound; other collections get no
                // property.
                if (f.isElementDatatype() && f.isList()) {
                    bindPrimSerialList(f, c, mappings, entity, component);
                } else if (f.isRelationship()) {
                    bindOneToMany(f, mappings, entity, component, dependencies);
                }
            } else if (f.isLiteral()) {
                /*
                 * Literal datatypes, ia5string etc
                 */
                String cn = c.getName();
                Column col = null;
                // The labeled block lets the search stop at the first matching Column. Only Column
                // entries in idSet can match; the name strings the key binders return are passed
                // over. On a match the existing column is reused and c is cleared, so no second
                // column is added.
                search:
                if (idSet != null) {
                    for (Iterator it = idSet.iterator(); it.hasNext();) {
                        Object candidate = it.next();
                        if (candidate instanceof Column 
                                && cn.equals(((Column)candidate).getName())
                        ) {
                            col = (Column)candidate;
                            c = null;
                            break search;
                        }
                    }
                }
                bindLiteralProperty(f, c, col, mappings, entity, component);
            } else if (f.isSerial()) {
                /*
                 * Serial objects are bound by value
                 */
                bindComponent(f, prefix, cacheTable, mappings, entity, component, dependencies);
            } else if (f.isPersistent()) {
                /*
                 * Bind a simple value to the foreign key of a persisitent field of the class
                 */
                boolean m2o = f.getInverseFieldName() != null;
                bindPersistentProperty(f, c, mappings, entity, component, m2o);
            } else if (f.isStream()) {
                bindStream(f, c, null, mappings, entity, component);
            }
        }
    }

    /**
     * Bind a list of datatype elements stored as a serial in a single column.
     */
    static void bindPrimSerialList(
        CacheField f, SQLColumn c, Mappings mappings, PersistentClass entity, Component component
    ) throws CacheException {
        
        Table table = entity.getTable();
        SimpleValue element = new SimpleValue(table);
        
        String typeName = "string"; // TODO: We need to figure out if it is numeric
        element.setTypeName(typeName);
        
        List list = new List(entity);
        list.setInverse(false);
        list.setMutable(true);
        list.setElement(element);

        // Bind the column that has the list's underlying serial
        Column col = JalapenoBinder.bindColumn(c, mappings, entity);
        element.addColumn(col);

        // Bind the property
        Property prop = bindProperty(element, f.getJavaName(), mappings);

        // Literal property is bound on the entity or the component
        if (component == null) {
            entity.addProperty(prop);
        } else {
            component.addProperty(prop);
        }

        // Use the serial list accessor
        prop.setPropertyAccessorName(SerialListPropertyAccessor.class.getName());
    }

    /*
     * A serial field of the class is bound by value to this object
     * as a component.  For example, Address_Street is bound to the
     * Street property while Address_City is the City property.
     */
    static void bindComponent(
        CacheField f, String prefix, TableMetadata cacheTable, Mappings mappings, 
        PersistentClass entity, Component parent, Set dependencies
    ) throws CacheException {
        Component component = bindComponent(f, prefix, cacheTable, mappings, entity, dependencies);
        
        // Bind the property
        Property prop = bindProperty(component, f.getJavaName(), mappings);
        if (parent == null) {
            entity.addProperty(prop);
        } else {
            parent.addProperty(prop);
        }

        // TODO: Do we want to do anything essoteric for embedded, immutability, undo support?
    }

    /*
     * Build the component for a serial field, binding its properties
     * to the flattened columns of the containing table.
     */
    private static Component bindComponent(
            CacheField f, String prefix, TableMetadata cacheTable, Mappings mappings, PersistentClass entity, 
            Set dependencies
    ) throws CacheException {
        Component component = new Component(entity);
        component.setEmbedded(true);
        component.setRoleName(StringHelper.qualify(entity.getEntityName(), f.getName()));
        component.setComponentClassName(getJavaTypeName(f));

        CacheClass embedded = f.getType();
        // bindProperty reads the default access at call time, so switching it here gives every
        // property of this component, nested ones included, that access. It is restored at the end
        // so the caller's later fields, and the property for this component itself, keep the outer
        // access.
        String access = mappings.getDefaultAccess();

        if (embedded.eagerFetchRequiredForPOJO()) {
            // force "field" reflection so that transients associated with private memory are set
            mappings.setDefaultAccess("field");
        } else {
            // normal bean like properties for POJOs with getters and setters
            mappings.setDefaultAccess("property");
        }

        /*
         * Flattened column names are prefixed with the names of the containing fields.
         */
        if (prefix == null) {
            prefix = f.getName();
        } else {
            prefix = prefix + "_" + f.getName();
        }
        JalapenoBinder.bindAllProperties(embedded, prefix, cacheTable, mappings, entity, component, dependencies, null);

        // Restore the previous default access
        mappings.setDefaultAccess(access);
        return component;
    }

    /**
     * This is a dynamic component used in the implicit pk binding.  A POJO "does not" have an id class
     * that meets the criteria.
     */
    static Component bindDynamicComponent(
        SQLColumn[] columns, String name, Mappings mappings, PersistentClass entity
    ) throws CacheException {
        
        Component component = new Component(entity);
        component.setEmbedded(true);
        component.setDynamic(false);
        component.setRoleName(StringHelper.qualify(entity.getEntityName(), name));

        Table table = entity.getTable();
        for (SQLColumn col : columns) {
            SimpleValue sv = new SimpleValue(table);

            CacheField f = col.getField();
            String pname = f.getJavaName();
            // Build a dotted path of Java names from the outermost embedded field inward. For
            // example, City inside Address inside Home gives "Home.Address.City". The walk stops
            // at the first containing column that is not itself embedded.
            if (col.isFromEmbeddedObject()) {
                SQLColumn c1 = col.getContainingColumn();
                while (c1 != null) {
                    CacheField f1 = c1.getField();
                    pname = f1.getJavaName() + '.' + pname;
                    if (!c1.isFromEmbeddedObject()) {
                        break;
                    }
                    c1 = c1.getContainingColumn();
                }
            }
            String typeName = f.getJavaTypeName();
            sv.setTypeName(typeName);

            // Bind the column that has the dynamic property's value
            JalapenoBinder.bindColumn(col, mappings, entity, sv);
            // Bind the dynamic property
            Property prop = bindProperty(sv, pname, mappings);
            
            // Dynamic component
            component.addProperty(prop);
        }

        return component;
    }

    /**
     * Bind a column to a literal property.
     */
    static void bindLiteralProperty(
        CacheField f, SQLColumn c, Column column, 
        Mappings mappings, PersistentClass entity, Component component
    ) throws CacheException {

        String typeName = f.getJavaTypeName();
        // Figure out the type
        
        Property prop = JalapenoBinder.bindLiteralProperty(
            f, c, column, mappings, entity, component, typeName
        );

        // Read-only fields get an accessor without a setter, unless field access is in use and
        // Hibernate sets the field directly.
        if (f.isReadOnly()) {
            /*
             * If this is a readonly property we turn of set (undo) capabilities
             */
            if (!"field".equals(mappings.getDefaultAccess())) {
                prop.setPropertyAccessorName(NoSetterPropertyAccessor.class.getName());
            }
        }
    }

    private static Property bindLiteralProperty(
            CacheField f, SQLColumn c, Column column, Mappings mappings, PersistentClass entity, 
            Component component, String typeName
    ) throws CacheException {
        Table table = entity.getTable();
        
        SimpleValue sv;
        // A reused column brings its value with it, so this property shares that SimpleValue and
        // has its type reset here, instead of getting a new value.
        if (column == null) {
            sv = new SimpleValue(table);
        } else {
            sv = (SimpleValue)column.getValue();
        }
        sv.setTypeName(typeName);

        // c is null when an existing column is reused, so no column is added twice.
        if (c != null) {
            JalapenoBinder.bindColumn(c, mappings, entity, sv);
        }
        
        // Bind the property
        Property prop = bindProperty(sv, f.getJavaName(), mappings);
        
        // Literal property is bound on the entity or the component
        if (component == null) {
            entity.addProperty(prop);
        } else {
            component.addProperty(prop);
        }
        
        return prop;
    }


    /**
     * Bind a column to a stream property.
     */
    static void bindStream(
        CacheField f, SQLColumn c, Column column, 
        Mappings mappings, PersistentClass entity, Component component
    ) throws CacheException {

        String typeName, accessor;
        // Java types for these properties
        if (f.isBinaryStream()) {
            // A byte[] maps to "binary" with default access, and other binary streams to blob
            // through the Cache accessor. Character streams typed as String map to "text"; all
            // others map to clob through the Cache accessor.
            if ("[B".equals(f.getJavaTypeName())) {
                typeName = "binary";
                accessor = mappings.getDefaultAccess();
            } else {
                typeName = "blob";
                accessor = CacheBinaryStreamAccessor.class.getName();
            }
        } else if (f.getJavaTypeName().equals(String.class.getName())) {
            typeName = "text";
            accessor = mappings.getDefaultAccess();
        } else {
            typeName = "clob";
            accessor = CacheCharacterStreamAccessor.class.getName();
        }
            
        Property prop = JalapenoBinder.bindLiteralProperty(
            f, c, column, mappings, entity, component, typeName
        );

        prop.setPropertyAccessorName(accessor);
    }

    /**
     * Bind a field that references another persistent class.
     */
    static void bindPersistentProperty(
            CacheField f, SQLColumn c, Mappings mappings, PersistentClass entity, 
            Component component, boolean many2one
    ) throws CacheException {
        Table table = entity.getTable();
        /*
         * The choice here is between a hard ManyToOne or a SimpleValue that references
         * another persisitent class.
         */
        ToOne mapping;
        if (many2one) {
            mapping = new ManyToOne(table);
        } else {
            mapping = new PersistentReference(table, entity);
        }

        String typeName = getJavaTypeName(f);
        mapping.setTypeName(typeName);
        mapping.setReferencedEntityName(typeName);

        // Bind the column that has the persistent reference
        bindColumn(c, mappings, entity, mapping);

        // Bind the property
        Property prop = bindProperty(mapping, f.getJavaName(), mappings);
        if (component == null) {
            entity.addProperty(prop);
        } else {
            component.addProperty(prop);
        }

        if (f.isReadOnly()) {
            /*
             * If this is a readonly property then we turn off set (undo) capabilities
             */
            if (!"field".equals(mappings.getDefaultAccess())) {
                prop.setPropertyAccessorName(NoSetterPropertyAccessor.class.getName());
            }
        }
    }

    /**
     * Bind a One2Many to Cache.
     */
    static void bindOneToMany(
        CacheField f, Mappings mappings, PersistentClass entity, Component component, Set dependencies
    ) throws CacheException {
        Collection collection = getCollection(f, entity, component, mappings);
        OneToMany oneToMany = new OneToMany(entity);

        // Bind the element to the OneToMany relationship
        collection.setElement(oneToMany);
        // Parent-child collections are inverse, so the child side owns the foreign key.
        collection.setInverse(f.isParentChildRelationship());

        // Figure out the foreign entity class of the OneToMany relationship.
        String referencedEntity = f.getElementTypeJavaPojoName();
        oneToMany.setReferencedEntityName(referencedEntity);

        // Figure out the foreign key of the OneToMany relationship.
        String refColumnName = JalapenoBinder.inverseColumnName(f);

        /*
         * First time this collection will show up in mappings and be
         * scheduled for processing.
         */
        mappings.addCollection(collection);

        /*
         * Keep track of all classes that have to be rebound for collections
         */
        dependencies.add(referencedEntity);

        // Schedule a call back to bind the collection to the target value.
        SecondPass sp = new OneToManySecondPass(f, collection, oneToMany, refColumnName);
        // The element entity may not be bound yet, so the association is finished in a second pass
        // once all persistent classes are known.
        mappings.addSecondPass(sp);
    }
    
    static Collection getCollection(
            CacheField f, PersistentClass entity, Component component, Mappings mappings
    ) throws CacheException {
        Collection coll;
        String javaType = f.getJavaTypeName();
        try {
            // Set types map to a Hibernate set. Lists, other types and classes not on the
            // classpath map to a bag.
            Class javaClass = Class.forName(javaType);
            if (Set.class.isAssignableFrom(javaClass)) {
                // Set collection
                coll = new org.hibernate.mapping.Set(entity);
            } else {
                coll = new Bag(entity);
            }
        } catch (java.lang.ClassNotFoundException e) {
            // Class cannot be resolved, use a bag
            coll = new Bag(entity);
        }
        
        Property prop = bindProperty(coll, f.getJavaName(), mappings);
        
        // Bind the collection
        if (component == null) {
            entity.addProperty(prop);
        } else {
            component.addProperty(prop);
        }
        
        if (f.isRelationship()) {
            // Relationship collections cascade save, merge and refresh, but not delete.
            prop.setCascade("save-update,merge,refresh");
        }
        // Problems with using just field name when the inverse is a placeholder
        coll.setRole(f.toString());
        
        // Without field access, the collection property has no setter.
        if (!"field".equals(mappings.getDefaultAccess())) {
            /*
             * Without field access we turn off set (undo) capabilities
             */
            prop.setPropertyAccessorName(NoSetterPropertyAccessor.class.getName());
        }
        return coll;
    }
    /*
     * Bind the collection to the inverse attribute's foreign key
     */
    static void bindCollection(Collection collection, CacheField f, String inverseColumn) {
        collection.setMutable(true);

        Table collectionTable = collection.getCollectionTable();
        PersistentClass owner = collection.getOwner();
        KeyValue keyVal = owner.getIdentifier();

        // Bind the DependantValue to the foreign key of the OneToMany relationship.
        Column c = (Column)keyVal.getColumnIterator().next();
        // The owner's identifier must sit on the column recorded as the table's row id.
        // bindNativeId and bindIdKey meet this rule. bindPK records the hidden row id but makes
        // the candidate key column the identifier, so its owners fail here with ISC11001.
        if (!c.getName().equals(owner.getTable().getRowId())) {
            throw new MappingException(
                "ISC11001: Can not bind collection " + collection.getRole() 
                    + " to class " + owner.getEntityName() + ". In order to bind "
                    + "collection in Hibernate Row Id of its owner has to "
                    + "be accessible from Java class. Either add Id placeholder "
                    + "to your POJO or define IDKey instead of Primary Key in Cache");
        }
        // The key depends on the owner's identifier, which was checked above to be on the row id
        // column.
        DependantValue key = new DependantValue(collectionTable, keyVal);

        // Deleting the owner cascades to the children only for parent-child relationships.
        key.setCascadeDeleteEnabled(f.isParentChildRelationship());
        // The key column can be updated only for one-to-many relationships.
        key.setUpdateable(f.isOneToManyRelationship());

        // Create the column for the collection key
        Column keyColumn = new Column();
        keyColumn.setValue(key);
        keyColumn.setName(inverseColumn);

        key.addColumn(keyColumn);
        collection.setKey(key);
    }

    static String getJavaTypeName(CacheField f) throws CacheException {
        CacheClass c = f.getType();
        return c.getJavaPojoName();
    }

    // Entity name of a persistent class
    static String entityName(Class persistentClass) {
        return persistentClass.getName();
    }


    /*
     * Lookup or map the column name
     */
    private static String columnName(SQLColumn column) throws CacheException {
        String name = column.getName();
        // Names pass through unchanged for Cache databases, for row id and hidden columns, and for
        // columns defined in a superclass. Only third-party columns declared in the class itself
        // may be renamed.
        if (isCacheDialect(column)) {
            return name;
        }
        if (column.isRowIdColumn() || column.isHidden()) {
            return name;
        }
        if (column.isDefinedInSuper()) {
            // bind in super class
            return name;
        }
        CacheClass cls = column.getContainingClass();
        return JalapenoBinder.columnName(cls, name);
    }

    /*
     * Lookup or map the column name of the inverse field.
     */
    private static String inverseColumnName(CacheField f) throws CacheException {
        // The declaring class must be a TableBasedClass, or this cast fails.
        TableBasedClass cls = (TableBasedClass) f.getDeclaringCacheClass();
        SysDatabase database = cls.getDatabase();

        String name = f.getInverseColumnName();
        if (!(database instanceof ThirdPartyDatabase)) {
            return name;
        }
        // find the class of the inverse field
        CacheClass invClass = ((Database) database).getCacheClass(f.getElementTypeName());
        return JalapenoBinder.columnName(invClass, name);
    }

    /*
     * Map a column name.  If a column in a subclass is overridding the 
     * name of a superclass's column then the subclass column name is
     * received by Hibernate when actually we want to see the superclass.
     */
    private static String columnName(CacheClass cls, String name) throws CacheException {
        // For example, table Employee overriding "Salary" of a persistent superclass yields
        // "Employee_Salary". With no superclass, a non-persistent one, or the class named by
        // Persistent.getCacheClassName(), the name is kept.
        CacheClass sup = cls.getSuperclass();
        if ((sup == null) // pathological
            || !sup.isPersistent() // not visible
            || Persistent.getCacheClassName().equals(sup.getName()) // hidden top
        ) {
            return name;
        }
        // Field is overriding the superclasses field, so column must be renammed
        return cls.getSQLTableName() + '_' + name;
    }
    
    public static boolean isCacheDialect(SQLColumn column) throws CacheException {
        TableBasedClass cls = (TableBasedClass) column.getContainingClass();
        SysDatabase db = cls.getDatabase();
        // Only a ThirdPartyDatabase counts as non-Cache.
        if (db instanceof ThirdPartyDatabase) {
            // using OEJ dialect against non Cache database through Cache
            return false;
        }
        // Cache db or Cache Java & JDBC drivers
        return true;
    }    
    
    public static boolean addNamedQueries(
            CacheClass cacheClass, Mappings mappings, CacheObjectManager om
    ) throws Exception {
        boolean hasNamedQueries = false;
        Statement qst = om.createStatement();
        String sql = "select queryName, statement from " + om.getJPAQueryTable()
            + " where library = " + "9"
            + " and targetClass = '" + cacheClass.getName() + "'";
        try {
            ResultSet rs = qst.executeQuery(sql);
            NativeSQLQueryReturn[] target = null;
            while (rs.next()) {
                String name = rs.getString(1);
                String statement = rs.getString(2);
                // The query target is built once, on the first row, and shared by all queries of
                // the class. A class with no rows builds none.
                if (target == null) {
                    target = getQueryTarget(cacheClass);
                }
                NamedSQLQueryDefinition qdef = new NamedSQLQueryDefinition(
                        statement, target, null, false, null, null, null, null, null, false, 
                        null, null, false);
                mappings.addSQLQuery(name, qdef);
                hasNamedQueries = true;
            }
        } finally {
            // Closing the statement also closes its result set.
            qst.close();
        }
        return hasNamedQueries;
    }
    
    private static NativeSQLQueryReturn[] getQueryTarget(CacheClass cacheClass) throws Exception {
        String entity = cacheClass.getJavaPojoName();
        HashMap pMap = new HashMap();
        // One root return with an empty property map, so columns map by Hibernate's defaults under
        // a fixed alias.
        NativeSQLQueryReturn[] target = {new NativeSQLQueryRootReturn(
            "alias1", entity, pMap, LockMode.READ
        )};
        return target;
    }
    
    static class CompositeIdSecondPass implements SecondPass {
        private Component mComponent;

        public void doSecondPass(Map persistentClasses) throws MappingException {
        }
    
    }


    /*
     * Second pass for bi-directional OneToMany, this is needed to add binding of the inverse.
     */
    static class OneToManySecondPass implements SecondPass {
        private OneToMany mOneToMany;
        private Collection mCollection;
        private CacheField mCacheField;
        private String mInverseColumn;

        public OneToManySecondPass(
                CacheField cacheField, Collection collection, 
                OneToMany oneToMany, String inverseColumn
        ) {
            mCacheField = cacheField;
            mCollection = collection;
            mOneToMany = oneToMany;
            mInverseColumn = inverseColumn;
        }

        public void doSecondPass(Map persistentClasses) throws MappingException {
            /*
             * PersistentClasses are known at 2nd pass rather than
             * just by looking at class.
             */
            String assocClass = mOneToMany.getReferencedEntityName();
            // Entities are looked up by the POJO name set in bindOneToMany, so the element class
            // must be among the mapped classes by this pass. Otherwise persistentClass is null and
            // the lines below fail.
            PersistentClass persistentClass = (PersistentClass)persistentClasses.get(assocClass);

            mOneToMany.setAssociatedClass(persistentClass);

            // The collection table must be set before bindCollection, which reads it for the key.
            // For a one-to-many it is the element entity's table, where the inverse column lives.
            mCollection.setCollectionTable(persistentClass.getTable());

            JalapenoBinder.bindCollection(mCollection, mCacheField, mInverseColumn);
        }
    }
}
