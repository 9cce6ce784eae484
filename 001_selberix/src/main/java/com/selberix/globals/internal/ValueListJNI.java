/*
 * Wraps a native value list, addressed by the handle __impl, that takes typed elements through the
 * append methods and yields them through the getNext methods, getAll, skipNext and resetToFirst.
 * Every public method except impl and syncLock holds the lock from syncLock() and passes __impl to
 * a native counterpart that does the work. A list comes from one of the constructors or, for a
 * nested list, from getNextList wrapping a handle returned by native code. close releases the
 * native side and zeroes the handle, after which impl() returns 0.
 */
package com.selberix.globals.internal;

import com.selberix.globals.GlobalsException;
import com.selberix.globals.ValueList;
import com.selberix.globals.impl.ValueListImpl;

import java.math.BigDecimal;

public class ValueListJNI implements ValueList {
  /**
   * Native handle; 0 after close. Each append, read and maintenance call passes it as the first
   * native argument.
   */
  private long __impl;

  /**************************** Package Constructors **************************/

  ValueListJNI() {
    // The four creating constructors differ only in which initImpl they call: with or without a
    // connection handle and an initial buffer size.
    __impl = initImpl();
  }

  ValueListJNI(int initialBufferSize) {
    __impl = initImpl(initialBufferSize);
  }

  ValueListJNI(long connectionImpl) {
    __impl = initImpl(connectionImpl);
  }

  ValueListJNI(long connectionImpl, int initialBufferSize) {
    __impl = initImpl(connectionImpl, initialBufferSize);
  }

  /** Constructor used internally to dereference native ValueList pointer sent back on return values */
  ValueListJNI(long derefImpl, boolean derefFlag) {
    // derefFlag is never read; it only gives this constructor a signature distinct from
    // ValueListJNI(long connectionImpl).
    __impl = derefImpl;
  }




  /******************************** Public Methods ****************************/

  @Override
  public void append(String value) {
    synchronized (syncLock()) {
      // A null String becomes a null element through appendNullImpl instead of reaching
      // appendImpl; the boxed, BigDecimal, byte[] and ValueList overloads follow the same rule.
      if( value == null )
        appendNullImpl(__impl);
      else
        appendImpl(__impl, value);
    }
  }

  @Override
  public void append(int value) {
    synchronized (syncLock()) {
      appendImpl(__impl, value);
    }
  }

  @Override
  public void append(long value) {
    synchronized (syncLock()) {
      appendImpl(__impl, value);
    }
  }

  @Override
  public void append(double value) {
    synchronized (syncLock()) {
      appendImpl(__impl, value);
    }
  }

  @Override
  public void append(BigDecimal value) {
    synchronized (syncLock()) {
      if( value == null )
        appendNullImpl(__impl);
      else
        appendImpl(__impl, value);
    }
  }

  @Override
  public void append(Integer value) {
    synchronized (syncLock()) {
      if( value == null )
        appendNullImpl(__impl);
      else
        appendImpl(__impl, value.intValue());
    }
  }

  @Override
  public void append(Long value) {
    synchronized (syncLock()) {
      if( value == null )
        appendNullImpl(__impl);
      else
        appendImpl(__impl, value.longValue());
    }
  }

  @Override
  public void append(Double value) {
    synchronized (syncLock()) {
      if( value == null )
        appendNullImpl(__impl);
      else
        appendImpl(__impl, value.doubleValue());
    }
  }

  @Override
  public void append(byte[] value) {
    synchronized (syncLock()) {
      if( value == null )
        appendNullImpl(__impl);
      else
        appendImpl(__impl, value);
    }
  }

  @Override
  public void append(ValueList value) {
    synchronized (syncLock()) {
      // A ValueListImpl is sent to native code as an object; any other ValueList is cast to
      // ValueListJNI and sent by handle, so other implementations fail with ClassCastException.
      if( value == null )
        appendNullImpl(__impl);
      else if( value instanceof ValueListImpl ) {
        appendListImpl(__impl, (ValueListImpl)value);
      }
      else {
        appendListImpl(__impl, ((ValueListJNI)value).impl());
      }
    }
  }

  @Override
  public void append(Object... values) {
    synchronized (syncLock()) {
      // Each element is dispatched by runtime type, in order: append("a", 5, null) appends a
      // string, an int and a null. An unlisted type such as Short or Boolean throws
      // GlobalsException, and the elements before it stay appended.
      for( Object value : values ) {
        if( value == null )
          appendNullImpl(__impl);
        else if( value instanceof String ) {
          appendImpl(__impl, (String)value);
        }
        else if( value instanceof Integer ) {
          appendImpl(__impl, ((Integer)value).intValue());
        }
        else if( value instanceof Long ) {
          appendImpl(__impl, ((Long)value).longValue());
        }
        else if( value instanceof Double ) {
          appendImpl(__impl, ((Double)value).doubleValue());
        }
        else if( value instanceof BigDecimal ) {
          appendImpl(__impl, (BigDecimal)value);
        }
        else if( value.getClass().getName().equals("[B") ) { // byte[]
            appendImpl(__impl, (byte[])value);
        }
        else if( value instanceof ValueListImpl ) {
          appendListImpl(__impl, (ValueListImpl)value);
        }
        else if( value instanceof ValueListJNI ) {
          appendListImpl(__impl, ((ValueListJNI)value).impl());
        }
        else {
          throw( new GlobalsException("Type " + value.getClass().getName() + " cannot be appended to ValueList") );
        }
      }
    }
  }


