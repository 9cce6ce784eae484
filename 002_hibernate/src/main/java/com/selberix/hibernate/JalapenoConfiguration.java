/*
 * Builds Hibernate mappings from Caché class metadata that it reads through a Jalapeno object
 * manager. The object manager comes either from the ObjectManager constructor or from initialize,
 * which checks the connection properties and opens a new one; addClass runs initialize on first
 * use if neither has happened. addClass(Class, Mappings) looks up the Caché class and its named
 * queries, then decides whether it is a root or a subclass, mapping the Java superclass first when
 * needed. It binds the class through JalapenoBinder, and each class name found among the bound
 * properties becomes a second pass that maps that class later if it is still unmapped.
 */
package com.selberix.hibernate;

import com.selberix.hibernate.persister.CacheDualTablePersister;
import com.selberix.jdbc.CacheDriver;
import com.selberix.objects.ObjectServerInfo;
import com.selberix.objects.reflect.CacheClass;
import com.jalapeno.ApplicationContext;
import com.jalapeno.ObjectManager;
import com.jalapeno.runtime.CacheObjectManager;
import com.jalapeno.runtime.JalapenoHelperInterface;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.LogFactory;
import org.hibernate.MappingException;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;
import org.hibernate.cfg.Mappings;
import org.hibernate.cfg.SecondPass;
import org.hibernate.dialect.Cache71Dialect;
import org.hibernate.mapping.JoinedSubclass;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.RootClass;
import org.hibernate.mapping.Subclass;
import org.hibernate.mapping.Table;
import org.hibernate.persister.entity.SingleTableEntityPersister;

/**
 * An extension of Configuration class to streamline generation of mappings
 * between Cache Jalapeno classes and Cache database schemas.<br>
 * This class is to be used in combination with <pre>JalapenoBinder</pre>
 * in the following way:
 * <pre>
 * JalapenoConfiguration config;
 * config = new JalapenoConfiguration();
 * config.addClass(MyJalapenoClass.class);
 * config.addClass(MyJupterClass.class);
 * SessionFactory factory = config.buildSessionFactory();
 * </pre>
 */
public class JalapenoConfiguration extends Configuration
{
  /**
   * Used for every metadata lookup (findImplementation, getHelper, isNativeConnection) and handed
   * to JalapenoBinder; it stays null until one of the initialization paths has run.
   */
  private CacheObjectManager mObjectManager;
  /**
   * Set by initConnectionProperties and by the ObjectManager constructor. While it is false, both
   * addClass methods call initialize(null) before mapping anything.
   */
  private boolean mInitialized = false;

  /**
   * Defers the connection, so properties set after construction still count when the first
   * addClass call initializes.
   */
  public JalapenoConfiguration() throws Exception {
    this(false);
  }

  /**
   * With true, it connects at once using only the properties the configuration already holds.
   */
  public JalapenoConfiguration(boolean initialize) throws Exception {
    if (initialize)
      initialize(null);
  }

  /**
   * Caller properties overwrite existing keys before validation; with null, only the current
   * properties are used.
   */
  public void initialize(Map properties) throws Exception {
    if (properties != null)
      getProperties().putAll(properties);
    initConnectionProperties();
  }

  /**
   * Dialect and driver are forced to the Caché ones, and the URL is taken from the server info, so
   * none of the username or URL checks of initConnectionProperties apply here.
   */
  public JalapenoConfiguration(ObjectManager objectManager) throws Exception {
    mObjectManager = (CacheObjectManager)objectManager;
    ObjectServerInfo info = mObjectManager.getServerInfo();
    setProperty(Environment.DIALECT, Cache71Dialect.class.getName());
    setProperty(Environment.DRIVER, CacheDriver.class.getName());
    setProperty(Environment.URL, info.connectionInfo);
    mInitialized = true;
  }

  /**
   * URL and username are required, while the password may be null; a missing dialect or driver
   * falls back to the Caché classes. An explicit driver name is loaded with Class.forName, so a
   * wrong name fails here with ClassNotFoundException.
   */
  private void initConnectionProperties() throws Exception {
    String url = getProperty(Environment.URL);
    if (url == null)
      throw new IllegalStateException("Database Connection URL is not defined");

    String username = getProperty(Environment.USER);
    if (username == null)
      throw new IllegalStateException("Database username is not defined");

    String password = getProperty(Environment.PASS);

    String dialect = getProperty(Environment.DIALECT);
    if (dialect == null)
      setProperty(Environment.DIALECT, Cache71Dialect.class.getName());

    String driver = getProperty(Environment.DRIVER);
    if (driver == null)
      setProperty(Environment.DRIVER, CacheDriver.class.getName());
    else
      Class.forName(driver);

    mObjectManager = (CacheObjectManager)ApplicationContext.createObjectManager(url, username, password);
    mInitialized = true;
  }


