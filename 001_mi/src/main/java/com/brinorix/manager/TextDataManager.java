package com.brinorix.manager;

import com.brinorix.data.TextEntityBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.StatementUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * Reads and writes the TextData table: the full text of each TextEntity, stored in chunks of up to
 * CHUNK_SIZE characters numbered by TextSeqNbr.
 */
public class TextDataManager {

	/** Log4J instance for logging */
	static Category logger = Category.getInstance(TextDataManager.class.getName());

	/** largest number of characters stored in one row */
	public static final int CHUNK_SIZE = 4000;

	/**
	 * @return the full text of the text entity, or null when it has none
	 */
	public String selectText(DBAction action, Integer textId) throws Exception {
		Map<Integer, StringBuffer> texts = selectTexts(action, java.util.Collections.singletonList(textId));
		StringBuffer sb = texts.get(textId);
		return (sb == null) ? null : sb.toString();
	}

	private Map<Integer, StringBuffer> selectTexts(DBAction action, List<Integer> textIds) throws Exception {
		Map<Integer, StringBuffer> result = new HashMap<Integer, StringBuffer>();
		if (textIds.isEmpty()) {
			return result;
		}
		StringBuffer sql = new StringBuffer("SELECT TextId, TextChunk FROM TextData WHERE TextId IN (");
		StatementUtil.appendMarks(sql, textIds.size());
		sql.append(") ORDER BY TextId, TextSeqNbr");
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = action.prepareStatement(sql.toString());
			StatementUtil.bind(ps, textIds.toArray());
			rs = ps.executeQuery();
			while (rs.next()) {
				Integer id = StatementUtil.getInteger(rs, 1);
				StringBuffer sb = result.get(id);
				if (sb == null) {
					sb = new StringBuffer();
					result.put(id, sb);
				}
				String chunk = rs.getString(2);
				if (chunk != null) {
					sb.append(chunk);
				}
			}
			return result;
		} catch (Exception e) {
			logger.error("Errors occured obtaining TextData: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			StatementUtil.close(rs, ps);
		}
	}

	/**
	 * Sets the full text of each text entity of the map (text id to bean).
	 */
	public void loadTextDatas(DBAction action, Map<Integer, TextEntityBean> textEntities) throws Exception {
		if (textEntities == null || textEntities.isEmpty()) {
			return;
		}
		List<Integer> ids = new ArrayList<Integer>(textEntities.keySet());
		for (int i = 0; i < ids.size(); i += 500) {
			Map<Integer, StringBuffer> texts = selectTexts(action, ids.subList(i, Math.min(i + 500, ids.size())));
			for (Map.Entry<Integer, StringBuffer> e : texts.entrySet()) {
				TextEntityBean bean = textEntities.get(e.getKey());
				if (bean != null) {
					bean.setText(e.getValue().toString());
				}
			}
		}
	}

	/**
	 * Replaces the full text of a text entity; null stores no text.
	 */
	public void saveText(DBAction action, Integer textId, String text) throws Exception {
		deleteTextDatas(action, textId);
		if (text == null) {
			return;
		}
		int seq = 1;
		int start = 0;
		do {
			String chunk = text.substring(start, Math.min(text.length(), start + CHUNK_SIZE));
			StatementUtil.execute(action, "INSERT INTO TextData (TextId, TextSeqNbr, TextChunk) VALUES (?, ?, ?)", textId, Integer.valueOf(seq++), chunk);
			start += CHUNK_SIZE;
		} while (start < text.length());
	}

	/**
	 * Removes the full text of a text entity.
	 */
	public int deleteTextDatas(DBAction action, Integer textId) throws Exception {
		return StatementUtil.execute(action, "DELETE FROM TextData WHERE TextId = ?", textId);
	}

	/**
	 * Gives a copied text entity the full text of the one it was copied from.
	 */
	public int copyTextDatas(DBAction action, Integer fromTextId, Integer toTextId) throws Exception {
		return StatementUtil.execute(action, "INSERT INTO TextData (TextId, TextSeqNbr, TextChunk) SELECT CAST(? AS INTEGER), TextSeqNbr, TextChunk FROM TextData WHERE TextId = ?", toTextId,
				fromTextId);
	}
}
