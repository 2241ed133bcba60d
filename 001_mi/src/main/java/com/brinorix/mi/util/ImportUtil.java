package com.brinorix.mi.util;

import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An import file read into objects, with the options chosen for each object before it is
 * imported (skip it, add it or match it to existing content, its source, its view ...). An option
 * of object i is kept under "i|KEY"; an option of a part of object i (a filter, a sub query, an
 * entity ...) under "i|TYPE|n|KEY". A subclass reads one version of the export file format.
 */
public abstract class ImportUtil implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** The objects of the file, in the order they are imported. */
	protected ArrayList<Object> importObjects = new ArrayList<Object>();

	private final Map<String, String> options = new HashMap<String, String>();

	/**
	 * @return the version of the export format (1, 4 ...)
	 */
	public abstract int getImportVersion();

	/**
	 * Sets the default options of every object.
	 */
	public abstract void initialiseOptions();

	/**
	 * Sets the default options of one object that depend on the options of the others.
	 */
	public abstract void initialiseOptions(int i);

	/**
	 * Checks the objects and their options against the repository; the findings go into the map.
	 */
	public abstract void validateImport(DBAction dba, Map<String, Object> map) throws ActionErrorsException;

	/**
	 * Prepares the options before they are shown for checking: an object with no options yet gets
	 * the defaults (not skipped, added).
	 */
	public void preValidateImport(DBAction dba, MIForm form) throws ActionErrorsException
	{
		for (int i = 0; i < importObjects.size(); i++)
		{
			if (getOption(i, "OPTION") == null)
			{
				setOption(i, "SKIP", "false");
				setOption(i, "OPTION", "ADD");
			}
		}
	}

	/**
	 * Sets the options of an import run with no user to choose them.
	 *
	 * @return null when the import can run, else why not
	 */
	public String initialiseStandaloneImport(Integer ipPrimaryOrg, Integer ipPerson, boolean replaceExisting, ArrayList<String> msg)
	{
		String message = "Files of export version " + getImportVersion() + " cannot be imported without a user";
		if (msg != null)
			msg.add(message);
		return message;
	}

	public List<Object> getImportObjects()
	{
		return importObjects;
	}

	public void setImportObjects(ArrayList<Object> importObjects)
	{
		this.importObjects = importObjects == null ? new ArrayList<Object>() : importObjects;
	}

	/**
	 * @return the object at the given position, or null
	 */
	public Object getImportObject(int i)
	{
		return i >= 0 && i < importObjects.size() ? importObjects.get(i) : null;
	}

	public String getOption(int i, String key)
	{
		return options.get(i + "|" + key);
	}

	/**
	 * @param value the value; null removes the option
	 */
	public void setOption(int i, String key, String value)
	{
		setKeyedSubOption(i + "|" + key, value);
	}

	public String getSubOption(int i, String type, Integer n, String key)
	{
		return options.get(i + "|" + type + "|" + n + "|" + key);
	}

	/**
	 * @param value the value; null removes the option
	 */
	public void setSubOption(int i, String type, Integer n, String key, String value)
	{
		setKeyedSubOption(i + "|" + type + "|" + n + "|" + key, value);
	}

	/**
	 * @param key the whole key ("i|KEY" or "i|TYPE|n|KEY")
	 */
	public String getKeyedOption(String key)
	{
		return options.get(key);
	}

	/**
	 * @param key the whole key ("i|KEY" or "i|TYPE|n|KEY")
	 * @param value the value; null removes the option
	 */
	public void setKeyedSubOption(String key, String value)
	{
		if (value == null)
			options.remove(key);
		else
			options.put(key, value);
	}
}
