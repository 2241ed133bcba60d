package com.brinorix.mi.models;

import java.util.List;

/**
 * The items of the user's inbox.
 */
public interface InboxViewModel {

	public List<InboxItemViewModel> getInboxItems();
}
