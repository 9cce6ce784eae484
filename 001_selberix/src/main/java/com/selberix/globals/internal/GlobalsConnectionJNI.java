/*
 * Implements a Connection by forwarding each operation to native methods, passing the handle that
 * initImpl returns as __impl. The constructor picks a session object from the threading model, and
 * connect must succeed before node references, globals directories, routine calls or the namespace
 * and version getters can be used, which the __started flag checks. Every public method locks
 * syncLock(), so calls on one connection are serialised. The call methods build a type-code array
 * parallel to the arguments and hand both to the native layer with a code for the wanted result
 * form. A non-thread-specific connection also registers a shutdown hook that closes the connection
 * ConnectionContext reports at JVM exit.
 */
package com.selberix.globals.internal;

import com.selberix.globals.ByteArrayRegion;
import com.selberix.globals.Connection;
import com.selberix.globals.ConnectionContext;
import com.selberix.globals.GlobalsDirectory;
import com.selberix.globals.GlobalsException;
import com.selberix.globals.NodeReference;
import com.selberix.globals.ValueList;
import com.selberix.globals.impl.ValueListImpl;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class GlobalsConnectionJNI
	implements Connection
{
	/**
	 * Sets the same defaults as the public constructor but leaves __session null and __impl 0, so
	 * a subclass using it must set both before connect, checkSessionType or any native call.
	 */
	protected GlobalsConnectionJNI()
	{
		__started = false;
		__user = null;
		__password = null;
		__namespace = "User";
		__globalsDirectorySequence = 1;
		__shutdownHook = null;
	}

	/**
	 * Model 2 selects a NonThreadSpecificSession and model 3 a ThreadSpecificSession, each given
	 * this connection; any other value throws before initImpl runs, so a rejected model never
	 * allocates a native handle.
	 */
	public GlobalsConnectionJNI(int threadingModel)
	{
		if (threadingModel == 2)
		{
			__session = new NonThreadSpecificSession(this);
		}
		else
		if (threadingModel == 3)
		{
			__session = new ThreadSpecificSession(this);
		}
		else
			throw new GlobalsException("Invalid THREADING_MODEL option: " + threadingModel);

		__started = false;
		__user = null;
		__password = null;
		__namespace = "User";
		// The native handle is allocated here, before any connect, and is the first argument of
		// every *Impl call below.
		__impl = initImpl();
		// Starts the per-connection counter that createGlobalsDirectory appends to each generated
		// global name.
		__globalsDirectorySequence = 1;
		__shutdownHook = null;
	}

//
// Internal method - establishes shutdown hook if needed
//
	protected void setShutdownHook()
	{
//
// Shut down the connection if we're not in ThreadSpecific mode...
// and if a shut down hook hasn't been registered yet
//
		if (__session instanceof NonThreadSpecificSession && __shutdownHook == null)
		{
//
// Kick off close on basic connection
//
			__shutdownHook = new Thread()
			{
				// Looks up ConnectionContext.getConnection() at exit time rather than closing this
				// object directly, and swallows every exception so a failed close cannot disturb
				// JVM shutdown.
				public void run()
				{
					try
					{
						if (ConnectionContext.getConnection().isConnected())
							ConnectionContext.getConnection().close();
					}
					catch(Exception ex) {}
				}
			};
//
// Add the shutdown hook
//
			try
			{
				// addShutdownHook throws if the JVM is already shutting down or the same hook is
				// registered; that is swallowed but __shutdownHook stays set, so later connects
				// will not try again.
				Runtime.getRuntime().addShutdownHook(__shutdownHook);
			}
			catch(Exception ex) {}
		}
	}

//
// Connect method
//
	public void connect()
	{
		// checkSessionType runs before the native connect so a session mismatch fails with nothing
		// changed, and the fields are saved only after connectImpl returns, so a native failure
		// leaves __started and the cached namespace as they were.
		synchronized (syncLock())
		{
//
// Check the session type
//
			checkSessionType();
//
// Use default namespace, empty user and password
//
			String namespace = new String("User");
			// Connects to namespace "User" with an empty user name and an empty password.
			String user = new String("");
			String password = new String("");
//
// Set connection parameters
//
			connectImpl(__impl, namespace, user, password);
//
// Save namespace, user, password
//
			__namespace = namespace;
			__user = user;
			__password = password;
//
// Set to started
//
			__started = true;
//
// Establish shutdown hook if needed
//
			setShutdownHook();
//
// Initialize wrapper classes
//
			NodeReferenceJNI.initWrapperClasses();
		}
	}

//
// Connect method
//
	public void connect(String namespace, String user, String password)
	{
		// Null or empty namespace becomes "User", and a null user or password becomes an empty
		// string; for example connect(null, null, "x") connects to "User" with user "" and
		// password "x", while an empty namespace is never passed to the native layer.
		synchronized (syncLock())
		{
//
// Check the session type
//
			checkSessionType();
//
// Set to default namespace
//
			if (namespace == null || namespace.length() == 0)
				namespace = new String("User");
//
// Connect without a user name
//
			if (user == null)
				user = new String("");
//
// Connect without a password
//
			if (password == null)
				password = new String("");
//
// Set connection parameters
//
			connectImpl(__impl, namespace, user, password);
//
// Save namespace, user, password
//
			__namespace = namespace;
			// Saved only after connectImpl returns, so these always describe the last connection
			// that succeeded.
			__user = user;
			__password = password;
//
// Set to started
//
			__started = true;
//
// Establish shutdown hook if needed
//
			setShutdownHook();
//
// Initialize wrapper classes
//
			NodeReferenceJNI.initWrapperClasses();
		}
	}

//
// Check to see if we are connected
//
	public boolean isConnected()
	{
		// Reports only the flag that connect sets and close clears; the native layer is not asked.
		synchronized (syncLock())
		{
			return __started;
		}
	}

//
// Close connection
//
	public void close()
	{
		// Does nothing when not started, so repeated close calls make only one closeImpl call.
		synchronized (syncLock())
		{
//
// If running...
//
			if (__started)
			{
//
// Call the underlying object
//
				closeImpl(__impl);
//
// Indicate connection is stopped
//
				__started = false;
//
// Remove the shutdown hook, if necessary
//
				if (__shutdownHook != null)
				{
					// The hook is removed only after the native close, so an exception from
					// closeImpl leaves both the hook and __started unchanged.
					try
					{
						// When close runs inside the hook during JVM shutdown, removeShutdownHook
						// throws IllegalStateException; that is swallowed and __shutdownHook keeps
						// its value.
						Runtime.getRuntime().removeShutdownHook(__shutdownHook);
						__shutdownHook = null;
					}
					catch(Exception ex) {}
				}
			}
		}
	}

//
// Set Namespace
//
	public void setNamespace(String ns)
	{
		// Does not require a prior connect; a null name is rejected with code 403, and the cached
		// name changes only after setNamespaceImpl returns.
		synchronized (syncLock())
		{
			if (ns == null)
				throw new GlobalsException("Null namespace passed to Connection.setNamespace", 403);

			setNamespaceImpl(__impl, ns);
			__namespace = ns;
		}
	}

//
// Get Namespace
//
	public String getNamespace()
	{
		// Returns the cached name from connect or setNamespace rather than querying the native
		// layer.
		synchronized (syncLock())
		{
			if (!__started)
				throw new GlobalsException("Must connect before calling Connection.getNamespace()");

			return __namespace;
		}
	}

//
// Release all server locks
//
	public void releaseAllLocks()
	{
		// Like the transaction methods below, this does not check __started; any error for an
		// unconnected handle comes from the native side.
		synchronized(syncLock())
		{
			releaseAllLocksImpl(__impl);
		}
	}

//
// Start a transaction
//
	public void startTransaction()
	{
		synchronized(syncLock())
		{
			startTransactionImpl(__impl);
		}
	}

//
// Commit a transaction
//
	public void commit()
	{
		synchronized(syncLock())
		{
			commitImpl(__impl);
		}
	}

//
// Rollback a transaction
//
	public void rollback()
	{
		synchronized(syncLock())
		{
			rollbackImpl(__impl);
		}
	}

//
// Rollback a transaction
//
	public void rollback(int levelCount)
	{
		// The level count is passed through unchanged; no range check is done here.
		synchronized(syncLock())
		{
			rollbackImpl(__impl, levelCount);
		}
	}

//
// Get the current transaction level
//
	public int transactionLevel()
	{
		// Returns whatever transactionLevelImpl reports for this handle.
		synchronized(syncLock())
		{
			return transactionLevelImpl(__impl);
		}
	}

//
// Create a reference to a global variable
//
	public NodeReference createNodeReference()
	{
		// Allocation is left to the session object chosen in the constructor, so the threading
		// model decides what kind of reference is returned; code 401 marks use before connect.
		synchronized (syncLock())
		{
			if (!__started)
				throw new GlobalsException("Must connect before calling Connection.createNodeReference()", 401);
//
// Allocate reference
//
			return __session.createNodeReference();
		}
	}

//
// Create a reference to a global variable
//
	public NodeReference createNodeReference(String gblName)
	{
		// A null global name gives the same result as the no-argument overload.
		synchronized (syncLock())
		{
			if (!__started)
				throw new GlobalsException("Must connect before calling Connection.createNodeReference()", 401);
//
// Allocate reference, possibly with global
//
			if (gblName == null)
			{
				return __session.createNodeReference();
			}
			else
			{
				return __session.createNodeReference(gblName);
			}
		}
	}

//
// Create a list
//
	public ValueList createList()
	{
		// Unlike node references, list creation does not require a prior connect.
		synchronized (syncLock())
		{
//
// Allocate list and return to the caller.
//
			return __session.createList();
		}
	}

//
// Create a list
//
	public ValueList createList(int bufSize)
	{
		synchronized (syncLock())
		{
			// Any size of zero or less is rejected with code 404.
			if (bufSize <= 0)
				throw new GlobalsException("Buffer size < 0 passed to Connection.createList", 404);
//
// Allocate list and return to the caller.
//
			return __session.createList(bufSize);
		}
	}

//
// Create a globals directory
//
	public GlobalsDirectory createGlobalsDirectory()
	{
		synchronized (syncLock())
		{
			// The global name is "%ISCGD" plus the current namespace plus the counter, e.g.
			// namespace "User" with counter 1 gives "%ISCGDUser1" and the next call "%ISCGDUser2";
			// close and connect never reset the counter, and the directory keeps the namespace
			// current at creation.
			if (!__started)
				throw new GlobalsException("Must connect before calling Connection.createGlobalsDirectory()", 401);
//
// Construct the global name
//
			String gblName = "%ISCGD" + __namespace + (new Integer(__globalsDirectorySequence++)).toString();
//
// Allocate and return global
//
			return new GlobalsDirectoryInternal(gblName, __namespace, __impl);
		}
	}

//
// Call a ObjectScript function
//
	public Object callFunction(String functionName, String routineName, Object... args)
	{
		// Returns the result as a string form (RETURN_OPTION_STRING); the argument-typing loop
		// below is repeated in every call method.
		synchronized (syncLock())
		{
			if (!__started)
				throw new GlobalsException("Must connect before calling Connection.callFunction()", 401);
//
// Get argument types
//
			byte[] argTypes = new byte[(args.length)];
			// argTypes[i] describes args[i]; e.g. arguments ("a", 7, null) give type codes {1, 4,
			// 0}.
			for (int ii = 0; ii < args.length; ii++)
			{
				Object obj = args[ii];

				// A null gets code 0; then String 1, byte[] 2, ByteArrayRegion 3, Integer 4, Long
				// 5, Double 6, ValueListJNI 8 and ValueListImpl 9. The "[B" name matches only a
				// plain byte[], and any other type, such as Short, Float or Boolean, throws.
				if (obj == null)
					argTypes[ii] = 0;
				else
				if (obj instanceof String)
					argTypes[ii] = ARG_TYPE_STRING;
				else
				if (obj.getClass().getName().equals("[B"))
					argTypes[ii] = ARG_TYPE_BYTE_ARRAY;
				else
				if (obj instanceof ByteArrayRegion)
					argTypes[ii] = ARG_TYPE_BYTE_ARRAY_REGION;
				else
				if (obj instanceof Integer)
					argTypes[ii] = ARG_TYPE_INTEGER;
				else
				if (obj instanceof Long)
					argTypes[ii] = ARG_TYPE_LONG;
				else
				if (obj instanceof Double)
					argTypes[ii] = ARG_TYPE_DOUBLE;
				else
				if (obj instanceof ValueListJNI)
				{
					argTypes[ii] = ARG_TYPE_VALUELIST;
					// The array is changed in place, so when a caller passes its own Object[] as
					// the varargs array, its ValueListJNI element is replaced by the object impl()
					// returns.
					args[ii] = ((ValueListJNI)obj).impl();
				}
				else if (obj instanceof ValueListImpl)
				{
					// A ValueListImpl is passed as it is, without replacement.
					argTypes[ii] = ARG_TYPE_VALUELISTIMPL;
				}
				else
					throw new GlobalsException("Type " + obj.getClass().getName() + " cannot be passed as a function argument");
			}
//
// Call the object
//
			return callFunctionImpl(__impl, RETURN_OPTION_STRING, functionName, routineName, args, argTypes);
		}
	}

//
// Call a ObjectScript function - return the result as a byte array
//
	public Object callBytesFunction(String functionName, String routineName, Object... args)
	{
		// Same argument typing as callFunction; only the result form differs, asking for bytes.
		synchronized (syncLock())
		{
			if (!__started)
				throw new GlobalsException("Must connect before calling Connection.callBytesFunction()", 401);
//
// Get argument types
//
			byte[] argTypes = new byte[(args.length)];
			for (int ii = 0; ii < args.length; ii++)
			{
				Object obj = args[ii];

				if (obj == null)
					argTypes[ii] = 0;
				else
				if (obj instanceof String)
					argTypes[ii] = ARG_TYPE_STRING;
				else
				if (obj.getClass().getName().equals("[B"))
					argTypes[ii] = ARG_TYPE_BYTE_ARRAY;
				else
				if (obj instanceof ByteArrayRegion)
					argTypes[ii] = ARG_TYPE_BYTE_ARRAY_REGION;
				else
				if (obj instanceof Integer)
					argTypes[ii] = ARG_TYPE_INTEGER;
				else
				if (obj instanceof Long)
					argTypes[ii] = ARG_TYPE_LONG;
				else
				if (obj instanceof Double)
					argTypes[ii] = ARG_TYPE_DOUBLE;
				else
				if (obj instanceof ValueListJNI)
				{
					argTypes[ii] = ARG_TYPE_VALUELIST;
					args[ii] = ((ValueListJNI)obj).impl();
				}
				else if (obj instanceof ValueListImpl)
				{
					argTypes[ii] = ARG_TYPE_VALUELISTIMPL;
				}
				else
					throw new GlobalsException("Type " + obj.getClass().getName() + " cannot be passed as a function argument");
			}
//
// Call the object
//
			return callFunctionImpl(__impl, RETURN_OPTION_BYTES, functionName, routineName, args, argTypes);
		}
	}

//
// Call a ObjectScript function - return the result as a list
//
	public Object callListFunction(String functionName, String routineName, Object... args)
	{
		// Same argument typing as callFunction, asking for the result as a value list.
		synchronized (syncLock())
		{
			if (!__started)
				throw new GlobalsException("Must connect before calling Connection.callBytesFunction()", 401);
//
// Get argument types
//
			byte[] argTypes = new byte[(args.length)];
			for (int ii = 0; ii < args.length; ii++)
			{
				Object obj = args[ii];

				if (obj == null)
					argTypes[ii] = 0;
				else
				if (obj instanceof String)
					argTypes[ii] = ARG_TYPE_STRING;
				else
				if (obj.getClass().getName().equals("[B"))
					argTypes[ii] = ARG_TYPE_BYTE_ARRAY;
				else
				if (obj instanceof ByteArrayRegion)
					argTypes[ii] = ARG_TYPE_BYTE_ARRAY_REGION;
				else
				if (obj instanceof Integer)
					argTypes[ii] = ARG_TYPE_INTEGER;
				else
				if (obj instanceof Long)
					argTypes[ii] = ARG_TYPE_LONG;
				else
				if (obj instanceof Double)
					argTypes[ii] = ARG_TYPE_DOUBLE;
				else
				if (obj instanceof ValueListJNI)
				{
					argTypes[ii] = ARG_TYPE_VALUELIST;
					args[ii] = ((ValueListJNI)obj).impl();
				}
				else if (obj instanceof ValueListImpl)
				{
					argTypes[ii] = ARG_TYPE_VALUELISTIMPL;
				}
				else
					throw new GlobalsException("Type " + obj.getClass().getName() + " cannot be passed as a function argument");
			}
//
// Call the object
//
			return callFunctionImpl(__impl, RETURN_OPTION_VALUELIST, functionName, routineName, args, argTypes);
		}
	}

//
// Call a ObjectScript procedure
//
	public void callProcedure(String procedureName, String routineName, Object... args)
	{
		// Same argument typing as callFunction, but calls the procedure native method, which takes
		// no result option and returns nothing.
		synchronized (syncLock())
		{
			if (!__started)
				throw new GlobalsException("Must connect before calling Connection.callProcedure()", 401);
//
// Get argument types
//
			byte[] argTypes = new byte[(args.length)];
			for (int ii = 0; ii < args.length; ii++)
			{
				Object obj = args[ii];

				if (obj == null)
					argTypes[ii] = 0;
				else
				if (obj instanceof String)
					argTypes[ii] = ARG_TYPE_STRING;
				else
				if (obj.getClass().getName().equals("[B"))
					argTypes[ii] = ARG_TYPE_BYTE_ARRAY;
				else
				if (obj instanceof ByteArrayRegion)
					argTypes[ii] = ARG_TYPE_BYTE_ARRAY_REGION;
				else
				if (obj instanceof Integer)
					argTypes[ii] = ARG_TYPE_INTEGER;
				else
				if (obj instanceof Long)
					argTypes[ii] = ARG_TYPE_LONG;
				else
				if (obj instanceof Double)
					argTypes[ii] = ARG_TYPE_DOUBLE;
				else
				if (obj instanceof ValueListJNI)
				{
					argTypes[ii] = ARG_TYPE_VALUELIST;
					args[ii] = ((ValueListJNI)obj).impl();
				}
				else if (obj instanceof ValueListImpl)
				{
					argTypes[ii] = ARG_TYPE_VALUELISTIMPL;
				}
				else
					throw new GlobalsException("Type " + obj.getClass().getName() + " cannot be passed as a function argument");
			}
//
// Call the object
//
			callProcedureImpl(__impl, procedureName, routineName, args, argTypes);
		}
	}

//
// Call a ObjectScript class method
//
	public Object callClassMethod(String className, String methodName, Object... args)
	{
		// Same argument typing as callFunction, but the native call takes a class and method name
		// and returns a string-form result.
		synchronized (syncLock())
		{
			if (!__started)
				throw new GlobalsException("Must connect before calling Connection.callClassMethod()", 401);
//
// Get argument types
//
			byte[] argTypes = new byte[(args.length)];
			for (int ii = 0; ii < args.length; ii++)
			{
				Object obj = args[ii];

				if (obj == null)
					argTypes[ii] = 0;
				else
				if (obj instanceof String)
					argTypes[ii] = ARG_TYPE_STRING;
				else
				if (obj.getClass().getName().equals("[B"))
					argTypes[ii] = ARG_TYPE_BYTE_ARRAY;
				else
				if (obj instanceof ByteArrayRegion)
					argTypes[ii] = ARG_TYPE_BYTE_ARRAY_REGION;
				else
				if (obj instanceof Integer)
					argTypes[ii] = ARG_TYPE_INTEGER;
				else
				if (obj instanceof Long)
					argTypes[ii] = ARG_TYPE_LONG;
				else
				if (obj instanceof Double)
					argTypes[ii] = ARG_TYPE_DOUBLE;
				else
				if (obj instanceof ValueListJNI)
				{
					argTypes[ii] = ARG_TYPE_VALUELIST;
					args[ii] = ((ValueListJNI)obj).impl();
				}
				else if (obj instanceof ValueListImpl)
				{
					argTypes[ii] = ARG_TYPE_VALUELISTIMPL;
				}
				else
					throw new GlobalsException("Type " + obj.getClass().getName() + " cannot be passed as a class method argument");
			}
//
// Call the object
//
			return callClassMethodImpl(__impl, RETURN_OPTION_STRING, className, methodName, args, argTypes);
		}
	}

//
// Call a ObjectScript class method - return result as a byte array
//
	public Object callBytesClassMethod(String className, String methodName, Object... args)
	{
		// Class-method call asking for the result as bytes.
		synchronized (syncLock())
		{
			if (!__started)
				throw new GlobalsException("Must connect before calling Connection.callBytesClassMethod()", 401);
//
// Get argument types
//
			byte[] argTypes = new byte[(args.length)];
			for (int ii = 0; ii < args.length; ii++)
			{
				Object obj = args[ii];

				if (obj == null)
					argTypes[ii] = 0;
				else
				if (obj instanceof String)
					argTypes[ii] = ARG_TYPE_STRING;
				else
				if (obj.getClass().getName().equals("[B"))
					argTypes[ii] = ARG_TYPE_BYTE_ARRAY;
				else
				if (obj instanceof ByteArrayRegion)
					argTypes[ii] = ARG_TYPE_BYTE_ARRAY_REGION;
				else
				if (obj instanceof Integer)
					argTypes[ii] = ARG_TYPE_INTEGER;
				else
				if (obj instanceof Long)
					argTypes[ii] = ARG_TYPE_LONG;
				else
				if (obj instanceof Double)
					argTypes[ii] = ARG_TYPE_DOUBLE;
				else
				if (obj instanceof ValueListJNI)
				{
					argTypes[ii] = ARG_TYPE_VALUELIST;
					args[ii] = ((ValueListJNI)obj).impl();
				}
				else if (obj instanceof ValueListImpl)
				{
					argTypes[ii] = ARG_TYPE_VALUELISTIMPL;
				}
				else
					throw new GlobalsException("Type " + obj.getClass().getName() + " cannot be passed as a class method argument");
			}
//
// Call the object
//
			return callClassMethodImpl(__impl, RETURN_OPTION_BYTES, className, methodName, args, argTypes);
		}
	}

//
// Call a ObjectScript class method - return result as a list
//
	public Object callListClassMethod(String className, String methodName, Object... args)
	{
		// Class-method call asking for the result as a value list.
		synchronized (syncLock())
		{
			if (!__started)
				throw new GlobalsException("Must connect before calling Connection.callBytesClassMethod()", 401);
//
// Get argument types
//
			byte[] argTypes = new byte[(args.length)];
			for (int ii = 0; ii < args.length; ii++)
			{
				Object obj = args[ii];

				if (obj == null)
					argTypes[ii] = 0;
				else
				if (obj instanceof String)
					argTypes[ii] = ARG_TYPE_STRING;
				else
				if (obj.getClass().getName().equals("[B"))
					argTypes[ii] = ARG_TYPE_BYTE_ARRAY;
				else
				if (obj instanceof ByteArrayRegion)
					argTypes[ii] = ARG_TYPE_BYTE_ARRAY_REGION;
				else
				if (obj instanceof Integer)
					argTypes[ii] = ARG_TYPE_INTEGER;
				else
				if (obj instanceof Long)
					argTypes[ii] = ARG_TYPE_LONG;
				else
				if (obj instanceof Double)
					argTypes[ii] = ARG_TYPE_DOUBLE;
				else
				if (obj instanceof ValueListJNI)
				{
					argTypes[ii] = ARG_TYPE_VALUELIST;
					args[ii] = ((ValueListJNI)obj).impl();
				}
				else if (obj instanceof ValueListImpl)
				{
					argTypes[ii] = ARG_TYPE_VALUELISTIMPL;
				}
				else
					throw new GlobalsException("Type " + obj.getClass().getName() + " cannot be passed as a class method argument");
			}
//
// Call the object
//
			return callClassMethodImpl(__impl, RETURN_OPTION_VALUELIST, className, methodName, args, argTypes);
		}
	}

//
// Call a ObjectScript class method without a return value
//
	public void callVoidClassMethod(String className, String methodName, Object... args)
	{
		// Class-method call with RETURN_OPTION_VOID; whatever callClassMethodImpl returns is
		// discarded.
		synchronized (syncLock())
		{
			if (!__started)
				throw new GlobalsException("Must connect before calling Connection.callVoidClassMethod()", 401);
//
// Get argument types
//
			byte[] argTypes = new byte[(args.length)];
			for (int ii = 0; ii < args.length; ii++)
			{
				Object obj = args[ii];

				if (obj == null)
					argTypes[ii] = 0;
				else
				if (obj instanceof String)
					argTypes[ii] = ARG_TYPE_STRING;
				else
				if (obj.getClass().getName().equals("[B"))
					argTypes[ii] = ARG_TYPE_BYTE_ARRAY;
				else
				if (obj instanceof ByteArrayRegion)
					argTypes[ii] = ARG_TYPE_BYTE_ARRAY_REGION;
				else
				if (obj instanceof Integer)
					argTypes[ii] = ARG_TYPE_INTEGER;
				else
				if (obj instanceof Long)
					argTypes[ii] = ARG_TYPE_LONG;
				else
				if (obj instanceof Double)
					argTypes[ii] = ARG_TYPE_DOUBLE;
				else
				if (obj instanceof ValueListJNI)
				{
					argTypes[ii] = ARG_TYPE_VALUELIST;
					args[ii] = ((ValueListJNI)obj).impl();
				}
				else if (obj instanceof ValueListImpl)
				{
					argTypes[ii] = ARG_TYPE_VALUELISTIMPL;
				}
				else
					throw new GlobalsException("Type " + obj.getClass().getName() + " cannot be passed as a class method argument");
			}
//
// Call the object
//
			callClassMethodImpl(__impl, RETURN_OPTION_VOID, className, methodName, args, argTypes);
		}
	}

//
// Get the product version
//
	public String getProductVersion()
	{
		// Requires a prior connect; the native version query is tried first and only a
		// GlobalsException from it triggers the file fallback, whose own errors replace the native
		// exception.
		synchronized (syncLock())
		{
			if (!__started)
				throw new GlobalsException("Must connect before calling Connection.getProductVersion()");
//
// Try to get the version using the product version feature
//
			try
			{
				return getProductVersionImpl(__impl);
			}
//
// If the product version feature is not available, get the version
// from the version.txt file
//
			catch(GlobalsException ex)
			{
//
// Get globals home path
//
				String versionPathname = System.getenv("GLOBALS_HOME");
				// Without GLOBALS_HOME the fallback fails; otherwise the separator follows the
				// path, e.g. "C:\gl" becomes "C:\gl\mgr\version.txt" and "/opt/gl" becomes
				// "/opt/gl/mgr/version.txt".
				if (versionPathname == null)
				{
					throw new GlobalsException("Environment variable GLOBALS_HOME is not set");
				}
//
// Add file name to it
//
				if (versionPathname.indexOf('\\') >= 0)
					versionPathname += "\\mgr\\version.txt";
				else
					versionPathname += "/mgr/version.txt";
//
// Open file, get version string
//
				try (FileInputStream in = new FileInputStream(versionPathname))
				{
					// Reads one byte at a time until read returns -1, so the whole file, including
					// any trailing newline, is returned.
					int c;
					StringBuffer buf = new StringBuffer();
					do
					{
						// Each byte is cast straight to a char, so byte values 0 to 255 map to the
						// same character codes with no charset decoding.
						c = in.read();
						if (c != -1)
							buf.append((char)c);
					}
					while(c != -1);

					return buf.toString();
				}
//
// Unable to find version.txt
//
				catch(FileNotFoundException e)
				{
					// FileNotFoundException must be caught before IOException because it is a
					// subclass; its message names the path that was tried.
					throw new GlobalsException("Cannot find product version file " + versionPathname);
				}
//
// IO Exception while reading version
//
				catch(IOException e)
				{
					// Any other read error is rethrown as a GlobalsException that carries the path
					// and the original message.
					throw new GlobalsException("Caught java.io.IOException while attempting to read " + versionPathname + ": " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Static native method, so it needs no connection handle.
	 */
	public static native int getCurrentMs();

	/**
	 * Returns the connection itself, so every synchronized block here locks this object and
	 * external code that synchronizes on the connection shares that lock; a subclass may override
	 * it to use another lock.
	 */
	public Object syncLock() { return this; }

	/**
	 * Delegates to the session chosen in the constructor; both connect overloads call it before
	 * connecting.
	 */
	protected void checkSessionType()
	{
		__session.checkSessionType();
	}

	/**
	 * Static and independent of any instance, so it reports whatever Session.getSessionType
	 * returns.
	 */
	public static int getSessionType()
	{
		return Session.getSessionType();
	}

//
// Return handle to the underlying implementation connection
//
	public long impl() { return __impl; }

	/**
	 * Type codes stored as bytes in argTypes by the call methods; the native side reads them to
	 * interpret each argument.
	 */
	static private final int ARG_TYPE_STRING = 1;
	static private final int ARG_TYPE_BYTE_ARRAY = 2;
	static private final int ARG_TYPE_BYTE_ARRAY_REGION = 3;
	static private final int ARG_TYPE_INTEGER = 4;
	static private final int ARG_TYPE_LONG = 5;
	static private final int ARG_TYPE_DOUBLE = 6;
	static private final int ARG_TYPE_NULL = 7;
	static private final int ARG_TYPE_VALUELIST = 8;
	static private final int ARG_TYPE_VALUELISTIMPL = 9;

	/**
	 * Result-form codes passed as retOption to the native function and class-method calls.
	 */
	static private final int RETURN_OPTION_STRING = 1;
	static private final int RETURN_OPTION_BYTES = 2;
	static private final int RETURN_OPTION_VOID = 3;
	static private final int RETURN_OPTION_VALUELIST = 4;

	/**
	 * Every method here except initImpl takes the handle from initImpl as cptr.
	 */
	protected native long initImpl();
	protected native void connectImpl(long cptr, String ns, String user, String password);
	protected native void closeImpl(long cptr);
	protected native void setNamespaceImpl(long cptr, String ns);
	protected native void releaseAllLocksImpl(long cptr);
	protected native void startTransactionImpl(long cptr);
	protected native void commitImpl(long cptr);
	protected native void rollbackImpl(long cptr);
	protected native void rollbackImpl(long cptr, int levelCount);
	protected native int transactionLevelImpl(long cptr);
	protected native Object callFunctionImpl(long cptr, int retOption, String functionName, String routineName, Object[] args, byte[] argTypes);
	protected native void callProcedureImpl(long cptr, String procedureName, String routineName, Object[] args, byte[] argTypes);
	protected native Object callClassMethodImpl(long cptr, int retOption, String className, String methodName, Object[] args, byte[] argTypes);
	protected native String getProductVersionImpl(long cptr);

	/**
	 * True between a successful connect and the next close; most public methods check it before
	 * reaching the native layer.
	 */
	protected boolean __started;
	/**
	 * Kept from the last successful connect; null until then.
	 */
	protected String __user;
	protected String __password;
	protected String __namespace;
	/**
	 * Set in the public constructor from the threading model; node-reference and list creation and
	 * the session-type check go through it.
	 */
	protected Session __session;
	/**
	 * Next suffix for generated globals-directory names; increases once per createGlobalsDirectory
	 * call.
	 */
	protected int __globalsDirectorySequence;
	/**
	 * Non-null only while a registered hook has not been removed by close.
	 */
	protected Thread __shutdownHook;
	/**
	 * Native handle from initImpl; zero when built through the protected constructor.
	 */
	protected long __impl;
}
