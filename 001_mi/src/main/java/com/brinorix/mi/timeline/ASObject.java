package com.brinorix.mi.timeline;

import java.util.Map;

/**
 * An ActivityStreams object: a user, a piece of content or a comment thread.
 */
public class ASObject extends ASBase {

	/**
	 * Implemented by timeline items that can describe themselves as an ActivityStreams object.
	 */
	public interface Adaptable {
		ASBase asASObject(ASContext context);
	}

	protected ASObject(Map<String, Object> properties) {
		super(properties);
	}

	public static class Builder extends AbstractBuilder {

		public Builder setObjectType(String objectType) {
			set("objectType", objectType);
			return this;
		}

		public Builder setId(Object id) {
			set("id", id);
			return this;
		}

		public Builder setDisplayName(String displayName) {
			set("displayName", displayName);
			return this;
		}

		public Builder setUrl(String url) {
			set("url", url);
			return this;
		}

		public Builder addAttachment(ASBase attachment) {
			add("attachments", attachment);
			return this;
		}

		public ASObject build() {
			return new ASObject(properties);
		}
	}
}