  /**
   * Returns without work if the entity name is already mapped, so repeated calls are harmless;
   * otherwise each call gets a fresh Mappings from createMappings.
   */
  public JalapenoConfiguration addClass(Class persistentClass) throws MappingException {
    if (!mInitialized) {
      try {
        initialize(null);
      } catch (Exception e) {
        throw new MappingException(e);
      }
    }
    PersistentClass pc = getClassMapping(JalapenoBinder.entityName(persistentClass));
    if (pc != null)
      return this;
    Mappings mappings = createMappings();
    return addClass(persistentClass, mappings);
  }

  /**
   * Non-persistent Caché classes are skipped without error, and every failure inside, including
   * failed initialization, reaches the caller as a MappingException.
   */
  public JalapenoConfiguration addClass(Class persistentClass, Mappings mappings) throws MappingException {
    if (!mInitialized) {
      try {
        initialize(null);
      } catch (Exception e) {
        throw new MappingException(e);
      }
    }
    PersistentClass pc;
    String javaSuper = null;
    // JalapenoBinder.bindAllProperties fills this with class names that the bound properties refer
    // to; each one becomes a second pass once the class is added.
    Set dependecies = new HashSet();
    try {
      CacheClass cacheClass = mObjectManager.findImplementation(persistentClass);
      if (!cacheClass.isPersistent())
        return this;
      boolean hasNamedQueries = false;
      try {
        hasNamedQueries = JalapenoBinder.addNamedQueries(cacheClass, mappings, mObjectManager);
      } catch (SQLException e) {
        // Only error code 99 is tolerated: it is logged and mapping goes on without named queries,
        // while any other SQLException ends up as a MappingException.
        if (e.getErrorCode() != 99)
          throw e;
        LogFactory.getLog(Configuration.class).error("Failed to rertrieve named queries: "+e.getMessage(), e);
      }

      // The default is set on the shared Mappings object rather than on this class alone.
      if (cacheClass.eagerFetchRequiredForPOJO())
        mappings.setDefaultAccess("field");
      // The class is a root when there is no Caché superclass, when the superclass is
      // %Library.Persistent, when its POJO class cannot be loaded, or when that class is not a
      // Java supertype; otherwise it is a subclass.
      boolean root;
      CacheClass superclass = cacheClass.getSuperclass();
      if (superclass == null)
        root = true;
      else if ("%Library.Persistent".equals(superclass.getName()))
        root = true;
      else {
        try {
          javaSuper = superclass.getJavaPojoName();
          Class superType = Class.forName(javaSuper, true, persistentClass.getClassLoader());
          if (superType.isAssignableFrom(persistentClass)) {
            root = false;
            // The superclass is mapped first, into the same Mappings, so that its PersistentClass
            // exists when the subclass attaches to it.
            if (getClassMapping(JalapenoBinder.entityName(superType)) == null) {
              addClass(superType, mappings);
            }
          }
          else
            root = true;
        }
        catch (ClassNotFoundException x) {
          root = true;
        }
      }
      if (root)
        pc = addRootClass(mappings, persistentClass, cacheClass, dependecies);
      else {
        PersistentClass superPc = getClassMapping(javaSuper);
        pc = addSubClass(mappings, persistentClass, cacheClass, superPc, dependecies);
      }
      if (hasNamedQueries)
        pc.getTable().setRowId(null);
    }
    catch (Exception e) {
      throw new MappingException(e);
    }
    // Dependency second passes are queued only after the class itself was added successfully.
    mappings.addClass(pc);
    final ClassLoader loader = persistentClass.getClassLoader();
    for (Iterator it=dependecies.iterator(); it.hasNext(); ) {
      String dependency = (String)it.next();
      // Each pass carries the persistent class's loader, so the dependency is resolved the same
      // way its referrer was.
      mappings.addSecondPass(new DependencySecondPass(dependency,loader), true);
    }
    return this;
  }

