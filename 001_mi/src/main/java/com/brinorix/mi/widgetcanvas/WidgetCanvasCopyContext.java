package com.brinorix.mi.widgetcanvas;

/**
 * Told of each widget as WidgetCanvasProcess.copyCanvas copies it, so that the copy can be pointed
 * at the copied entity's own objects (charts, texts).
 */
public interface WidgetCanvasCopyContext {

	/**
	 * @param newWidget The copy, with the properties of the original.
	 * @param oldWidget The original.
	 */
	void widgetCopied(WidgetItem newWidget, WidgetItem oldWidget);
}
