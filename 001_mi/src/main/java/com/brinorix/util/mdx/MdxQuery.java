package com.brinorix.util.mdx;

import java.util.ArrayList;
import java.util.List;

/**
 * An MDX SELECT statement: calculated members and named sets (WITH), the set on each axis,
 * the cube and the slicer (WHERE), written out by toMDX.
 */
public class MdxQuery {

	private static final String[] AXES = { "COLUMNS", "ROWS", "PAGES", "SECTIONS", "CHAPTERS" };

	private final String cube;
	private final List<String> withClauses = new ArrayList<String>();
	private final List<String> axes = new ArrayList<String>();
	private final List<Boolean> nonEmpty = new ArrayList<Boolean>();
	private final List<String> slicer = new ArrayList<String>();

	/**
	 * @param cube the cube, as it is written in MDX (e.g. [Sales])
	 */
	public MdxQuery(String cube) {
		this.cube = cube;
	}

	/** Adds "MEMBER name AS expression" or "SET name AS expression" to the WITH clause. */
	public void addWith(String definition) {
		withClauses.add(definition);
	}

	/**
	 * Adds the next axis (COLUMNS, then ROWS, ...).
	 *
	 * @param set the set expression of the axis
	 * @param nonEmptyOnly whether empty tuples are left out
	 */
	public void addAxis(String set, boolean nonEmptyOnly) {
		if (axes.size() >= AXES.length) throw new IllegalStateException("Too many axes");
		axes.add(set);
		nonEmpty.add(Boolean.valueOf(nonEmptyOnly));
	}

	/** Adds a member to the slicer (WHERE) tuple. */
	public void addSlicerMember(String member) {
		slicer.add(member);
	}

	/**
	 * The statement as MDX text.
	 */
	public String toMDX(MdxOptions options) {
		MdxOptions o = options != null ? options : new MdxOptions();
		String nl = o.isIndentOutput() ? "\n" : " ";
		StringBuffer indent = new StringBuffer();
		if (o.isIndentOutput()) {
			for (int i = 0; i < o.getIndentSize(); i++) {
				indent.append(' ');
			}
		}
		StringBuffer sb = new StringBuffer();
		if (!withClauses.isEmpty()) {
			sb.append("WITH");
			for (String w : withClauses) {
				sb.append(nl).append(indent).append(w);
			}
			sb.append(nl);
		}
		sb.append("SELECT");
		for (int i = 0; i < axes.size(); i++) {
			sb.append(i == 0 ? nl : "," + nl).append(indent);
			if (nonEmpty.get(i).booleanValue()) sb.append("NON EMPTY ");
			sb.append(axes.get(i)).append(" ON ").append(AXES[i]);
		}
		sb.append(nl).append("FROM ").append(cube);
		if (!slicer.isEmpty()) {
			sb.append(nl).append("WHERE (");
			for (int i = 0; i < slicer.size(); i++) {
				if (i > 0) sb.append(", ");
				sb.append(slicer.get(i));
			}
			sb.append(")");
		}
		return sb.toString();
	}
}