  /**
   * At second-pass time, if no mapping is registered under the dependency name, it loads the class
   * and maps it through addClass(Class) with a fresh Mappings; a name that cannot be loaded
   * becomes a MappingException.
   */
  private class DependencySecondPass implements SecondPass {
    private String dependency;
    private ClassLoader mLoader;
    private DependencySecondPass(String dependency,ClassLoader loader) {
      this.dependency = dependency;
      mLoader = loader;
    }
    public void doSecondPass(Map persistentClasses) throws MappingException {
      if (persistentClasses.get(dependency) == null) {
        Class depClass;
        try {
          depClass = Class.forName(dependency, true, mLoader);
        } catch (ClassNotFoundException e) {
          throw new MappingException("Dependency class: "+dependency+" not found", e);
        }
        addClass(depClass);
      }
    }
  }

  /**
   * Creates a single-table root with a discriminator. The id is a native id when the helper
   * reports an id placeholder; otherwise the best candidate key is bound, through bindIdKey if it
   * is an IdKey and bindPK if not. The resulting idSet goes to bindAllProperties and is null for
   * native ids.
   */
  private PersistentClass addRootClass(Mappings mappings, Class persistentClass, CacheClass cacheClass, Set dependencies) throws Exception {
    RootClass rootclass = new RootClass();
    rootclass.setClassName(persistentClass.getName());
    Table mytable = JalapenoBinder.addTable(cacheClass, mappings, mObjectManager);
    rootclass.setTable(mytable);
    rootclass.setEntityName(JalapenoBinder.entityName(persistentClass));
    JalapenoBinder.bindDiscriminator(rootclass);
    Set idSet = null;
    if (hasId(cacheClass))
      JalapenoBinder.bindNativeId(cacheClass, mappings, rootclass);
    else {
      if (cacheClass.getBestCandidateKey() == null)
        throw new MappingException("Class "+persistentClass.getName()+" does not have Id or primary key");
      else if (cacheClass.getBestCandidateKey().isIdKey())
        idSet = JalapenoBinder.bindIdKey(cacheClass, mappings, rootclass);
      else
        idSet = JalapenoBinder.bindPK(cacheClass, mappings, rootclass);
    }

    JalapenoBinder.bindAllProperties(cacheClass, null, cacheClass.getSQLTableMetadata(), mappings, rootclass, null, dependencies, idSet);
    rootclass.setEntityPersisterClass(SingleTableEntityPersister.class);
    return rootclass;
  }

  /**
   * On a native connection the subclass is joined with its own table, and the parent's persister
   * changes to CacheDualTablePersister only if it is exactly SingleTableEntityPersister, so other
   * persisters are kept. Otherwise a plain Subclass shares the parent's table.
   */
  private PersistentClass addSubClass(Mappings mappings, Class persistentClass, CacheClass cacheClass, PersistentClass superClass, Set dependecies) throws Exception {
    PersistentClass pc;

    boolean nativeConnection = mObjectManager.isNativeConnection();
    if (nativeConnection) {
      if (superClass.getEntityPersisterClass().equals(SingleTableEntityPersister.class))
        superClass.setEntityPersisterClass(CacheDualTablePersister.class);
      pc = new JoinedSubclass(superClass);
    } else
      pc = new Subclass(superClass);
    superClass.addSubclass((Subclass)pc);
    ((Subclass)pc).setClassName(JalapenoBinder.entityName(persistentClass));
    if (nativeConnection) {
      Table mytable = JalapenoBinder.addTable(cacheClass, mappings, mObjectManager);
      ((JoinedSubclass)pc).setTable(mytable);
    }
    ((Subclass)pc).setEntityName(persistentClass.getName());
    JalapenoBinder.bindAllProperties(cacheClass, null, cacheClass.getSQLTableMetadata(), mappings, pc, null, dependecies, null);
    ((Subclass)pc).setDiscriminatorValue("~"+cacheClass.getName()+"~");
    if (nativeConnection)
      JalapenoBinder.bindNativeIdToSubclass(cacheClass, mappings, (JoinedSubclass)pc);
    return pc;
  }
  /**
   * True only when the class helper reports an id placeholder.
   */
  private boolean hasId(CacheClass cacheClass) throws Exception {
    JalapenoHelperInterface helper = mObjectManager.getHelper(cacheClass);
    if( helper.hasIdPlaceholder() ) {
      return true;
    }
    else
      return false;
  }

}
