/*
 * Describes an image by its url, width and height: the builder collects these as properties and
 * build hands them to a new link, which copies them for JSON output.
 */
package com.brinorix.mi.timeline;

import java.util.Map;

/**
 * An ActivityStreams media link: the url of an image with its size.
 */
public class ASMediaLink extends ASBase {

	protected ASMediaLink(Map<String, Object> properties) {
		super(properties);
	}

	public static class Builder extends AbstractBuilder {

		/**
		 * The width is boxed before it is stored, so it is never dropped as a null value.
		 */
		public Builder setWidth(int width) {
			set("width", Integer.valueOf(width));
			return this;
		}

		public Builder setHeight(int height) {
			set("height", Integer.valueOf(height));
			return this;
		}

		public Builder setUrl(String url) {
			set("url", url);
			return this;
		}

		public ASMediaLink build() {
			return new ASMediaLink(properties);
		}
	}
}
