package com.brinorix.mi.timeline.content.user;

import com.brinorix.data.PersonSearchBean;
import com.brinorix.ip.data.PersonFavouriteBean;

import java.io.Serializable;

/**
 * A person on a connections list of the timeline: the person and, for a connection or a request,
 * the USERCONNECTION favourite to them (whose status is PENDING while the request is open).
 */
public class ConnectedUser implements Serializable {

	private PersonFavouriteBean favourite = null;
	private PersonSearchBean person = null;

	public ConnectedUser(PersonFavouriteBean pfb, PersonSearchBean psb) {
		this.favourite = pfb;
		this.person = psb;
	}

	public PersonFavouriteBean getPfb() {
		return favourite;
	}

	public PersonSearchBean getPsb() {
		return person;
	}
}
