/*
 * Lists the global names of one namespace through a cursor that moves forward or backward by name.
 * The constructor fills one private node with every name from mergeGlobalsDirectory, then
 * filterSysGlobals copies the names isSysGlobal accepts as non-system into a second node. __ppgRef
 * points at whichever node setOption selects, and its level-1 subscript is the cursor that the
 * next/previous methods read and advance. refresh rebuilds both nodes and close deletes them; the
 * cursor, option, refresh and close methods all synchronize on syncLock().
 */
package com.selberix.globals.internal;

import com.selberix.globals.GlobalsDirectory;
import com.selberix.globals.GlobalsException;

public class GlobalsDirectoryInternal implements GlobalsDirectory {

    protected String __name;
    protected String __namespace;
    /**
     * Native connection handle, handed to both private node references.
     */
    protected long __connectionImpl;
    protected boolean __showAll;
    /**
     * Active view, set only to __allGlobals or __nonSysGlobals; its level-1 subscript is the
     * iteration cursor and holds names with their leading '^'.
     */
    protected PrivateNodeReferenceJNI __ppgRef;
    protected PrivateNodeReferenceJNI __allGlobals;
    protected PrivateNodeReferenceJNI __nonSysGlobals;
    /**
     * Set by close; refresh is the only method that checks it.
     */
    protected boolean __closed;
    /**
     * INCLUDE_SYSTEM_GLOBALS is the option id for setOption/getOption, while _NO and _YES are the
     * values that option accepts.
     */
    final static int INCLUDE_SYSTEM_GLOBALS	= 0;
    final static int INCLUDE_SYSTEM_GLOBALS_NO = 0;
    final static int INCLUDE_SYSTEM_GLOBALS_YES = 1;

    GlobalsDirectoryInternal(String namespaceName, String namespace, long connectionImpl) {
        __connectionImpl = connectionImpl;
        __name = namespaceName;
        __namespace = namespace;
        __showAll = false;
        __closed = false;
        __nonSysGlobals = new PrivateNodeReferenceJNI(__connectionImpl, namespaceName);
        if (__nonSysGlobals == null) {
            throw new GlobalsException("Cannot create GlobalsDirectory instance");
        }
        __allGlobals = new PrivateNodeReferenceJNI(__connectionImpl, namespaceName + "all");
        if (__allGlobals == null) {
            throw new GlobalsException("Cannot create GlobalsDirectory instance");
        }
        __ppgRef = __nonSysGlobals;  // Start with filtered view, alter via #setOption()
        // Now get all-globals into both collections
        __allGlobals.mergeGlobalsDirectory(namespace);
        // filterSysGlobals leaves __nonSysGlobals' cursor on the last name it copied, so the
        // cursor must be put back at "" for the first nextGlobalName to start from the beginning.
        filterSysGlobals();
        __ppgRef.setSubscript(1, "");  // reset subscript to start of list

    }

    @Override
    public String nextGlobalName() {
        synchronized (syncLock()) {
          // An empty or null result marks the end of the list and is returned unchanged, leaving
          // the cursor where it was.
          String retval = __ppgRef.nextSubscript();
          if( retval != null && retval.length() > 0 ) {
              // Strip leading '^' and save for next call
              __ppgRef.setSubscript(1, retval);
              // With the cursor at "^ABC" and "^ABD" stored next, the cursor becomes "^ABD" and
              // "ABD" is returned.
              return retval.substring(1);
          }
          return retval;
        }
    }

    @Override
    public String nextGlobalName(String globalName) {
        synchronized (syncLock()) {
          // globalName must not be null; a bare name gets the '^' the stored names carry, while ""
          // leaves the cursor at the start so the call returns the first name.
          if( globalName.length() > 0 )
            globalName = "^" + globalName;
                __ppgRef.setSubscript(1, globalName);
          return nextGlobalName();
        }
    }

    @Override
    public String previousGlobalName() {
        synchronized (syncLock()) {
          // Mirror of nextGlobalName in reverse order: an empty or null result is returned as is
          // and does not move the cursor.
          String retval = __ppgRef.previousSubscript();
          if( retval != null && retval.length() > 0 ) {
              // Strip leading '^' and save for next call
              __ppgRef.setSubscript(1, retval);
              return retval.substring(1);
          }
          return retval;
        }
    }

    @Override
    public String previousGlobalName(String globalName) {
        synchronized (syncLock()) {
          if( globalName.length() > 0 )
            globalName = "^" + globalName;
          __ppgRef.setSubscript(1, globalName);
          return previousGlobalName();
        }
    }

    @Override
    public void refresh() {
        synchronized (syncLock()) {
            // Fails with code 402 once close has run.
            if( __closed )
                throw( new GlobalsException("Cannot use instance of GlobalsDirectory after close() has been called", 402) );
            // Save current subscript
            String saveSubscript = __ppgRef.getStringSubscript(1);
            // Clear all globals ref
            __allGlobals.setSubscriptCount(0);
            // With no subscript set, kill clears the whole node rather than the entry under the
            // cursor; both nodes must be emptied because filterSysGlobals never removes names.
            __allGlobals.kill();
            // Clear non-system globals ref
            __nonSysGlobals.setSubscriptCount(0);
            __nonSysGlobals.kill();
            // Fill in globals with current information
              __allGlobals.mergeGlobalsDirectory(__namespace);
        // Rebuilding moves both cursors, so the saved name is put back afterwards, even if that
        // global no longer exists.
        filterSysGlobals();
        // Reset to prior position
        __ppgRef.setSubscript(1, saveSubscript);
        }
    }



