package com.brinorix.mi.timeline;

import com.brinorix.data.TextEntityBean;
import com.brinorix.manager.TextEntityManager;
import com.brinorix.mi.data.DiscussionGroupBean;
import com.brinorix.mi.manager.DiscussionGroupManager;
import com.brinorix.mi.models.activityStream.ActivityCommentModel;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * A comment thread shown in a discussion group (stream) other than its own: the stream pointer
 * text entity whose parent is the thread's root comment names the discussion group.
 */
public class StreamPointer implements Serializable {

	private static final Logger logger = Logger.getLogger(StreamPointer.class);

	private Integer streamId = null;
	private String streamName = null;

	public StreamPointer(Integer streamId, String streamName) {
		this.streamId = streamId;
		this.streamName = streamName;
	}

	/**
	 * Finds the stream pointer of a root comment.
	 * 
	 * @param action Database connection.
	 * @param teb Root comment of the thread.
	 * @return The stream pointer, or null if the comment is not pointed at from a discussion
	 *         group, or on a load failure (which is logged).
	 */
	public static StreamPointer newInstance(DBAction action, TextEntityBean teb) {
		try {
			TextEntityBean pointer = new TextEntityManager().selectTextEntity(action, teb.getIpOrg(), null, "DISCUSSIONGROUP",
					ActivityCommentModel.TextType.STREAMPOINTER.toString(), null, teb.getTextId());
			if (pointer == null || pointer.getSourceId() == null || Const.ZERO.equals(pointer.getSourceId())) {
				return null;
			}
			DiscussionGroupBean dgb = new DiscussionGroupManager().selectDiscussionGroup(action, pointer.getSourceId());
			if (dgb == null || "DELETED".equals(dgb.getStatusCode())) {
				return null;
			}
			return new StreamPointer(dgb.getGroupId(), dgb.getGroupName());
		} catch (Exception e) {
			logger.error("Failed to load the stream pointer of text " + teb.getTextId(), e);
			return null;
		}
	}

	public Integer getStreamId() {
		return streamId;
	}

	public String getStreamName() {
		return streamName;
	}
}
