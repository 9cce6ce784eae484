/*
 * Maps character stream properties for Hibernate. For a property Name, the getter uses a public
 * no-argument getNameIn returning a Reader and wraps it as a Clob; the setter uses getNameOut
 * returning a Writer and writes a String or a Clob's characters into it. When these methods are
 * absent, each side falls back to bean accessors and then to direct field access.
 */
package com.selberix.hibernate.accessors;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.PropertyNotFoundException;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.lob.ClobImpl;
import org.hibernate.property.BasicPropertyAccessor;
import org.hibernate.property.DirectPropertyAccessor;
import org.hibernate.property.Getter;
import org.hibernate.property.PropertyAccessor;
import org.hibernate.property.Setter;

public class CacheCharacterStreamAccessor implements PropertyAccessor {
  public CacheCharacterStreamAccessor() {
  }
  public Getter getGetter(Class aClass, String name) throws PropertyNotFoundException
  {
    // The property name is appended with its case unchanged, for example "Notes" becomes
    // getNotesIn.
    String methodName = "get"+name+"In";
    Method reader;
    try {
      reader = aClass.getMethod(methodName);
      return new StreamGetter(reader);
    }
    catch (NoSuchMethodException e) {
    }

    try {
      return BasicPropertyAccessor.createGetter(aClass, name);
    }
    catch (PropertyNotFoundException e) {
      return new DirectPropertyAccessor().getGetter(aClass, name);
    }
  }
  public Setter getSetter(Class aClass, String name) throws PropertyNotFoundException
  {
    // The setter also looks for a getter, because the object hands out the Writer that receives
    // the value.
    String methodName = "get"+name+"Out";
    Method writer;
    try {
      writer = aClass.getMethod(methodName);
      return new StreamSetter(writer);
    }
    catch (NoSuchMethodException e) {
    }

    try {
      return new BasicPropertyAccessor().getSetter(aClass, name);
    }
    catch (PropertyNotFoundException e) {
      return new DirectPropertyAccessor().getSetter(aClass, name);
    }
  }
  private static class StreamGetter implements Getter {
    private Method reader;
    public StreamGetter(Method r) {
      reader = r;
    }
    public Object get(Object object) throws HibernateException {
      return write(object);
    }
    public Object getForInsert(Object object, Map map, SessionImplementor sessionImplementor) throws HibernateException {
      return write(object);
    }
    public Class getReturnType()
    {
      return String.class;
    }
    public String getMethodName() {
      return reader.getName();
    }

    public Method getMethod() {
      return reader;
    }
    /**
     * Unlike the binary accessor, the reader is wrapped without being read here; the length passed
     * is -1.
     */
    private Object write(Object object) {
      try {
        Reader input = (Reader)reader.invoke(object);
        if (input == null)
          return null;
        return new ClobImpl(input, -1);

      } catch (IllegalAccessException e) {
        e.printStackTrace();
        throw new HibernateException(e);
      } catch (InvocationTargetException e) {
        Throwable x = e.getTargetException();
        x.printStackTrace();
        throw new HibernateException(x);
      }

    }
  }
  private static class StreamSetter implements Setter {
    private Method writer;

    private StreamSetter(Method w) {
      writer = w;
    }
    /**
     * A String is written in one call and a Clob is copied in chunks; null and other types are
     * ignored, although the Out method has already been invoked.
     */
    public void set(Object object, Object value, SessionFactoryImplementor sessionFactoryImplementor) throws HibernateException {
      Writer output;
      try {
        output = (Writer)writer.invoke(object);
      } catch (IllegalAccessException e) {
        e.printStackTrace();
        throw new HibernateException(e);
      } catch (InvocationTargetException e) {
        Throwable x = e.getTargetException();
        x.printStackTrace();
        throw new HibernateException(x);
      }
      if (value instanceof String) {
        try {
          output.write((String)value);
        } catch (IOException e) {
          e.printStackTrace();
          throw new HibernateException(e);
        }
      }
      else if (value instanceof Clob) {
        Clob clob = (Clob)value;
        // The Clob's reader is closed when the copy ends or fails.
        try (Reader input = clob.getCharacterStream()) {
          // Copies in 8096-char chunks until read reports end of stream.
          char[] buf = new char[8096];
          while (true) {
            int len = input.read(buf);
            if (len < 0)
              break;
            output.write(buf, 0, len);
          }

        } catch (SQLException e) {
          e.printStackTrace();
          throw new HibernateException(e);
        } catch (IOException e) {
          e.printStackTrace();
          throw new HibernateException(e);
        }
      }
    }
    /**
     * Neither a name nor a Method is reported, since writing goes through the returned Writer.
     */
    public String getMethodName() {
      return null;
    }

    public Method getMethod() {
      return null;
    }
  }
}
