package com.selberix.hibernate.accessors;

import org.hibernate.PropertyNotFoundException;
import org.hibernate.property.BasicPropertyAccessor;
import org.hibernate.property.DirectPropertyAccessor;
import org.hibernate.property.Getter;
import org.hibernate.property.PropertyAccessor;
import org.hibernate.property.Setter;

/**
 * This class returns the Getter for the property. When there is no Setter for the property,
 * Hibernate goes directly to the fields of the object.
 */
public class NoSetterPropertyAccessor implements PropertyAccessor 
{
	
	public NoSetterPropertyAccessor() {
    }
	
	/**
	 * Only a bean getter is accepted here; a missing getter throws PropertyNotFoundException with
	 * no field fallback.
	 */
	public Getter getGetter(Class theClass, String propertyName) throws PropertyNotFoundException {
			return BasicPropertyAccessor.createGetter(theClass, propertyName);
	  }

	  /**
	   * Uses a bean setter when one exists and otherwise writes the field directly.
	   */
	  public Setter getSetter(Class theClass, String propertyName) throws PropertyNotFoundException {
		  Setter setter = null;
		  try {
			  setter = new BasicPropertyAccessor().getSetter(theClass, propertyName);
		  }catch (PropertyNotFoundException e) {
             setter = new DirectPropertyAccessor().getSetter(theClass, propertyName);
		  }		  
		  
		  return setter;
	}	            
}
