/*
 * Integration tests of the custom Hibernate accessors and persister, run through the example
 * mapping against a live PostgreSQL server. setUp builds one factory and recreates the schema once
 * for the whole class. Tests open sessions with begin and end them with commit, and both share the
 * session and tx fields, so every begin must be committed before the next one. saveAndLoad
 * round-trips an entity through two sessions so loaded values come from the database, and column
 * reads raw column values over JDBC to check how they are stored.
 */
package com.selberix.hibernate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.persister.entity.EntityPersister;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selberix.hibernate.accessors.CacheBinaryStreamAccessor;
import com.selberix.hibernate.example.Employee;
import com.selberix.hibernate.example.Example;
import com.selberix.hibernate.example.Person;

/**
 * The accessors and the persister inside Hibernate, through the example's mapping, against the
 * PostgreSQL server of SELBERIX_JDBC_URL / SELBERIX_JDBC_USER.
 */
public class PluginsTest {
  private static SessionFactory factory;
  /**
   * Set by begin and closed by commit; only one session is open at a time.
   */
  private Session session;
  private Transaction tx;

  @BeforeClass
  public static void setUp() throws Exception {
    factory = Example.buildSessionFactory(System.getenv("SELBERIX_JDBC_URL"), System.getenv("SELBERIX_JDBC_USER"));
    Session s = factory.openSession();
    Transaction t = s.beginTransaction();
    Example.createSchema(s);
    t.commit();
    s.close();
  }

  @AfterClass
  public static void tearDown() {
    factory.close();
  }

  private Session begin() {
    session = factory.openSession();
    tx = session.beginTransaction();
    return session;
  }

  private void commit() {
    tx.commit();
    session.close();
  }

  /** Saves in one session and loads by id in a new one. */
  private Person saveAndLoad(Person person) {
    // The load uses a second session, so get reads the row instead of returning the object cached
    // by the first.
    Serializable id = begin().save(person);
    commit();
    Person back = (Person)begin().get(Person.class, id);
    commit();
    return back;
  }

  private Object column(String sql, Object id) throws Exception {
    // Runs on the session's connection inside its transaction, and commit closes it.
    PreparedStatement ps = begin().connection().prepareStatement(sql);
    ps.setObject(1, id);
    ResultSet rs = ps.executeQuery();
    // Returns null when no row matches.
    Object value = rs.next() ? rs.getObject(1) : null;
    ps.close();
    commit();
    return value;
  }

  @Test
  public void getterWithoutSetterIsLoadedIntoField() {
    // code has no setter, so the loaded value proves the accessor sets the field directly.
    assertEquals("C-9", saveAndLoad(new Person("Ann", "C-9")).getCode());
  }

  @Test
  public void listIsOneCommaJoinedColumn() throws Exception {
    Person person = new Person("Lis", "L-1");
    person.setTags(Arrays.asList(new String[] {"a", "b", "c"}));
    Person back = saveAndLoad(person);
    assertEquals(Arrays.asList(new String[] {"a", "b", "c"}), back.getTags());
    // Checks the stored form: three tags become the single text a,b,c.
    assertEquals("a,b,c", column("select tags from hb_person where id = ?", back.getId()));
  }

  @Test
  public void emptyAndNullListsReadBackEmpty() {
    Person empty = new Person("Emm", "L-2");
    empty.setTags(new ArrayList());
    // Both an empty list and null must come back as an empty list.
    assertEquals(Collections.EMPTY_LIST, saveAndLoad(empty).getTags());
    Person none = new Person("Nel", "L-3");
    none.setTags(null);
    assertEquals(Collections.EMPTY_LIST, saveAndLoad(none).getTags());
  }

  @Test
  public void streamsReadBackWhole() {
    // 20000 items, larger than a small read buffer; the bytes wrap as (byte)i, so 128 becomes -128
    // and 256 becomes 0.
    char[] text = new char[20000];
    Arrays.fill(text, 'x');
    byte[] data = new byte[20000];
    for (int i = 0; i < data.length; i++)
      data[i] = (byte)i;
    Person person = new Person("Str", "S-1");
    person.setNotes(new String(text));
    person.setPhoto(data);
    Person back = saveAndLoad(person);
    assertTrue("notes read back whole", new String(text).equals(back.getNotes()));
    assertArrayEquals(data, back.getPhoto());
  }

