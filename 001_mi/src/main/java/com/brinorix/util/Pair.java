/*
 * Holds two values of any types in public mutable fields, serializable when both values are.
 */
package com.brinorix.util;

import java.io.Serializable;

/**
 * Two values.
 */
public class Pair<L, R> implements Serializable {

	private static final long serialVersionUID = 1L;

	public L left;
	public R right;

	public Pair(L left, R right) {
		this.left = left;
		this.right = right;
	}
}
