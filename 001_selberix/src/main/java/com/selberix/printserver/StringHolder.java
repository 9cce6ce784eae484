/*
 * Wraps one public, mutable String so a shared reference can carry and update it.
 */
package com.selberix.printserver;

public class StringHolder
{
    public String value;
}
