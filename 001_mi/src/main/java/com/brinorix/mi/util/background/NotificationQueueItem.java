package com.brinorix.mi.util.background;

import com.brinorix.mi.process.DiscussionProcess;
import com.brinorix.util.Const;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.struts.action.ActionErrors;

import org.apache.log4j.Logger;

/**
 * Sends a notification email to a set of people in the background. The placeholders name the kind
 * of notification (TYPE), who it is from (FROMNAME) and the links to put in it; the text is the
 * excerpt quoted in the email.
 */
public class NotificationQueueItem extends QueueItem
{
	private static final Logger			log				= Logger.getLogger(NotificationQueueItem.class);

	private final Set<Integer>			recipients;
	private final String				description;
	private final Map<String, String>	placeholders;
	private final Integer				ipOrg;
	private final Integer				ipOrgUrl;
	private final String				fromName;
	private final String				text;

	public NotificationQueueItem(Set<Integer> recipients, String description, Map<String, String> placeholders, String text)
	{
		this(recipients, description, placeholders, null, null, null, text);
	}

	public NotificationQueueItem(Set<Integer> recipients, String description, Map<String, String> placeholders,
			Integer ipOrg, Integer ipOrgUrl, String fromName, String text)
	{
		this.recipients = recipients == null ? new HashSet<Integer>() : new HashSet<Integer>(recipients);
		this.description = description;
		this.placeholders = placeholders == null ? new HashMap<String, String>() : new HashMap<String, String>(placeholders);
		this.ipOrg = ipOrg == null ? Const.UNO : ipOrg;
		this.ipOrgUrl = ipOrgUrl == null ? this.ipOrg : ipOrgUrl;
		this.fromName = fromName != null ? fromName : this.placeholders.get("FROMNAME");
		this.text = text;
	}

	@Override
	public String getDescription()
	{
		return description;
	}


	/**
	 * Sends the email to each recipient; a failure for one recipient does not stop the others.
	 *
	 * @return the number of recipients the email was sent to
	 */
	@Override
	protected Object execute() throws Exception
	{
		int sent = 0;
		String type = placeholders.get("TYPE");
		for (Integer ipPerson : recipients)
		{
			ActionErrors errors = DiscussionProcess.sendUpdateEmail(null, ipPerson, ipOrg, type, fromName, ipOrgUrl,
					new HashMap<String, String>(placeholders), text);
			if (errors == null)
				sent++;
			else
				log.warn("Notification " + type + " could not be sent to person " + ipPerson);
		}
		return Integer.valueOf(sent);
	}
}