  @Test
  public void emptyStreamsReadBackEmpty() {
    // Notes and photo were never set, so the entity saves its initial empty buffers and they must
    // read back as "" and zero bytes.
    Person back = saveAndLoad(new Person("Nil", "S-2"));
    assertEquals("", back.getNotes());
    assertEquals(0, back.getPhoto().length);
  }

  /** Its stream, like a driver's or a socket's, reports nothing available before its end. */
  public static class SlowPhoto {
    /**
     * available() always reports 0 even though 3 bytes are there, so a reader relying on it would
     * see nothing.
     */
    public InputStream getPhotoIn() {
      return new ByteArrayInputStream(new byte[] {1, 2, 3}) {
        public synchronized int available() {
          return 0;
        }
      };
    }
  }

  @Test
  public void streamReportingNothingAvailableIsReadWhole() throws Exception {
    // The accessor finds getPhotoIn from the property name Photo and wraps the stream as a Blob
    // whose length must be 3.
    Blob blob = (Blob)new CacheBinaryStreamAccessor().getGetter(SlowPhoto.class, "Photo").get(new SlowPhoto());
    byte[] back = new byte[(int)blob.length()];
    new DataInputStream(blob.getBinaryStream()).readFully(back);
    assertArrayEquals(new byte[] {1, 2, 3}, back);
  }

  @Test
  public void subclassIsOneRowInItsOwnTableAndReadJoined() throws Exception {
    Employee employee = new Employee("Eve", "E-1", 500);
    Person person = new Person("Pat", "P-1");
    // Both are saved in one session; the later gets look them up through Person.class.
    begin().save(employee);
    session.save(person);
    commit();

    // get on Person.class with the employee's id returns an Employee, and both changes are flushed
    // by commit.
    begin();
    ((Employee)session.get(Person.class, employee.getId())).setSalary(600);
    ((Person)session.get(Person.class, person.getId())).setName("Pat B.");
    commit();

    // ONLY leaves out rows of inheriting tables, so a count of 0 shows the employee has no row in
    // the root table itself; count(*) comes back as a Long.
    assertEquals(Long.valueOf(0), column("select count(*) from only hb_person where id = ?", employee.getId()));
    assertEquals(Integer.valueOf(600), column("select salary from hb_employee where id = ?", employee.getId()));
    assertEquals("Pat B.", column("select name from only hb_person where id = ?", person.getId()));

    // Ordered by id, the test expects the employee first because it was saved first, and the
    // polymorphic query returns it as an Employee.
    List found = begin().createQuery("from Person where id in (:e, :p) order by id")
        .setParameter("e", employee.getId()).setParameter("p", person.getId()).list();
    assertEquals(Employee.class, found.get(0).getClass());
    assertEquals(600, ((Employee)found.get(0)).getSalary());
    assertEquals("Eve", ((Employee)found.get(0)).getName());
    assertEquals(Person.class, found.get(1).getClass());
    assertEquals("Pat B.", ((Person)found.get(1)).getName());
    assertEquals(1, session.createQuery("from Employee where salary = 600 and name = 'Eve'").list().size());
    commit();
  }

  /** The insert Hibernate calls when the id is assigned or comes from a sequence. */
  @Test
  public void subclassWithGivenIdIsOneRowInItsOwnTable() throws Exception {
    Employee employee = new Employee("Ida", "E-2", 700);
    // Calls the persister's insert directly with the fixed id 9001, bypassing save.
    SessionImplementor si = (SessionImplementor)begin();
    EntityPersister persister = si.getFactory().getEntityPersister(Employee.class.getName());
    persister.insert(Integer.valueOf(9001), persister.getPropertyValuesToInsert(employee, null, si), employee, si);
    // executeBatch sends any insert still held by the batcher before the commit.
    si.getBatcher().executeBatch();
    commit();
    // As with generated ids, the given-id insert must write only the subclass table, holding
    // salary 700.
    assertEquals(Long.valueOf(0), column("select count(*) from only hb_person where id = ?", 9001));
    assertEquals(Integer.valueOf(700), column("select salary from hb_employee where id = ?", 9001));
  }
}
