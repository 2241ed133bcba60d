package com.brinorix.mi.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The values offered by a filter's check-box popup, as the popup reads them (its toString is the
 * JSON object): whether more than one may be ticked, and one row per value with its id, text,
 * value, ticked state and row number. Only values whose text contains the search text (ignoring
 * case) are kept, and no more rows than the row limit (0 for none).
 */
public class CheckedValueCollectionModel
{
	private final boolean multiSelect;
	private final int maxRows;
	private final String searchText;
	private final JSONArray rows = new JSONArray();
	private int matched = 0;

	public CheckedValueCollectionModel(boolean multiSelect, int maxRows)
	{
		this(multiSelect, maxRows, null);
	}

	/**
	 * @param multiSelect true when more than one value may be ticked
	 * @param maxRows the most rows kept, 0 for no limit
	 * @param searchText only values whose text contains it are kept; null or empty keeps all
	 */
	public CheckedValueCollectionModel(boolean multiSelect, int maxRows, String searchText)
	{
		this.multiSelect = multiSelect;
		this.maxRows = maxRows;
		this.searchText = searchText == null || searchText.trim().length() == 0 ? null : searchText.trim().toLowerCase();
	}

	/**
	 * Adds a value, unless the search text or the row limit leaves it out.
	 *
	 * @param id the id of the check box
	 * @param text the text shown
	 * @param value the value the filter takes
	 * @param checked true when it is ticked
	 * @param rowNumber the number of the row among all values
	 */
	public void addRow(String id, String text, String value, boolean checked, int rowNumber)
	{
		if (searchText != null && (text == null || text.toLowerCase().indexOf(searchText) < 0))
			return;
		matched++;
		if (maxRows > 0 && rows.length() >= maxRows)
			return;
		JSONObject row = new JSONObject();
		row.put("id", id == null ? JSONObject.NULL : id);
		row.put("text", text == null ? JSONObject.NULL : text);
		row.put("value", value == null ? JSONObject.NULL : value);
		row.put("checked", checked);
		row.put("row", rowNumber);
		rows.put(row);
	}

	/**
	 * @return the model as a JSON object: multiSelect, maxRows, total (values that matched),
	 *         truncated and rows
	 */
	@Override
	public String toString()
	{
		JSONObject json = new JSONObject();
		json.put("multiSelect", multiSelect);
		json.put("maxRows", maxRows);
		json.put("total", matched);
		json.put("truncated", matched > rows.length());
		json.put("rows", rows);
		return json.toString();
	}
}
