/*
 * Gives the gateway tests a target with a bit of everything: public fields, including a nested
 * Sample and an array of them, overloaded constructors and size methods, static and instance
 * methods, an int array filled in place, null returns, a thrown IllegalStateException, and a
 * static counter. The nested Reverse's execute returns a new array holding the input bytes in
 * reverse order.
 */
package com.selberix.gateway;

/**
 * A class for the gateway tests to call: fields, overloaded constructors and methods.
 */
public class Sample {

	public int count;
	public String name;
	public Sample child;
	public Sample[] children;
	public char grade = 'B';

	/**
	 * Shared by all instances, so each release() on any Sample adds one and released() reports the
	 * running total, which nothing resets.
	 */
	private static int released;

	public Sample() {
	}

	public Sample(int count) {
		this.count = count;
	}

	public Sample(int count, String name) {
		this.count = count;
		this.name = name;
	}

	public int add(int a, int b) {
		// count takes part, so new Sample(10).add(1, 2) gives 13.
		return a + b + count;
	}

	public static String twice(String s) {
		return s + s;
	}

	public int size(int i) {
		return i;
	}

	public int size(String s) {
		return s.length();
	}

	public void squares(int[] a) {
		for (int i = 0; i < a.length; i++)
			a[i] = i * i;
	}

	public String[] names() {
		return new String[] {"a", name};
	}

	public Sample newChild(int count) {
		child = new Sample(count);
		return child;
	}

	/** A new sample, then this one */
	public Sample[] pair() {
		return new Sample[] {new Sample(count + 1), this};
	}

	public int countOf(Sample other) {
		return other == null ? -1 : other.count;
	}

	public Sample none() {
		return null;
	}

	public java.util.Date created() {
		// Date(0) is the epoch instant, so the value is the same on every call.
		return new java.util.Date(0);
	}

	public static void print(String s) {
		System.out.println("out:" + s);
		System.err.println("err:" + s);
	}

	public void fail() {
		throw new IllegalStateException("boom");
	}

	public void release() {
		released++;
	}

	public static int released() {
		return released;
	}

	/** A service for SERVICE_CALL: gives the bytes back reversed. */
	public static class Reverse {
		public byte[] execute(byte[] in) {
			byte[] out = new byte[in.length];
			for (int i = 0; i < in.length; i++)
				out[i] = in[in.length - 1 - i];
			return out;
		}
	}
}
