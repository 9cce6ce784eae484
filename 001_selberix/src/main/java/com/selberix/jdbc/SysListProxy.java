package com.selberix.jdbc;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * The static face of SysList that the gateway calls, with the list passed as Object.
 * The set methods append one item; the get methods read the next item and advance the cursor.
 * Reads convert between the scalar kinds: numbers, booleans and numeric strings read as numbers,
 * anything but a list reads as a string (booleans as 1 or 0). Null and undefined read as null through the nullable forms
 * (the Wrapper forms, getString, getByte and the dates) and are an error for the primitive forms.
 */
public class SysListProxy {

	private static SysList list(Object l) {
		return (SysList) l;
	}

	private static boolean isEmpty(Object v) {
		return v == null || v == SysList.UNDEFINED;
	}

	/** Reads the next item as a number, or null for null and undefined. */
	private static Number number(Object l) throws Exception {
		Object v = list(l).next();
		if (isEmpty(v))
			return null;
		if (v instanceof Number)
			return (Number) v;
		if (v instanceof Boolean)
			return ((Boolean) v) ? 1 : 0;
		if (v instanceof String)
			return new BigDecimal(((String) v).trim());
		throw new Exception("Not a number: " + kindOf(v));
	}

	/** Reads the next item as a number that must be there. */
	private static Number value(Object l) throws Exception {
		Number n = number(l);
		if (n == null)
			throw new Exception("Number expected, got null or undefined");
		return n;
	}

	private static String kindOf(Object v) {
		return v instanceof SysList ? "a list" : v.getClass().getName();
	}

	public static Object createSysList() {
		return new SysList();
	}

	public static void writeHeader(Object l, byte[] type) {
		list(l).writeHeader(type);
	}

	public static String readServerEncoding(Object l) throws Exception {
		return getString(l);
	}

	public static void setInteger(Object l, int v) {
		list(l).add(v);
	}

	public static void setLong(Object l, long v) {
		list(l).add(v);
	}

	public static void setShort(Object l, short v) {
		list(l).add(v);
	}

	public static void setDouble(Object l, double v) {
		list(l).add(v);
	}

	public static void setFloat(Object l, float v) {
		list(l).add(v);
	}

	public static void setBoolean(Object l, boolean v) {
		list(l).add(v);
	}

	public static void setIntegerWrapper(Object l, Integer v) {
		list(l).add(v);
	}

	public static void setLongWrapper(Object l, Long v) {
		list(l).add(v);
	}

	public static void setShortWrapper(Object l, Short v) {
		list(l).add(v);
	}

	public static void setDoubleWrapper(Object l, Double v) {
		list(l).add(v);
	}

	public static void setFloatWrapper(Object l, Float v) {
		list(l).add(v);
	}

	public static void setBooleanWrapper(Object l, Boolean v) {
		list(l).add(v);
	}

	public static void setString(Object l, String v) {
		list(l).add(v);
	}

	public static void setByte(Object l, byte[] v) {
		list(l).add(v);
	}

	public static void setSQLDate(Object l, Date v) {
		list(l).add(v);
	}

	public static void setSQLTime(Object l, Time v) {
		list(l).add(v);
	}

	public static void setSQLTimestamp(Object l, Timestamp v) {
		list(l).add(v);
	}

	public static void setNull(Object l) {
		list(l).add(null);
	}

	public static void setUndefined(Object l) {
		list(l).add(SysList.UNDEFINED);
	}

	/** Appends a run of raw bytes, read back by getByteArray. */
	public static void concatenate(Object l, byte[] raw) {
		list(l).addRaw(raw);
	}

	public static int getInteger(Object l) throws Exception {
		return value(l).intValue();
	}

	public static long getLong(Object l) throws Exception {
		return value(l).longValue();
	}

	public static short getShort(Object l) throws Exception {
		return value(l).shortValue();
	}

	public static double getDouble(Object l) throws Exception {
		return value(l).doubleValue();
	}

	public static float getFloat(Object l) throws Exception {
		return value(l).floatValue();
	}

	public static boolean getBoolean(Object l) throws Exception {
		return value(l).intValue() != 0;
	}

	public static Integer getIntegerWrapper(Object l) throws Exception {
		Number n = number(l);
		return n == null ? null : n.intValue();
	}

	public static Long getLongWrapper(Object l) throws Exception {
		Number n = number(l);
		return n == null ? null : n.longValue();
	}

	public static Short getShortWrapper(Object l) throws Exception {
		Number n = number(l);
		return n == null ? null : n.shortValue();
	}

	public static Double getDoubleWrapper(Object l) throws Exception {
		Number n = number(l);
		return n == null ? null : n.doubleValue();
	}

	public static Float getFloatWrapper(Object l) throws Exception {
		Number n = number(l);
		return n == null ? null : n.floatValue();
	}

	public static Boolean getBooleanWrapper(Object l) throws Exception {
		Number n = number(l);
		return n == null ? null : n.intValue() != 0;
	}

	public static String getString(Object l) throws Exception {
		Object v = list(l).next();
		if (isEmpty(v))
			return null;
		if (v instanceof byte[])
			return new String((byte[]) v, list(l).charset);
		if (v instanceof Boolean)
			return ((Boolean) v) ? "1" : "0";
		if (v instanceof SysList)
			throw new Exception("Not a string: a list");
		return v.toString();
	}

	public static byte[] getByte(Object l) throws Exception {
		SysList sl = list(l);
		if (sl.hasMore() && (sl.nextKind() == 'B' || sl.nextKind() == 'R'))
			return (byte[]) sl.next();
		String s = getString(l);
		return s == null ? null : s.getBytes(sl.charset);
	}

	/**
	 * Reads a run of raw bytes written by concatenate.
	 * @param len the byte count announced before the run; the run's own length decides what is read
	 */
	public static byte[] getByteArray(Object l, int len) throws Exception {
		return getByte(l);
	}

	public static Date getSQLDate(Object l) throws Exception {
		Object v = list(l).next();
		return isEmpty(v) ? null : v instanceof Date ? (Date) v : Date.valueOf(v.toString());
	}

	public static Time getSQLTime(Object l) throws Exception {
		Object v = list(l).next();
		return isEmpty(v) ? null : v instanceof Time ? (Time) v : Time.valueOf(v.toString());
	}

	public static Timestamp getSQLTimestamp(Object l) throws Exception {
		Object v = list(l).next();
		return isEmpty(v) ? null : v instanceof Timestamp ? (Timestamp) v : Timestamp.valueOf(v.toString());
	}

	/**
	 * Reads the next item as a nested list, positioned at its first item.
	 */
	public static Object getSysList(Object l) throws Exception {
		Object v = list(l).next();
		if (!(v instanceof SysList))
			throw new Exception("Not a list: " + (v == null ? "null" : kindOf(v)));
		return v;
	}

	/**
	 * Takes the next item undecoded; getByte or getString read it later.
	 */
	public static Object getWrappedItem(Object l) throws Exception {
		return list(l).nextItem();
	}
}
