/*
 * Reads and writes the native Caché id of a POJO. Both sides start from
 * PojoOperations.lookupPojoIdSetter, which gives either a Method or a Field. The getter wraps the
 * matching bean or field getter and turns String ids into Integers, and the setter writes through
 * PojoOperations.
 */
package com.selberix.hibernate.accessors;

import com.selberix.objects.CacheException;
import com.jalapeno.runtime.PojoOperations;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.PropertyNotFoundException;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.property.BasicPropertyAccessor;
import org.hibernate.property.DirectPropertyAccessor;
import org.hibernate.property.Getter;
import org.hibernate.property.PropertyAccessor;
import org.hibernate.property.Setter;

public class NativeIdAccessor implements PropertyAccessor
{

  public Getter getGetter(Class theClass, String propertyName) throws PropertyNotFoundException
  {
    final Getter getter;
    // A Method leads to a bean getter by property name and a Field to direct field access;
    // anything else, including null, throws PropertyNotFoundException.
    final Member member = PojoOperations.lookupPojoIdSetter(theClass, propertyName);
    if (member instanceof Method)
      getter = BasicPropertyAccessor.createGetter(theClass, propertyName);
    else if (member instanceof Field)
      getter = new DirectPropertyAccessor().getGetter(theClass, propertyName);
    else
      throw new PropertyNotFoundException("No accessor for Id: "+theClass.getName()+"#"+propertyName);

    return new IdGetter(getter);
  }

  public Setter getSetter(Class theClass, String propertyName) throws PropertyNotFoundException
  {
    return new IdSetter(PojoOperations.lookupPojoIdSetter(theClass, propertyName));
  }


  private static class IdGetter implements Getter
  {
    private Getter mRealGetter;
    private IdGetter(Getter realGetter) {
      mRealGetter = realGetter;
    }

    /**
     * A String id is parsed, so "42" becomes 42 and a non-numeric string throws
     * NumberFormatException; other values pass through unchanged.
     */
    public Object get(Object owner) throws HibernateException {
      Object v = mRealGetter.get(owner);
      if (v == null)
        return null;
      if (v instanceof String)
        return Integer.parseInt((String)v);
      else
        return v;
    }

    /**
     * This path returns the real getter's value without the String conversion.
     */
    public Object getForInsert(Object owner, Map mergeMap, SessionImplementor session) throws HibernateException {
      return mRealGetter.getForInsert(owner, mergeMap, session);
    }

    /**
     * int is reported whatever type the wrapped getter returns.
     */
    public Class getReturnType() {
      return Integer.TYPE;
    }

    public String getMethodName() {
      return mRealGetter.getMethodName();
    }

    public Method getMethod() {
      return mRealGetter.getMethod();
    }
  }

  private static class IdSetter implements Setter
  {
    private Member mIdSetter;
    private IdSetter(Member idSetter) {
      mIdSetter = idSetter;
    }

    /**
     * A Field is written with setValueToField; otherwise the member is treated as a Method, and
     * the value must be Serializable for that cast. CacheException is wrapped in
     * HibernateException.
     */
    public void set(Object target, Object value, SessionFactoryImplementor factory) throws HibernateException {
      try {
        if( mIdSetter instanceof Field )
          PojoOperations.setValueToField(target, value, (Field)mIdSetter);
        else
          PojoOperations.setPojoIdAsMethod(target, (Serializable)value, (Method)mIdSetter);
      } catch (CacheException e) {
        throw new HibernateException(e);
      }
    }

    public String getMethodName() {
      if (mIdSetter instanceof Method)
        return mIdSetter.getName();
      return null;
    }

    public Method getMethod() {
      if (mIdSetter instanceof Method)
        return (Method)mIdSetter;
      return null;
    }
  }
}
