package com.brinorix.mi.widgetcanvas;

import com.brinorix.mi.data.WidgetCanvasBean;
import com.brinorix.mi.data.WidgetFormatBean;
import com.brinorix.mi.data.WidgetItemBean;
import com.brinorix.mi.manager.WidgetCanvasManager;
import com.brinorix.mi.manager.WidgetFormatManager;
import com.brinorix.mi.manager.WidgetItemManager;
import com.brinorix.util.DBAction;

import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Creates, loads, copies and saves widget canvases. A canvas is a WidgetCanvas row, its widgets
 * WidgetItem rows, and each widget's properties WidgetFormat rows.
 */
public class WidgetCanvasProcess {

	private static final Logger logger = Logger.getLogger(WidgetCanvasProcess.class);

	public static WidgetCanvasProcess create() {
		return new WidgetCanvasProcess();
	}

	private WidgetCanvasProcess() {
	}

	/**
	 * A new, empty canvas for an entity. It is stored by insertOrUpdateCanvas.
	 * 
	 * @param entityId Id of the entity, e.g. the report id.
	 * @param entityType Type of the entity, e.g. REPORT.
	 */
	public WidgetCanvas createCanvas(Integer entityId, String entityType) {
		return new WidgetCanvas(UUID.randomUUID().toString(), entityId, entityType, null);
	}

	/**
	 * Adds a new widget of the given kind on top of the canvas. It is stored with the canvas.
	 */
	public <T extends WidgetItem> T addNewWidget(WidgetCanvas canvas, Class<T> widgetType) throws WidgetDataSourceException {
		T widget = newWidget(widgetType);
		widget.setDrawOrder(canvas.getWidgets().size());
		widget.setSortOrder(canvas.getWidgets().size());
		canvas.getWidgets().add(widget);
		return widget;
	}

	/**
	 * A copy of a canvas for another entity: the same size and widgets, with new ids. The context
	 * is told of each widget copied. The copy is stored by insertOrUpdateCanvas.
	 */
	public WidgetCanvas copyCanvas(WidgetCanvas canvas, Integer entityId, String entityType, WidgetCanvasCopyContext context)
			throws WidgetDataSourceException {
		WidgetCanvas copy = new WidgetCanvas(UUID.randomUUID().toString(), entityId, entityType, canvas.getReferenceId());
		copy.setWidth(canvas.getWidth());
		copy.setHeight(canvas.getHeight());
		for (WidgetItem widget : canvas.getWidgets()) {
			WidgetItem newWidget = newWidget(widget.getClass());
			newWidget.setSize(widget.getWidth(), widget.getHeight());
			newWidget.setPosition(widget.getLeft(), widget.getTop());
			newWidget.setSortOrder(widget.getSortOrder());
			newWidget.setDrawOrder(widget.getDrawOrder());
			newWidget.getFormatProperties().putAll(widget.getFormatProperties());
			copy.getWidgets().add(newWidget);
			if (context != null) {
				context.widgetCopied(newWidget, widget);
			}
		}
		return copy;
	}

	/**
	 * Stores the canvas and its widgets, inserting what is new and updating the rest.
	 */
	public void insertOrUpdateCanvas(WidgetCanvas canvas) throws WidgetDataSourceException {
		DBAction action = null;
		try {
			action = new DBAction();
			WidgetCanvasManager canvasManager = new WidgetCanvasManager();
			WidgetItemManager itemManager = new WidgetItemManager();
			WidgetFormatManager formatManager = new WidgetFormatManager();

			WidgetCanvasBean canvasBean = new WidgetCanvasBean(canvas.getCanvasUUID(), canvas.getEntityId(), canvas.getEntityType(),
					canvas.getReferenceId(), canvas.getWidth(), canvas.getHeight());
			if (canvas.isStored()) {
				canvasManager.updateWidgetCanvas(action, canvasBean);
			} else {
				canvasManager.insertWidgetCanvas(action, canvasBean);
			}

			for (WidgetItem widget : canvas.getWidgets()) {
				WidgetItemBean itemBean = new WidgetItemBean(widget.getUUID(), canvas.getCanvasUUID(), widget.getType().toString(),
						widget.getLeft(), widget.getTop(), widget.getWidth(), widget.getHeight(), widget.getSortOrder(),
						widget.getDrawOrder());
				if (widget.isStored()) {
					itemManager.updateWidgetItem(action, itemBean);
				} else {
					itemManager.insertWidgetItem(action, itemBean);
				}
				// the properties are rewritten as a whole
				formatManager.deleteWidgetFormats(action, new WidgetFormatBean(widget.getUUID(), null, null, null));
				for (Map.Entry<String, String> property : widget.getFormatProperties().entrySet()) {
					formatManager.insertWidgetFormat(action, new WidgetFormatBean(widget.getUUID(), property.getKey(), Integer.valueOf(0),
							property.getValue()));
				}
			}

			action.commit();

			canvas.setStored(true);
			for (WidgetItem widget : canvas.getWidgets()) {
				widget.setStored(true);
			}
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			throw new WidgetDataSourceException("Failed to save widget canvas " + canvas.getCanvasUUID(), e);
		} finally {
			if (action != null) {
				action.disconnect();
			}
		}
	}

