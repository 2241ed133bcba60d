package com.brinorix.mi.models;

/**
 * Kind of content an inbox item is attached to.
 */
public enum AttachedItemType {
	NONE,
	REPORT,
	REPORTBOOKMARK,
	REPORTSNAPSHOT,
	STORYBOARD,
	DISCUSSION,
	TEXT
}
