package com.brinorix.mi.util;

import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.util.DBAction;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The ids of the people's profile images (avatars), read on first use from their PROFILE image
 * favourite.
 */
public class AvatarCache
{
	private static final Logger logger = Logger.getLogger(AvatarCache.class);

	private static final Integer NONE = Integer.valueOf(0);

	private static AvatarCache instance = null;

	private final Map<Integer, Integer> imageIds = new HashMap<Integer, Integer>();

	private long removals = 0;

	private AvatarCache()
	{
	}

	public static synchronized AvatarCache getInstance()
	{
		if (instance == null)
			instance = new AvatarCache();
		return instance;
	}

	/**
	 * @return the id of the person's profile image, or 0 when the person has none
	 */
	public Integer getAvatarImageId(Integer ipPerson)
	{
		if (ipPerson == null)
			return NONE;
		long version;
		synchronized (imageIds)
		{
			Integer cached = imageIds.get(ipPerson);
			if (cached != null)
				return cached;
			version = removals;
		}
		Integer imageId = NONE;
		DBAction action = null;
		try
		{
			action = new DBAction();
			PersonFavouriteBean favourite = new PersonFavouriteManager().selectPersonFavourite(action, ipPerson, "IMAGE", "PROFILE");
			if (favourite != null && favourite.getContentId() != null)
				imageId = favourite.getContentId();
			action.commit();
		}
		catch (Exception e)
		{
			logger.error("Profile image of person " + ipPerson + " not read: " + e, e);
			return NONE;
		}
		finally
		{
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
		synchronized (imageIds)
		{
			if (version == removals)
				imageIds.put(ipPerson, imageId);
		}
		return imageId;
	}

	/**
	 * Forgets the person's profile image, so it is read again on next use.
	 */
	public void removeCachedImageForUser(Integer ipPerson)
	{
		synchronized (imageIds)
		{
			imageIds.remove(ipPerson);
			removals++;
		}
	}
}
