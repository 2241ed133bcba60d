package com.brinorix.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sorting of arrays and lists.
 */
public class UtilArray {

	private UtilArray() {
	}

	/** Sorts an array in natural order (elements must be Comparable). */
	public static void sortArray(Object[] array) {
		if (array != null) Arrays.sort(array);
	}

	/** Sorts an array by a comparator. */
	public static <T> void sortArray(T[] array, Comparator<? super T> comparator) {
		if (array != null) Arrays.sort(array, comparator);
	}

	/** Sorts a list in natural order (elements must be Comparable). */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void sortList(List list) {
		if (list != null) Collections.sort(list);
	}

	/** Sorts a list by a comparator. */
	public static <T> void sortList(List<T> list, Comparator<? super T> comparator) {
		if (list != null) Collections.sort(list, comparator);
	}

	/** Sorts strings alphabetically, ignoring case. */
	public static void caseInsensitiveSort(List<String> list) {
		if (list != null) Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
	}
}