  @Override
  public String getNextString() {
    synchronized (syncLock()) {
      return getNextStringImpl(__impl);
    }
  }

  @Override
  public int getNextInt() {
    synchronized (syncLock()) {
      return getNextIntImpl(__impl);
    }
  }

  @Override
  public long getNextLong() {
    synchronized (syncLock()) {
      return getNextLongImpl(__impl);
    }
  }

  @Override
  public double getNextDouble() {
    synchronized (syncLock()) {
      return getNextDoubleImpl(__impl);
    }
  }

  @Override
  public BigDecimal getNextDecimal() {
    synchronized (syncLock()) {
      return getNextDecimalImpl(__impl);
    }
  }

  @Override
  public byte[] getNextBytes() {
    synchronized (syncLock()) {
      return getNextBytesImpl(__impl);
    }
  }

  @Override
  public ValueList getNextList() {
    synchronized (syncLock()) {
      // A zero handle is returned as null; any other handle is wrapped through the dereference
      // constructor.
      long derefImpl = getNextListImpl(__impl);
      if( derefImpl == 0 )
        return null;

      return new ValueListJNI(derefImpl, true);
    }
  }

  @Override
  public ValueList getNextList(ValueList reuseList) {
    synchronized (syncLock()) {
      boolean res;
      ValueList retval = null;

      // reuseList is filled in place and returned only when the native call reports success,
      // otherwise null; as in append(ValueList), it must be a ValueListImpl or a ValueListJNI.
      if( reuseList == null )
        throw( new GlobalsException("getNextList: Cannot reuse null ValueList") );
      if( reuseList instanceof ValueListImpl ) {
        res = getNextListImpl(__impl, (ValueListImpl)reuseList);
        if( res )
          retval = reuseList;
      }
      else {
        res = getNextListImpl(__impl, ((ValueListJNI)reuseList).impl());
        if( res )
          retval = reuseList;
      }
      return retval;
    }
  }

  @Override
  public Object getNextObject() {
    synchronized (syncLock()) {
      // Passes binaryReturn as false, as getAll() also does.
      return getNextObjectImpl(__impl, false);
    }
  }

  @Override
  public Object getNextObject(boolean binaryReturn) {
    synchronized (syncLock()) {
      return getNextObjectImpl(__impl, binaryReturn);
    }
  }

  @Override
  public Object[] getAll() {
    synchronized (syncLock()) {
      return getAllImpl(__impl, false);
    }
  }

  @Override
  public Object[] getAll(boolean binaryReturn) {
    synchronized (syncLock()) {
      return getAllImpl(__impl, binaryReturn);
    }
  }

  @Override
  public void skipNext(int count) {
    synchronized (syncLock()) {
      skipNextImpl(__impl, count);
    }
  }

  @Override
  public void resetToFirst() {
    synchronized (syncLock()) {
      resetToFirstImpl(__impl);
    }
  }

  @Override
  public int length() {
    synchronized (syncLock()) {
      return lengthImpl(__impl);
    }
  }

  @Override
  public void clear() {
    synchronized (syncLock()) {
      clearImpl(__impl);
    }
  }

  @Override
  public void close() {
    synchronized (syncLock()) {
      // Zeroing __impl means impl() and later native calls see 0 rather than the handle just given
      // to closeImpl.
      closeImpl(__impl);
      __impl = 0;
    }
  }


  /**
   * Lets another ValueListJNI append this list or fill it as a reuse target by passing its handle
   * to native code.
   */
  public long impl() {
    return __impl;
  }

  @Override
  public Object syncLock() {
      // The instance itself is the lock, so callers can group several calls under it.
      return this;
  }



/*********************************** Native Methods *************************/

  native long initImpl();

  /**
   * Each initImpl variant returns the new native handle that the constructor stores in __impl.
   */
  native long initImpl(int initialBufferSize);

  native long initImpl(long connectionImpl);

  native long initImpl(long connectionImpl, int initialBufferSize);

  native void appendImpl(long impl, String value);

  native void appendImpl(long impl, int value);

  native void appendImpl(long impl, long value);

  native void appendImpl(long impl, double value);

  native void appendImpl(long impl, BigDecimal value);

  native void appendImpl(long impl, byte[] value);

  /**
   * Two forms for nested lists: one takes another ValueListJNI's handle, the other a ValueListImpl
   * object.
   */
  native void appendListImpl(long impl, long listImpl);

  native void appendListImpl(long impl, ValueListImpl value);

  native void appendNullImpl(long impl);

  native String getNextStringImpl(long impl);

  native int getNextIntImpl(long impl);

  native long getNextLongImpl(long impl);

  native double getNextDoubleImpl(long impl);

  native BigDecimal getNextDecimalImpl(long impl);

  native byte[] getNextBytesImpl(long impl);

  /**
   * Returns a handle for the next nested list, or 0; the two boolean forms below fill an existing
   * list, given by handle or as a ValueListImpl, and report whether they succeeded.
   */
  native long getNextListImpl(long impl);

  native boolean getNextListImpl(long impl, long derefImpl);

  native boolean getNextListImpl(long impl, ValueListImpl reuseList);

  /**
   * binaryReturn is passed straight through from getNextObject and getAll.
   */
  native Object getNextObjectImpl(long impl, boolean binaryReturn);

  native Object[] getAllImpl(long impl, boolean binaryReturn);

  native void skipNextImpl(long impl, int count);

  native void resetToFirstImpl(long impl);

  native int lengthImpl(long impl);

  native void clearImpl(long impl);

  /**
   * Called by close(), which then sets __impl to 0.
   */
  native void closeImpl(long impl);

}
