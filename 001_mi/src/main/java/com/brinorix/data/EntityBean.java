package com.brinorix.data;

/**
 * A bean that mirrors one row of a repository table and tracks whether it must be inserted,
 * updated or deleted when it is saved. A new bean starts as EBC_INSERT (UC_INSERT), a loaded bean
 * is reset to EBC_UNCHANGED, and a setter that changes a value of an unchanged bean marks it
 * EBC_UPDATE. The UC_ names are the same values under their older names.
 */
public interface EntityBean {

	/** the bean holds the values last read from or written to the repository */
	public static final byte EBC_UNCHANGED = 0;

	/** the bean was changed after it was loaded */
	public static final byte EBC_UPDATE = 1;

	/** the bean is new and has no row yet */
	public static final byte EBC_INSERT = 2;

	/** the row of the bean is to be removed */
	public static final byte EBC_DELETE = 3;

	public static final byte UC_UNCHANGED = EBC_UNCHANGED;

	public static final byte UC_UPDATE = EBC_UPDATE;

	public static final byte UC_INSERT = EBC_INSERT;

	public static final byte UC_DELETE = EBC_DELETE;

	/**
	 * @return the change status of the bean, one of the EBC_ values
	 */
	public byte getEBChangeStat();

	/**
	 * @param changeStat the change status to force, one of the EBC_ values
	 */
	public void setEBChangeStat(byte changeStat);

	/**
	 * Marks the bean as unchanged, normally right after it was loaded.
	 */
	public void resetEBChangeStat();
}
