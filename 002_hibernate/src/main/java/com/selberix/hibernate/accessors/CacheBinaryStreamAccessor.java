/*
 * Maps binary stream properties for Hibernate. For a property Name, the getter uses a public
 * no-argument getNameIn returning an InputStream and reads it fully into a Blob; the setter uses
 * getNameOut returning an OutputStream and copies a Blob's bytes into it. When these methods are
 * absent, each side falls back to bean accessors and then to direct field access.
 */
package com.selberix.hibernate.accessors;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.PropertyNotFoundException;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.lob.BlobImpl;
import org.hibernate.property.BasicPropertyAccessor;
import org.hibernate.property.DirectPropertyAccessor;
import org.hibernate.property.Getter;
import org.hibernate.property.PropertyAccessor;
import org.hibernate.property.Setter;

public class CacheBinaryStreamAccessor implements PropertyAccessor {
  public CacheBinaryStreamAccessor() {    
  }
  public Getter getGetter(Class aClass, String name) throws PropertyNotFoundException
  {
    // The name is used with its case unchanged, so property "Photo" needs getPhotoIn, but "photo"
    // needs getphotoIn.
    String methodName = "get"+name+"In";
    Method reader;
    try {
      // getMethod finds only public methods, inherited ones included.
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
    // The setter also looks for a getter, because the object hands out the stream that the value
    // is written into.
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
     * Reflection failures are printed and wrapped in HibernateException; for
     * InvocationTargetException, the method's own exception is the one wrapped.
     */
    private Object write(Object object) {
      try {
        InputStream input = (InputStream)reader.invoke(object);
        if (input == null)
          return null;
        // Read to the end of the stream, as available() may report less than is left. A null or
        // empty stream yields null.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buf = new byte[8*1024];
        // A 20,000-byte stream, for example, may arrive as reads of 8192, 8192 and 3616 bytes
        // before read returns -1.
        for (int len; (len = input.read(buf)) >= 0; )
          data.write(buf, 0, len);
        if (data.size()==0)
          return null;
        return new BlobImpl(data.toByteArray());

      } catch (IllegalAccessException e) {
        e.printStackTrace();
        throw new HibernateException(e);
      } catch (InvocationTargetException e) {
        Throwable x = e.getTargetException();
        x.printStackTrace();
        throw new HibernateException(x);
      } catch (IOException e) {
        e.printStackTrace();
        throw new HibernateException(e);
      }

    }

  }
  private static class StreamSetter implements Setter {
    private Method writer;
    private StreamSetter(Method w) {
      writer = w;
    }
    /**
     * Only Blob values are written; null and any other type leave the output untouched, although
     * the Out method has already been invoked.
     */
    public void set(Object object, Object value, SessionFactoryImplementor sessionFactoryImplementor) throws HibernateException {
      OutputStream output;
      try {
        output = (OutputStream)writer.invoke(object);
      } catch (IllegalAccessException e) {
        e.printStackTrace();
        throw new HibernateException(e);
      } catch (InvocationTargetException e) {
        Throwable x = e.getTargetException();
        x.printStackTrace();
        throw new HibernateException(x);
      }
      if (value instanceof Blob) {
        Blob blob = (Blob)value;
        // The Blob's stream is closed when the copy ends or fails.
        try (InputStream input = blob.getBinaryStream()) {
          // Copies in 8 KB chunks until read returns end of stream.
          byte[] buf = new byte[8*1024];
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
     * Neither a name nor a Method is reported, since writing goes through the returned stream
     * instead of a setter.
     */
    public String getMethodName() {
      return null;
    }
    public Method getMethod() {
      return null;
    }


  }
}
