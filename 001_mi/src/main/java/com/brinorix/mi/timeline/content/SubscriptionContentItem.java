package com.brinorix.mi.timeline.content;

import java.io.Serializable;

/**
 * A subscription of the timeline subject, listed on the subscriptions tab: to the comments on a
 * report or storyboard, or to a report broadcast.
 */
public interface SubscriptionContentItem extends Serializable {
}
