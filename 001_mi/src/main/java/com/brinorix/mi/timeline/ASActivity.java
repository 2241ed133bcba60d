package com.brinorix.mi.timeline;

import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

/**
 * An ActivityStreams activity: an actor did something (the verb) to an object, optionally aimed
 * at a target, at the published time.
 */
public class ASActivity extends ASBase {

	protected ASActivity(Map<String, Object> properties) {
		super(properties);
	}

	public static class Builder extends AbstractBuilder {

		public Builder setVerb(String verb) {
			set("verb", verb);
			return this;
		}

		/**
		 * The time is written in RFC 3339 form in the given time zone.
		 */
		public Builder setPublished(Date published, TimeZone tz) {
			set("published", published == null ? null : TimelineUtil.formatDateRfc3339(tz, published));
			return this;
		}

		public Builder setActor(ASBase actor) {
			set("actor", actor);
			return this;
		}

		public Builder setObject(ASBase object) {
			set("object", object);
			return this;
		}

		public Builder setTarget(ASBase target) {
			set("target", target);
			return this;
		}

		public Builder setId(String id) {
			set("id", id);
			return this;
		}

		public ASActivity build() {
			return new ASActivity(properties);
		}
	}
}
