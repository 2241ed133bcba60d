package com.brinorix.mi.util;

import java.util.ArrayList;
import java.util.List;

import org.jfree.data.general.DefaultPieDataset;

/**
 * The sections of a pie chart, which also hold per section the value its colour is chosen by.
 */
public class PieDataSet extends DefaultPieDataset
{
	private static final long serialVersionUID = 1L;

	private final List<Comparable> colourKeys = new ArrayList<Comparable>();
	private final List<Object> colourObjects = new ArrayList<Object>();

	/**
	 * Sets the value of a section and the value its colour is chosen by.
	 */
	public void setValue(Comparable key, Number value, Object colourObject)
	{
		setValue(key, value);
		int index = colourKeys.indexOf(key);
		if (index < 0)
		{
			colourKeys.add(key);
			colourObjects.add(colourObject);
		}
		else
			colourObjects.set(index, colourObject);
	}

	/**
	 * @return the value the colour of the section at the index is chosen by, or null
	 */
	public Object getColourObject(int item)
	{
		if (item < 0 || item >= getItemCount())
			return null;
		int index = colourKeys.indexOf(getKey(item));
		return index < 0 ? null : colourObjects.get(index);
	}

	/**
	 * @return the value the colour of the section is chosen by, or null
	 */
	public Object getColourObject(Comparable key)
	{
		int index = colourKeys.indexOf(key);
		return index < 0 ? null : colourObjects.get(index);
	}
}
