package com.brinorix.process;

import com.brinorix.data.TextEntityBean;
import com.brinorix.manager.SeqManager;
import com.brinorix.manager.TextDataManager;
import com.brinorix.manager.TextEntityManager;
import com.brinorix.util.DBAction;
import com.brinorix.util.i4DateTime;
import com.brinorix.util.ActionErrorsException;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Loads, saves, copies and removes texts: a TextEntity row together with its full text (TextData).
 * The row keeps the first TRUNCATED_LENGTH characters of the text as TruncatedText. Methods given
 * a DBAction work in the caller's transaction; given null they open their own, commit it and
 * disconnect. Failures are logged and returned as ActionErrors (null means success).
 */
public class TextProcess {

	private static final Logger log = Logger.getLogger(TextProcess.class.getName());

	/** length of the text kept in TextEntity.TruncatedText */
	public static final int TRUNCATED_LENGTH = 250;

	public TextProcess() {
	}

	private static ActionErrors errors(String key) {
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(key));
		return errors;
	}

	/**
	 * Copies every value of one text into another bean.
	 */
	private static void copy(TextEntityBean from, TextEntityBean to) {
		to.setTextId(from.getTextId());
		to.setParentTextId(from.getParentTextId());
		to.setIpOrg(from.getIpOrg());
		to.setIpPerson(from.getIpPerson());
		to.setTextTypeCode(from.getTextTypeCode());
		to.setSourceTypeCode(from.getSourceTypeCode());
		to.setSourceId(from.getSourceId());
		to.setStatusCode(from.getStatusCode());
		to.setAccessCode(from.getAccessCode());
		to.setSubjectLine(from.getSubjectLine());
		to.setTruncatedText(from.getTruncatedText());
		to.setTextCodexCode(from.getTextCodexCode());
		to.setStepCode(from.getStepCode());
		to.setDecisionType(from.getDecisionType());
		to.setDecisionDueDate(from.getDecisionDueDate());
		to.setCommenterRoleCode(from.getCommenterRoleCode());
		to.setChannelCode(from.getChannelCode());
		to.setAnnotationKey(from.getAnnotationKey());
		to.setRelatedContentTypeCode(from.getRelatedContentTypeCode());
		to.setRelatedContentId(from.getRelatedContentId());
		to.setRelatedURL(from.getRelatedURL());
		to.setRelatedURLTitle(from.getRelatedURLTitle());
		to.setRelatedURLThumbnailURL(from.getRelatedURLThumbnailURL());
		to.setRelatedURLThumbnailWidth(from.getRelatedURLThumbnailWidth());
		to.setRelatedURLThumbnailHeight(from.getRelatedURLThumbnailHeight());
		to.setLastUpdateGMTDateTime(from.getLastUpdateGMTDateTime());
		to.setLastUpdateDate(from.getLastUpdateDate());
		to.setLastUpdateTime(from.getLastUpdateTime());
		to.setLastUpdateTimestamp(from.getLastUpdateTimestamp());
		to.setLastActivityGMTDateTime(from.getLastActivityGMTDateTime());
		to.setLastActivityTimestamp(from.getLastActivityTimestamp());
		to.setText(from.getText());
		to.setEBChangeStat(from.getEBChangeStat());
	}

	/* ------------------------------------------------------------------ loading */

	/**
	 * @return the text with its full text, or null when there is none with the id
	 */
	public static TextEntityBean loadText(DBAction action, Integer textId) throws ActionErrorsException {
		if (textId == null) {
			return null;
		}
		boolean own = (action == null);
		DBAction dba = own ? new DBAction() : action;
		try {
			TextEntityBean bean = new TextEntityManager().selectTextEntityById(dba, textId);
			if (bean != null) {
				bean.setText(new TextDataManager().selectText(dba, textId));
				bean.resetEBChangeStat();
			}
			return bean;
		} catch (ActionErrorsException e) {
			throw e;
		} catch (Exception e) {
			log.error("Unable to load text " + textId + ": " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"), e);
		} finally {
			if (own) {
				dba.disconnect();
			}
		}
	}

	/**
	 * Loads a text into the given bean; the bean is left as it is when there is no text with the
	 * id.
	 */
	public static ActionErrors loadText(TextEntityBean bean, Integer textId, DBAction action) {
		try {
			TextEntityBean loaded = loadText(action, textId);
			if (loaded != null) {
				copy(loaded, bean);
			}
			return null;
		} catch (Exception e) {
			log.error("Unable to load text " + textId + ": " + e, e);
			return errors("error.process.load");
		}
	}

	/**
	 * Loads a text into the given bean in a transaction of its own.
	 */
	public static ActionErrors loadText(TextEntityBean bean, Integer textId) {
		return loadText(bean, textId, null);
	}

	/**
	 * Sets the full text of a loaded text entity.
	 */
	public static ActionErrors loadTextData(DBAction action, TextEntityBean bean) {
		boolean own = (action == null);
		DBAction dba = null;
		try {
			dba = own ? new DBAction() : action;
			bean.setText(new TextDataManager().selectText(dba, bean.getTextId()));
			return null;
		} catch (Exception e) {
			log.error("Unable to load the text of " + bean.getTextId() + ": " + e, e);
			return errors("error.process.load");
		} finally {
			if (own && dba != null) {
				dba.disconnect();
			}
		}
	}

	/**
	 * @param textIds the texts (Integer ids)
	 * @param withText true to load the full texts too
	 * @return text id to text, for the ids that exist
	 */
	public static Map<Integer, TextEntityBean> loadText(DBAction action, List textIds, boolean withText) throws Exception {
		Map<Integer, TextEntityBean> result = new HashMap<Integer, TextEntityBean>();
		if (textIds == null || textIds.isEmpty()) {
			return result;
		}
		boolean own = (action == null);
		DBAction dba = own ? new DBAction() : action;
		try {
			TextEntityManager manager = new TextEntityManager();
			for (Object id : textIds) {
				TextEntityBean bean = manager.selectTextEntityById(dba, (Integer) id);
				if (bean != null) {
					result.put(bean.getTextId(), bean);
				}
			}
			if (withText) {
				new TextDataManager().loadTextDatas(dba, result);
			}
			return result;
		} finally {
			if (own) {
				dba.disconnect();
			}
		}
	}

	/**
	 * Loads texts with their full texts into a map of text id to text.
	 */
	public ActionErrors loadText(DBAction action, ArrayList<Integer> textIds, Map<Integer, TextEntityBean> texts) {
		try {
			texts.putAll(loadText(action, textIds, true));
			return null;
		} catch (Exception e) {
			log.error("Unable to load texts: " + e, e);
			return errors("error.process.load");
		}
	}

	/**
	 * Adds to the list the texts that match every non-null value given, with their full texts.
	 * 
	 * @param texts the list the texts are added to
	 * @param decisionType the decision type of the texts
	 */
	public ActionErrors loadText(DBAction action, List<TextEntityBean> texts, Integer sourceId, String sourceTypeCode, Integer ipOrg, String textTypeCode, Integer parentTextId,
			String statusCode, Integer ipPerson, String decisionType) {
		boolean own = (action == null);
		DBAction dba = null;
		try {
			dba = own ? new DBAction() : action;
			Map<Integer, TextEntityBean> found = new HashMap<Integer, TextEntityBean>();
			for (TextEntityBean bean : new TextEntityManager().selectTextEntities(dba, sourceId, sourceTypeCode, ipOrg, textTypeCode, parentTextId, statusCode, ipPerson)) {
				if (decisionType == null || decisionType.equals(bean.getDecisionType())) {
					texts.add(bean);
					found.put(bean.getTextId(), bean);
				}
			}
			new TextDataManager().loadTextDatas(dba, found);
			return null;
		} catch (Exception e) {
			log.error("Unable to load texts: " + e, e);
			return errors("error.process.load");
		} finally {
			if (own && dba != null) {
				dba.disconnect();
			}
		}
	}

	/* ------------------------------------------------------------------ saving */

	/**
	 * Stamps the text with the current time as its last update (and, for a new text without one,
	 * as its last activity) and keeps the start of the text as TruncatedText.
	 */
	private static void prepare(TextEntityBean bean, String text, boolean isNew) {
		Calendar now = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		bean.setLastUpdateGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(now));
		bean.setLastUpdateDate(i4DateTime.getAsSQLDate(now));
		bean.setLastUpdateTime(i4DateTime.getTimeInSeconds(now));
		bean.setLastUpdateTimestamp(new Timestamp(now.getTimeInMillis()));
		if (isNew && bean.getLastActivityGMTDateTime() == null) {
			bean.setLastActivityGMTDateTime(bean.getLastUpdateGMTDateTime());
			bean.setLastActivityTimestamp(bean.getLastUpdateTimestamp());
		}
		if (text != null) {
			bean.setTruncatedText(text.length() > TRUNCATED_LENGTH ? text.substring(0, TRUNCATED_LENGTH) : text);
		}
		bean.setText(text);
	}

	/**
	 * Saves a text: a new one is inserted (with the given id, the bean's id or a new text id), an
	 * existing one is updated; its full text is replaced by the text given.
	 * 
	 * @param textId the id of the text, or null for the bean's id
	 * @param isNew true to insert the text, false to update it
	 */
	public ActionErrors saveText(DBAction action, Integer textId, String text, TextEntityBean bean, boolean isNew) {
		boolean own = (action == null);
		DBAction dba = null;
		try {
			dba = own ? new DBAction() : action;
			if (textId != null) {
				bean.setTextId(textId);
			}
			TextEntityManager manager = new TextEntityManager();
			prepare(bean, text, isNew);
			if (isNew) {
				if (bean.getTextId() == null) {
					bean.setTextId(SeqManager.getNextTextId(dba));
				}
				manager.insertTextEntity(dba, bean);
			} else {
				manager.updateTextEntity(dba, bean);
			}
			new TextDataManager().saveText(dba, bean.getTextId(), text);
			if (own) {
				dba.commit();
			}
			bean.resetEBChangeStat();
			return null;
		} catch (Exception e) {
			log.error("Unable to save text: " + e, e);
			return errors("error.process.save");
		} finally {
			if (own && dba != null) {
				dba.disconnect();
			}
		}
	}

	/**
	 * Saves a text, inserting it when neither the id given nor the bean has an id.
	 */
	public ActionErrors saveText(DBAction action, Integer textId, String text, TextEntityBean bean) {
		return saveText(action, textId, text, bean, textId == null && bean.getTextId() == null);
	}

	/**
	 * Saves a text in a transaction of its own.
	 */
	public ActionErrors saveText(String text, TextEntityBean bean) {
		return saveText(null, null, text, bean);
	}

	/**
	 * Updates an existing text and replaces its full text.
	 */
	public ActionErrors updateText(DBAction action, String text, TextEntityBean bean) {
		return saveText(action, bean.getTextId(), text, bean, false);
	}

	/**
	 * Writes the values of the text entity; its full text is left as it is.
	 */
	public static ActionErrors updateTextEntity(DBAction action, TextEntityBean bean) {
		boolean own = (action == null);
		DBAction dba = null;
		try {
			dba = own ? new DBAction() : action;
			new TextEntityManager().updateTextEntity(dba, bean);
			if (own) {
				dba.commit();
			}
			bean.resetEBChangeStat();
			return null;
		} catch (Exception e) {
			log.error("Unable to update text entity " + bean.getTextId() + ": " + e, e);
			return errors("error.process.save");
		} finally {
			if (own && dba != null) {
				dba.disconnect();
			}
		}
	}

	/**
	 * Makes a copy of a text (entity, full text and parameters) under a new text id and leaves the
	 * bean holding the copy. A bean that only holds an id is loaded first.
	 */
	public ActionErrors cloneText(TextEntityBean bean, DBAction action) {
		boolean own = (action == null);
		DBAction dba = null;
		try {
			dba = own ? new DBAction() : action;
			Integer oldTextId = bean.getTextId();
			if (oldTextId != null && bean.getTextTypeCode() == null) {
				TextEntityBean loaded = loadText(dba, oldTextId);
				if (loaded != null) {
					copy(loaded, bean);
				}
			}
			bean.setTextId(SeqManager.getNextTextId(dba));
			new TextEntityManager().insertTextEntity(dba, bean);
			if (oldTextId != null) {
				new TextDataManager().copyTextDatas(dba, oldTextId, bean.getTextId());
				PreparedStatement ps = dba.prepareStatement("INSERT INTO TextEntityParameter (TextId, Type, Property, Value) SELECT CAST(? AS INTEGER), Type, Property, Value"
						+ " FROM TextEntityParameter WHERE TextId = ?");
				try {
					ps.setInt(1, bean.getTextId().intValue());
					ps.setInt(2, oldTextId.intValue());
					ps.executeUpdate();
				} finally {
					ps.close();
				}
			} else if (bean.getText() != null) {
				new TextDataManager().saveText(dba, bean.getTextId(), bean.getText());
			}
			if (own) {
				dba.commit();
			}
			bean.resetEBChangeStat();
			return null;
		} catch (Exception e) {
			log.error("Unable to copy text " + bean.getTextId() + ": " + e, e);
			return errors("error.process.save");
		} finally {
			if (own && dba != null) {
				dba.disconnect();
			}
		}
	}

	/**
	 * Removes a text for good: its entity row, full text and parameters.
	 */
	public ActionErrors hardDeleteText(DBAction action, Integer textId) {
		if (textId == null) {
			return null;
		}
		boolean own = (action == null);
		DBAction dba = null;
		try {
			dba = own ? new DBAction() : action;
			new TextDataManager().deleteTextDatas(dba, textId);
			PreparedStatement ps = dba.prepareStatement("DELETE FROM TextEntityParameter WHERE TextId = ?");
			try {
				ps.setInt(1, textId.intValue());
				ps.executeUpdate();
			} finally {
				ps.close();
			}
			new TextEntityManager().deleteTextEntityById(dba, textId);
			if (own) {
				dba.commit();
			}
			return null;
		} catch (Exception e) {
			log.error("Unable to delete text " + textId + ": " + e, e);
			return errors("error.process.save");
		} finally {
			if (own && dba != null) {
				dba.disconnect();
			}
		}
	}
}
