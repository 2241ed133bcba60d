package com.brinorix.mi.timeline.process;

import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.manager.EventManager;
import com.brinorix.mi.process.MIUserProcess;
import com.brinorix.mi.web.form.TimelineForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Saves changes to the connections between users. A connection is a USERCONNECTION favourite of
 * content type PERSON from the user to the other person, PENDING until the other person approves
 * it when they require approval (USERCONNECTIONPRIVACY REQUIREAPPROVAL). Each change raises a
 * USERCONNECTION event from the acting user with the other person as reference, which the
 * timelines of both show.
 */
public class ConnectionsSaveProcess {

	private static final Logger log = Logger.getLogger(ConnectionsSaveProcess.class);

	/**
	 * Connects the current user to a person, or asks the person for a connection when they
	 * require approval. Nothing changes if a connection or request already exists.
	 * 
	 * @param sessionBean Current user data.
	 * @param ipPerson Person to connect to.
	 * @return Null on success, otherwise the errors.
	 */
	public static ActionErrors addConnection(SessionBean sessionBean, Integer ipPerson) {
		DBAction db = null;
		log.debug("Entering addConnection()");
		try {
			db = new DBAction();
			Integer ipUser = sessionBean.getPrsnBean().getIpPerson();
			PersonFavouriteManager pfm = new PersonFavouriteManager();

			List<PersonFavouriteBean> existing = pfm.selectPersonFavourites(db, "PERSON", ipPerson, "USERCONNECTION", null,
					ipUser, null);
			if (existing.size() == 0) {
				Map<String, String> config = new HashMap<String, String>();
				ActionErrors errors = MIUserProcess.loadUserPreferences(db, ipPerson, null, config);
				if (errors != null) {
					return errors;
				}
				boolean requireApproval = "REQUIREAPPROVAL".equals(config.get("USERCONNECTIONPRIVACY"));

				long timeNow = System.currentTimeMillis();
				PersonFavouriteBean pfb = new PersonFavouriteBean();
				pfb.setIpPerson(ipUser);
				pfb.setContentTypeCode("PERSON");
				pfb.setContentId(ipPerson);
				pfb.setFavouriteTypeCode("USERCONNECTION");
				pfb.setPortletStatusCode(requireApproval ? "PENDING" : null);
				pfb.setStartDate(new Date(timeNow));
				pfb.setStartTimestamp(new Timestamp(timeNow));
				pfb.setCreatorId(ipUser);
				pfm.insertPersonFavourite(db, pfb);

				createEvent(db, sessionBean, requireApproval ? "REQUESTCONNECTION" : "CREATECONNECTION", ipPerson);
			}

			db.commit();
		} catch (Exception e) {
			return saveError(e);
		} finally {
			disconnect(db);
		}
		log.debug("addConnection() completed successfully");
		return null;
	}

	/**
	 * Ends the current user's connection to a person (or withdraws the request).
	 * 
	 * @param form Timeline form; may be null.
	 * @param sessionBean Current user data.
	 * @param ipPerson Person connected to.
	 * @return Null on success, otherwise the errors.
	 */
	public static ActionErrors deleteConnection(TimelineForm form, SessionBean sessionBean, Integer ipPerson) {
		DBAction db = null;
		log.debug("Entering deleteConnection()");
		try {
			db = new DBAction();
			PersonFavouriteManager pfm = new PersonFavouriteManager();

			List<PersonFavouriteBean> existing = pfm.selectPersonFavourites(db, "PERSON", ipPerson, "USERCONNECTION", null,
					sessionBean.getPrsnBean().getIpPerson(), null);
			if (existing.size() > 0) {
				for (PersonFavouriteBean pfb : existing) {
					pfm.deletePersonFavourite(db, pfb);
				}
				createEvent(db, sessionBean, "DELETECONNECTION", ipPerson);
			}

			db.commit();
		} catch (Exception e) {
			return saveError(e);
		} finally {
			disconnect(db);
		}
		log.debug("deleteConnection() completed successfully");
		return null;
	}

	/**
	 * Approves the pending connection request of a person to the current user.
	 * 
	 * @param sessionBean Current user data.
	 * @param ipRequester Person who asked for the connection.
	 * @return Null on success, otherwise the errors.
	 */
	public static ActionErrors acceptConnectionRequest(SessionBean sessionBean, Integer ipRequester) {
		DBAction db = null;
		log.debug("Entering acceptConnectionRequest()");
		try {
			db = new DBAction();
			PersonFavouriteManager pfm = new PersonFavouriteManager();

			List<PersonFavouriteBean> requests = pfm.selectPersonFavourites(db, "PERSON", sessionBean.getPrsnBean().getIpPerson(),
					"USERCONNECTION", null, ipRequester, null);
			if (requests.size() > 0 && "PENDING".equals(requests.get(0).getPortletStatusCode())) {
				PersonFavouriteBean pfb = requests.get(0);
				pfb.setPortletStatusCode(null);
				pfb.setStartDate(new Date(System.currentTimeMillis()));
				pfb.setStartTimestamp(new Timestamp(System.currentTimeMillis()));
				pfm.updatePersonFavourite(db, pfb);

				createEvent(db, sessionBean, "CONNECTIONACCEPTED", ipRequester);
			}

			db.commit();
		} catch (Exception e) {
			return saveError(e);
		} finally {
			disconnect(db);
		}
		log.debug("acceptConnectionRequest() completed successfully");
		return null;
	}

	/**
	 * Rejects the pending connection request of a person to the current user: the request is
	 * removed.
	 * 
	 * @param sessionBean Current user data.
	 * @param ipRequester Person who asked for the connection.
	 * @return Null on success, otherwise the errors.
	 */
	public static ActionErrors rejectConnectionRequest(SessionBean sessionBean, Integer ipRequester) {
		DBAction db = null;
		log.debug("Entering rejectConnectionRequest()");
		try {
			db = new DBAction();
			PersonFavouriteManager pfm = new PersonFavouriteManager();

			List<PersonFavouriteBean> requests = pfm.selectPersonFavourites(db, "PERSON", sessionBean.getPrsnBean().getIpPerson(),
					"USERCONNECTION", null, ipRequester, null);
			if (requests.size() > 0 && "PENDING".equals(requests.get(0).getPortletStatusCode())) {
				pfm.deletePersonFavourite(db, requests.get(0));

				createEvent(db, sessionBean, "CONNECTIONREJECTED", ipRequester);
			}

			db.commit();
		} catch (Exception e) {
			return saveError(e);
		} finally {
			disconnect(db);
		}
		log.debug("rejectConnectionRequest() completed successfully");
		return null;
	}

	// The event has the current user as source and the other person as content and reference.
	private static void createEvent(DBAction db, SessionBean sessionBean, String eventCode, Integer ipPerson) throws Exception {
		EventManager.createEvent(db, "USERCONNECTION", eventCode, (Collection<String>) null, sessionBean.getPrsnBean().getIpPerson(),
				ipPerson, sessionBean.getPersonSearchIpOrg(), sessionBean.getRemoteHost(), ipPerson);
	}

	private static ActionErrors saveError(Exception e) {
		if (e instanceof ActionErrorsException) {
			return ((ActionErrorsException) e).getErrors();
		}
		log.error("Error: " + e, e);
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
		return errors;
	}

	private static void disconnect(DBAction db) {
		try {
			if (db != null) {
				db.disconnect();
			}
		} catch (Exception e) {
			log.error(e, e);
		}
	}
}
