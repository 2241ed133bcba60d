/*
 * Holds the comments on a piece of content, the comments on its report instances with their
 * parameters, and a lazily read map of author names. The getNameMap method collects the distinct
 * author ids of both comment lists, reads their full names in one database action and caches the
 * result. Replacing either comment list clears that cache, so the next call reads the names again.
 */
package com.brinorix.mi.util;

import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.manager.PersonManager;
import com.brinorix.mi.data.TextEntityParameterBean;
import com.brinorix.util.DBAction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The comments on a piece of content: the comments themselves, those on report instances
 * (snapshots and bookmarks) with their parameters, and the names of the people who wrote them.
 */
public class CommentsObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(CommentsObject.class);

	private List<TextEntityBean> comments = new ArrayList<TextEntityBean>();
	private List<TextEntityBean> reportInstanceComments = new ArrayList<TextEntityBean>();
	private Map<Integer, Map<TextEntityParameterBean.Property, TextEntityParameterBean>> textEntityParameters =
		new HashMap<Integer, Map<TextEntityParameterBean.Property, TextEntityParameterBean>>();
	/**
	 * Null means the names have not been read yet.
	 */
	private Map<Integer, String> nameMap;

	public List<TextEntityBean> getComments()
	{
		return comments;
	}

	public void setComments(List<TextEntityBean> comments)
	{
		// A null list becomes empty, so getNameMap can copy and iterate it without a check.
		this.comments = comments == null ? new ArrayList<TextEntityBean>() : comments;
		nameMap = null;
	}

	public List<TextEntityBean> getReportInstanceComments()
	{
		return reportInstanceComments;
	}

	public void setReportInstanceComments(List<TextEntityBean> reportInstanceComments)
	{
		this.reportInstanceComments = reportInstanceComments == null ? new ArrayList<TextEntityBean>() : reportInstanceComments;
		nameMap = null;
	}

	/**
	 * @return the parameters of the report instance comments, by text id and property
	 */
	public Map<Integer, Map<TextEntityParameterBean.Property, TextEntityParameterBean>> getTextEntityParameters()
	{
		return textEntityParameters;
	}

	public void setTextEntityParameters(Map<Integer, Map<TextEntityParameterBean.Property, TextEntityParameterBean>> textEntityParameters)
	{
		this.textEntityParameters = textEntityParameters;
	}

	/**
	 * @return the full names of the people who wrote the comments, by person id (read once)
	 */
	public Map<Integer, String> getNameMap()
	{
		if (nameMap != null)
			return nameMap;
		Map<Integer, String> names = new HashMap<Integer, String>();
		List<PersonSearchBean> people = new ArrayList<PersonSearchBean>();
		// Copies the list so that adding the report instance comments leaves the comments list
		// unchanged.
		List<TextEntityBean> all = new ArrayList<TextEntityBean>(comments);
		all.addAll(reportInstanceComments);
		for (TextEntityBean comment : all)
		{
			Integer ipPerson = comment.getIpPerson();
			if (ipPerson != null && !names.containsKey(ipPerson))
			{
				// The null placeholder marks the id as queued, so an author of several comments is
				// searched only once; authors 5, 7, 5 give two search beans.
				names.put(ipPerson, null);
				PersonSearchBean person = new PersonSearchBean();
				person.setIpPerson(ipPerson);
				people.add(person);
			}
		}
		// No database action is opened when no comment has an author.
		if (!people.isEmpty())
		{
			DBAction action = null;
			try
			{
				action = new DBAction();
				new PersonManager().loadFullNames(action, people);
				action.commit();
			}
			catch (Exception e)
			{
				// A failed read is logged, not thrown; the map is still built and cached, and is
				// read again only after a setter clears it.
				logger.error("Names of commenters not read: " + e, e);
			}
			finally
			{
				// Disconnecting in finally frees the connection even when the read or the commit
				// fails.
				if (action != null)
				{
					try
					{
						action.disconnect();
					}
					catch (Exception e)
					{
						logger.error(e, e);
					}
				}
			}
			for (PersonSearchBean person : people)
				names.put(person.getIpPerson(), person.getFullName());
		}
		nameMap = names;
		return nameMap;
	}
}
