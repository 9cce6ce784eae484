/*
 * Builds a Hibernate session factory for PostgreSQL from one mapping resource, resets the schema
 * from a script, and then runs three sessions in a fixed order. The first saves two entities, the
 * second loads and changes them, and the third queries them. The second session's changes are
 * written when it commits, without any save or update call, because the loaded objects are still
 * attached to that session. PluginsTest reuses buildSessionFactory and createSchema.
 */
package com.selberix.hibernate.example;

import java.io.InputStream;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Scanner;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;
import org.hibernate.dialect.PostgreSQLDialect;

/**
 * Runs the accessors and the persister inside Hibernate against PostgreSQL: creates the schema,
 * saves a Person and an Employee, loads, updates and queries them, and prints what it reads back.
 * The server and user come from SELBERIX_JDBC_URL and SELBERIX_JDBC_USER.
 */
public class Example {

  /**
   * The PostgreSQL driver and Person.hbm.xml must both be on the class path; the mapping is the
   * only resource added.
   */
  public static SessionFactory buildSessionFactory(String url, String user) {
    return new Configuration()
        .setProperty(Environment.DRIVER, "org.postgresql.Driver")
        .setProperty(Environment.URL, url)
        .setProperty(Environment.USER, user)
        .setProperty(Environment.DIALECT, PostgreSQLDialect.class.getName())
        .addResource("com/selberix/hibernate/example/Person.hbm.xml")
        .buildSessionFactory();
  }

  /**
   * Drops and creates the example's tables from schema.sql.
   */
  public static void createSchema(Session session) throws SQLException {
    // schema.sql is resolved relative to this class's package.
    InputStream in = Example.class.getResourceAsStream("schema.sql");
    // The \A delimiter makes the whole stream one token, and -- comments are stripped before the
    // script is split at semicolons.
    String script = new Scanner(in, "UTF-8").useDelimiter("\\A").next().replaceAll("--[^\n]*", "");
    // Uses the session's own JDBC connection, so the statements run in the caller's open
    // transaction and take effect at its commit.
    Statement st = session.connection().createStatement();
    // Blank pieces, such as the one after the last semicolon, are skipped.
    for (String sql : script.split(";"))
      if (sql.trim().length() > 0)
        st.execute(sql);
    st.close();
  }

  public static void main(String[] args) throws Exception {
    SessionFactory factory = buildSessionFactory(System.getenv("SELBERIX_JDBC_URL"),
        System.getenv("SELBERIX_JDBC_USER"));
    Session session = factory.openSession();
    Transaction tx = session.beginTransaction();
    createSchema(session);
    Person person = new Person("Ada", "P-1");
    person.setTags(Arrays.asList(new String[] {"red", "green"}));
    person.setNotes("notes of Ada");
    person.setPhoto(new byte[] {1, 2, 3});
    Employee employee = new Employee("Bob", "E-7", 1000);
    employee.setTags(Arrays.asList(new String[] {"blue"}));
    employee.setNotes("notes of Bob");
    employee.setPhoto(new byte[] {4, 5});
    // save returns the generated id, which is an Integer here because Person.id is one.
    Integer personId = (Integer)session.save(person);
    Integer employeeId = (Integer)session.save(employee);
    tx.commit();
    session.close();

    session = factory.openSession();
    tx = session.beginTransaction();
    // Loads by id in a fresh session, so values come from the database, and get on Employee.class
    // returns the subclass.
    person = (Person)session.get(Person.class, personId);
    employee = (Employee)session.get(Employee.class, employeeId);
    System.out.println("loaded:  "+person);
    System.out.println("loaded:  "+employee);
    // Changing attached objects is enough: commit flushes the differences.
    person.setName("Ada L.");
    employee.setSalary(1200);
    employee.setTags(Arrays.asList(new String[] {"blue", "black"}));
    employee.setNotes("raised");
    tx.commit();
    session.close();

    session = factory.openSession();
    tx = session.beginTransaction();
    for (Iterator it = session.createQuery("from Person order by id").list().iterator(); it.hasNext(); )
      System.out.println("queried: "+it.next());
    // Only the employee whose salary was raised to 1200 matches, and a plain Person is never an
    // Employee result.
    for (Iterator it = session.createQuery("from Employee where salary > 1100").list().iterator(); it.hasNext(); )
      System.out.println("salary > 1100: "+it.next());
    tx.commit();
    session.close();
    factory.close();
  }
}
