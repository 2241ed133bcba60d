package com.brinorix.mi.olap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The members of one cube column in cube order, with lookups by unique name and by caption.
 * Where two members share a key, the first one is found.
 */
public class OlapMemberValueList implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<OlapMemberValue> values;
	private Map<String, OlapMemberValue> byUniqueName = new HashMap<String, OlapMemberValue>();
	private Map<String, OlapMemberValue> byCaption = new HashMap<String, OlapMemberValue>();

	public OlapMemberValueList(List<OlapMemberValue> values) {
		this.values = new ArrayList<OlapMemberValue>(values);
		for (OlapMemberValue value : this.values) {
			if (value == null)
				continue;
			if (value.getUniqueName() != null && !byUniqueName.containsKey(value.getUniqueName()))
				byUniqueName.put(value.getUniqueName(), value);
			if (value.getCaption() != null && !byCaption.containsKey(value.getCaption()))
				byCaption.put(value.getCaption(), value);
		}
	}

	public List<OlapMemberValue> getValues() {
		return values;
	}

	/**
	 * The member with the given unique name, or null.
	 */
	public OlapMemberValue getMember(String uniqueName) {
		return byUniqueName.get(uniqueName);
	}

	/**
	 * The first member with the given caption, or null.
	 */
	public OlapMemberValue getMemberByCaption(String caption) {
		return byCaption.get(caption);
	}
}
