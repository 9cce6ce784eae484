/*
 * Stores a collection property as one comma-separated string. The getter joins the elements of a
 * Collection with commas, and the setter splits an incoming String back into an ArrayList of
 * String tokens. The setter wraps the one from NoSetterPropertyAccessor, and the getter uses bean
 * getters only.
 */
package com.selberix.hibernate.accessors;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.hibernate.HibernateException;
import org.hibernate.PropertyNotFoundException;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.property.BasicPropertyAccessor;
import org.hibernate.property.Getter;
import org.hibernate.property.Setter;

public class SerialListPropertyAccessor extends NoSetterPropertyAccessor
{

  public Getter getGetter(Class theClass, String propertyName) throws PropertyNotFoundException {
    // There is no fallback to field access here, so a missing getter fails with
    // PropertyNotFoundException.
    Getter getter = BasicPropertyAccessor.createGetter(theClass, propertyName);
    return new CollectionGetter(getter);
  }

  public Setter getSetter(Class theClass, String propertyName) throws PropertyNotFoundException {
    Setter setter = super.getSetter(theClass, propertyName);
    return new CollectionSetter(setter);
  }

  private static class CollectionSetter implements Setter
  {
    private Setter mSetter;
    private CollectionSetter(Setter setter) {
      mSetter = setter;
    }

    /**
     * null becomes an empty list. A String is split, and StringTokenizer skips empty tokens, so
     * "a,b,,c" gives [a, b, c]. Any other value is passed on unchanged.
     */
    public void set(Object target, Object value, SessionFactoryImplementor factory) throws HibernateException {
      if (value == null)
        value = new ArrayList();
      else if (value instanceof String) {
        StringTokenizer st = new StringTokenizer((String)value, ",", false);
        ArrayList list = new ArrayList(st.countTokens());
        while (st.hasMoreElements()) {
          list.add(st.nextToken());
        }
        value = list;
      }
      mSetter.set(target, value, factory);
    }

    public String getMethodName() {
      return mSetter.getMethodName();
    }

    public Method getMethod() {
      return mSetter.getMethod();
    }
  }

  private static class CollectionGetter implements Getter
  {
    private Getter mGetter;
    private CollectionGetter(Getter getter) {
      mGetter = getter;
    }

    public Object get(Object owner) throws HibernateException {
      Object value = mGetter.get(owner);
      if (value instanceof Collection)
        return toString((Collection)value);
      else
        return value;
    }

    public Object getForInsert(Object owner, Map mergeMap, SessionImplementor session) throws HibernateException {
      Object value = mGetter.getForInsert(owner, mergeMap, session);
      if (value instanceof Collection)
        return toString((Collection)value);
      else
        return value;
    }

    public Method getMethod() {
      return mGetter.getMethod();
    }

    public String getMethodName() {
      return mGetter.getMethodName();
    }

    /**
     * The wrapped getter's type is reported, even though get turns collections into a String.
     */
    public Class getReturnType() {
      return mGetter.getReturnType();
    }

    /**
     * null elements leave empty slots, so [a, null, b] gives "a,,b", which the setter reads back
     * as [a, b]. Elements that contain commas also split apart on the way back.
     */
    private static String toString(Collection value) {
      StringBuffer sb = new StringBuffer();
      for (Iterator it=value.iterator(); it.hasNext(); ) {
        Object o = it.next();
        if (o != null)
          sb.append(o.toString());
        if (it.hasNext())
          sb.append(',');
      }
      return sb.toString();
    }
  }
}
