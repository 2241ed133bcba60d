package com.brinorix.mi.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of a broadcast run: whether it succeeded, and the outcome for each recipient.
 */
public class BroadcastProcessResult implements Serializable
{
	private static final long			serialVersionUID	= 1L;

	private final boolean				success;
	private final List<BroadcastResult>	results;

	public BroadcastProcessResult(boolean success)
	{
		this(success, new ArrayList<BroadcastResult>());
	}

	public BroadcastProcessResult(boolean success, BroadcastResult result)
	{
		this(success, new ArrayList<BroadcastResult>());
		if (result != null)
			results.add(result);
	}

	public BroadcastProcessResult(boolean success, List<BroadcastResult> results)
	{
		this.success = success;
		this.results = results;
	}

	public boolean isSuccess()
	{
		return success;
	}

	public List<BroadcastResult> getResults()
	{
		return results;
	}

	/**
	 * The messages of the recipients that failed, one a line, or null when none failed.
	 */
	public String getDescription()
	{
		if (results == null)
			return null;
		StringBuffer sb = new StringBuffer();
		for (BroadcastResult r : results)
		{
			if (!r.isSuccess() && r.getDisplayMessage() != null)
			{
				if (sb.length() > 0)
					sb.append("\n");
				sb.append(r.getDisplayMessage());
			}
		}
		return sb.length() == 0 ? null : sb.toString();
	}
}