	/**
	 * Removes a widget from the canvas, and from the repository if it is stored.
	 */
	public void removeWidget(WidgetCanvas canvas, WidgetItem widget) throws WidgetDataSourceException {
		if (widget.isStored()) {
			DBAction action = null;
			try {
				action = new DBAction();
				new WidgetFormatManager().deleteWidgetFormats(action, new WidgetFormatBean(widget.getUUID(), null, null, null));
				new WidgetItemManager().deleteWidgetItem(action, new WidgetItemBean(widget.getUUID(), canvas.getCanvasUUID(), null,
						null, null, null, null, null, null));
				action.commit();
			} catch (Exception e) {
				logger.error("Error: " + e, e);
				throw new WidgetDataSourceException("Failed to remove widget " + widget.getUUID(), e);
			} finally {
				if (action != null) {
					action.disconnect();
				}
			}
		}
		canvas.getWidgets().remove(widget);
	}

	/**
	 * Loads the canvas of a report.
	 * 
	 * @param dba Database connection, or null to open one.
	 * @param reportId The report.
	 * @return The canvas with its widgets, or null if the report has none.
	 */
	public static WidgetCanvas loadReportCanvas(DBAction dba, Integer reportId) throws WidgetDataSourceException {
		return loadCanvas(dba, reportId, "REPORT");
	}

	private static WidgetCanvas loadCanvas(DBAction dba, Integer entityId, String entityType) throws WidgetDataSourceException {
		boolean dbProvided = dba != null;
		try {
			if (!dbProvided) {
				dba = new DBAction();
			}
			Map<String, WidgetCanvasBean> canvases = new WidgetCanvasManager().selectCanvas(dba, entityId, entityType);
			if (canvases.isEmpty()) {
				return null;
			}
			// an entity has one canvas
			WidgetCanvasBean canvasBean = canvases.values().iterator().next();
			WidgetCanvas canvas = new WidgetCanvas(canvasBean.getCanvasUUID(), canvasBean.getEntityId(), canvasBean.getEntityType(),
					canvasBean.getReferenceID());
			canvas.setWidth(canvasBean.getWidth() == null ? 0 : canvasBean.getWidth());
			canvas.setHeight(canvasBean.getHeight() == null ? 0 : canvasBean.getHeight());
			canvas.setStored(true);

			WidgetFormatManager formatManager = new WidgetFormatManager();
			for (WidgetItemBean itemBean : new WidgetItemManager().selectWidgetItemsForCanvas(dba, canvasBean.getCanvasUUID())) {
				WidgetItem widget = newWidget(widgetClass(WidgetItem.WidgetType.valueOf(itemBean.getWidgetType())));
				widget.setUUID(itemBean.getWidgetUUID());
				widget.setSize(intValue(itemBean.getWidth()), intValue(itemBean.getHeight()));
				widget.setPosition(intValue(itemBean.getPositionLeft()), intValue(itemBean.getPositionTop()));
				widget.setSortOrder(intValue(itemBean.getSortOrder()));
				widget.setDrawOrder(intValue(itemBean.getDrawOrder()));
				for (WidgetFormatBean formatBean : formatManager.selectWidgetFormats(dba, widget.getUUID(), widget.getFormatPropertyNames()).values()) {
					widget.getFormatProperties().put(formatBean.getPropertyName(), formatBean.getPropertyValue());
				}
				widget.setStored(true);
				canvas.getWidgets().add(widget);
			}
			return canvas;
		} catch (WidgetDataSourceException e) {
			throw e;
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			throw new WidgetDataSourceException("Failed to load the widget canvas of " + entityType + " " + entityId, e);
		} finally {
			if (!dbProvided && dba != null) {
				dba.disconnect();
			}
		}
	}

	private static Class<? extends WidgetItem> widgetClass(WidgetItem.WidgetType type) {
		switch (type) {
			case CHART:
				return ReportChartWidget.class;
			case TEXT:
				return TextWidget.class;
			case IMAGE:
				return ImageWidget.class;
			case ICON:
				return IconWidget.class;
			default:
				return RectangleWidget.class;
		}
	}

	// a new widget of the given kind, with a new id
	private static <T extends WidgetItem> T newWidget(Class<T> widgetType) throws WidgetDataSourceException {
		try {
			T widget = widgetType.getDeclaredConstructor().newInstance();
			widget.setUUID(UUID.randomUUID().toString());
			return widget;
		} catch (Exception e) {
			throw new WidgetDataSourceException("Cannot create a widget of type " + widgetType.getName(), e);
		}
	}

	private static int intValue(Integer value) {
		return value == null ? 0 : value.intValue();
	}
}