    /**
     * Only INCLUDE_SYSTEM_GLOBALS is recognized, and its value must be exactly _YES or _NO,
     * otherwise GlobalsException is thrown; setting the current value again changes nothing.
     */
    void setOption(int option, int value) {
        synchronized (syncLock()) {
          switch( option ) {
            case GlobalsDirectoryInternal.INCLUDE_SYSTEM_GLOBALS: {
              boolean newValue;
              if( value == GlobalsDirectoryInternal.INCLUDE_SYSTEM_GLOBALS_YES )
                newValue = true;
              else if( value == GlobalsDirectoryInternal.INCLUDE_SYSTEM_GLOBALS_NO )
                newValue = false;
              else
                throw( new GlobalsException("Invalid option value for INCLUDE_SYSTEM_GLOBALS: " +
                                            value) );
              if( newValue != __showAll ) {
                // The cursor name is carried into the other view: with the cursor at "^ABC",
                // switching to all globals makes iteration continue from ^ABC in the full list.
                String subscr = __ppgRef.getStringSubscript(1);
                if( newValue )
                  __ppgRef = __allGlobals;
                else
                  __ppgRef = __nonSysGlobals;
                __ppgRef.setSubscript(1, subscr);
                __showAll = newValue;
              }
              break;
            }
            default:
              throw( new GlobalsException("Invalid option: " + option) );
          }
        }
    }

    /**
     * Reports the current view as _YES or _NO; any other option id throws GlobalsException.
     */
    public int getOption(int option) {
        synchronized (syncLock()) {
          switch( option ) {
            case GlobalsDirectoryInternal.INCLUDE_SYSTEM_GLOBALS:
              if( __showAll )
                return GlobalsDirectoryInternal.INCLUDE_SYSTEM_GLOBALS_YES;
              else
                return GlobalsDirectoryInternal.INCLUDE_SYSTEM_GLOBALS_NO;
            default:
              throw( new GlobalsException("Invalid option: " + option) );
          }
        }
    }

    @Override
    public void close() {
        synchronized (syncLock()) {
          // Repeat calls do nothing.
          if( !__closed ) {
            __closed = true;
            // Clear subscripts and kill both private globals before closing them
            __allGlobals.setSubscriptCount(0);
            __allGlobals.kill();
            __allGlobals.close();
            __nonSysGlobals.setSubscriptCount(0);
            __nonSysGlobals.kill();
            __nonSysGlobals.close();
          }
        }
      
    }

    /**
     * Returns the instance itself, so a caller can hold the same lock across several calls, for
     * example positioning the cursor and reading from it without another thread moving it in
     * between.
     */
    @Override
    public Object syncLock() {
        return this;
    }


    /************************** Package-visible Methods *************************/


    protected void filterSysGlobals() {
        String ggname;

        // The loop stops when nextSubscript returns "", which leaves __allGlobals' cursor at ""
        // and __nonSysGlobals' cursor on the last name copied; each copied name is stored with an
        // empty value.
        __allGlobals.setSubscript(1, "");   // Set subscript to beginning
        do {
            ggname = __allGlobals.nextSubscript();
            if( ggname.length() > 0 && ! isSysGlobal(ggname) ) {
                __nonSysGlobals.setSubscript(1, ggname);
                __nonSysGlobals.set("");
            }
            // Moving the cursor to the name just read is what advances the walk; on the final pass
            // it resets the cursor to "".
            __allGlobals.setSubscript(1, ggname); // Update iterator
        } while( ggname.length() > 0 );
    }


    protected boolean isSysGlobal(String globalName) {
        // Names are tested with their leading '^' and case-sensitively: regionMatches over the
        // prefix length tests a prefix, so "^ISCfoo" counts as system, while equals matches only
        // exactly, so "^rINDEXfoo" does not; a name shorter than a prefix just fails that test.
        if( globalName.regionMatches(0, "^CacheTemp", 0, 10) ||
            globalName.regionMatches(0, "^mtemp", 0, 6) ||
            globalName.equals("^ROUTINE") ||
            globalName.equals("^rMAC") ||
            globalName.equals("^rINC") ||
            globalName.equals("^rOBJ") ||
            globalName.equals("^rMAP") ||
            globalName.equals("^rBACKUP") ||
            globalName.equals("^rINCSAVE") ||
            globalName.equals("^rMACSAVE") ||
            globalName.equals("^rINDEX") ||
            globalName.equals("^rINDEXCLASS") ||
            globalName.equals("^rINDEXSQL") ||
            globalName.equals("^rINDEXEXT") ||
            globalName.regionMatches(0, "^odd", 0, 4) ||
            globalName.regionMatches(0, "^ISC", 0, 4) ||
            globalName.regionMatches(0, "^%ISC", 0, 5) ||
            globalName.regionMatches(0, "^%odd", 0, 5) ||
            globalName.regionMatches(0, "^%nis", 0, 5) ||
            globalName.regionMatches(0, "^CacheAudit", 0, 11) ||
            globalName.regionMatches(0, "^%csp", 0, 5) ||
            globalName.equals("^%SYS") ||
            globalName.equals("^%tercap") ||
            globalName.regionMatches(0, "^%MV", 0, 4) ||
            globalName.equals("^%sqlcq") ||
            globalName.equals("^SYS") ||
            globalName.equals("^NET") ||
            globalName.regionMatches(0, "^%q", 0, 3) ) {
          return true;
        }
        else {
          return false;
        }
    }

}
