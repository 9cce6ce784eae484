/*
 * Stores a collection-valued property as one comma-separated string. Reads go through Hibernate's
 * reflective bean getter and join any Collection into text such as "a,b,c". Writes split an
 * incoming String back into an ArrayList before handing it to the setter from
 * NoSetterPropertyAccessor. A null written value becomes an empty list.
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

/**
 * Property accessor suitable for use with java.util.List (for now)
 * in serialized form.
 *
 */
@Deprecated
public class SerialListPropertyAccessor extends NoSetterPropertyAccessor  {

    /**
     * The getter is built by BasicPropertyAccessor directly, not by the superclass, so reads use
     * the reflective bean getter for the property.
     */
    public Getter getGetter(Class theClass, String propertyName) throws PropertyNotFoundException {
        Getter getter = BasicPropertyAccessor.createGetter(theClass, propertyName);
        return new CollectionGetter(getter);
    }
    
    /**
     * Whatever setter the superclass resolves is wrapped, so the String-to-list conversion applies
     * before it runs.
     */
    public Setter getSetter(Class theClass, String propertyName) throws PropertyNotFoundException {
        Setter setter = super.getSetter(theClass, propertyName);
        return new CollectionSetter(setter);
    }
    
    /**
     * Class converts a comma separated serial string representation
     * into a Collection before passing it to the wrapped setter.
     *
     */
    private static class CollectionSetter implements Setter {
        private Setter mSetter;
        
        private CollectionSetter(Setter setter) {
            mSetter = setter;
        }
        
        
        /**
         * A null value becomes an empty ArrayList, so the target never receives null. A String is
         * split on commas, and any other type is passed through unchanged. StringTokenizer skips
         * empty tokens, so "a,,b" yields [a, b] and "" yields an empty list.
         */
        public void set(Object target, Object value, SessionFactoryImplementor factory) 
                throws HibernateException {
            if ( value == null ) {
                value = new ArrayList();
            }
            else {
                if (value instanceof String) {
                    StringTokenizer st = new StringTokenizer((String)value, ",", false);        
                    // The list is presized to the token count, which the loop below then fills
                    // exactly.
                    ArrayList l = new ArrayList(st.countTokens()); 
                    while (st.hasMoreElements()) {
                        l.add(st.nextToken());
                    }
                    value = l;
                }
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

    private static class CollectionGetter implements Getter {
        private Getter mGetter;
        
        private CollectionGetter(Getter getter) {
            mGetter = getter;
        }
        
        
        /**
         * Only Collection values are converted. Null and any other value are returned as they are.
         */
        public Object get(Object owner) throws HibernateException {
            Object value = mGetter.get(owner);
            if (value instanceof Collection) {
                return toString((Collection)value);
            }
            else {
                return value;
            }
        }
        
        /**
         * Applies the same Collection-to-string conversion on the insert path as get does.
         */
        public Object getForInsert(Object owner, Map mergeMap, SessionImplementor session) 
                throws HibernateException {
                    
            Object value = mGetter.getForInsert(owner, mergeMap, session);
            if (value instanceof Collection) {
                return toString((Collection) value);
            }
            else {
                return value;
            }
        }

        public Method getMethod() {
            return mGetter.getMethod();
        }

        public String getMethodName() {
            return mGetter.getMethodName();
        }
        
        public Class getReturnType() {
            return mGetter.getReturnType();
        }
        
        /**
         * Joins the elements with commas, and a null element contributes empty text. For example,
         * [a, null, b] becomes "a,,b" and an empty collection becomes "".
         */
        private static String toString(Collection value) {
            // elements containing "," are not escaped
            StringBuffer sb = new StringBuffer();
            Iterator it = value.iterator();
            while ( it.hasNext() ) {
                Object o = it.next();
                if (o != null) sb.append( o.toString() );
                // The separator is added only when another element follows, so the result never
                // ends with a comma.
                if ( it.hasNext() ) sb.append(',');
            }
            return sb.toString();
        }
    }
}
