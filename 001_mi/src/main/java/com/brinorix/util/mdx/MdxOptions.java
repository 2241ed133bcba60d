package com.brinorix.util.mdx;

/**
 * How an MDX query is written out.
 */
public class MdxOptions {

	private boolean indentOutput = false;
	private int indentSize = 2;

	public boolean isIndentOutput() {
		return indentOutput;
	}

	/** Whether each clause goes on its own line, with its parts indented. */
	public void setIndentOutput(boolean indentOutput) {
		this.indentOutput = indentOutput;
	}

	public int getIndentSize() {
		return indentSize;
	}

	public void setIndentSize(int indentSize) {
		this.indentSize = indentSize;
	}
}
