package com.brinorix.mi.interfaces;

/**
 * A set of icons that conditional formatting can show in a cell (e.g. arrows of several colours).
 * Icon sets are plug-ins found on the class path.
 */
public interface IconSet {

	/**
	 * The code the set is chosen by.
	 */
	public String getIconSetCode();

	/**
	 * The description of the set, or null or empty when getDescriptionKey() names it.
	 */
	public String getDescription();

	/**
	 * The resource key of the description of the set.
	 */
	public String getDescriptionKey();

	/**
	 * The codes of the icons of the set.
	 */
	public String[] getIcons();

	/**
	 * The description of an icon, used when getIconDescriptionKey() is null.
	 */
	public String getIconDescription(String icon);

	/**
	 * The resource key of the description of an icon, or null.
	 */
	public String getIconDescriptionKey(String icon);

	/**
	 * The image of an icon, or null for an unknown icon.
	 */
	public byte[] getIconImageData(String icon);

	/**
	 * The MIME type of the image of an icon.
	 */
	public String getIconMimeType(String icon);
}
