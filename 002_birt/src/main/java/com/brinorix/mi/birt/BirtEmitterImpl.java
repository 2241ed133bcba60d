/*
 * Wraps one BIRT EmitterInfo from the engine's list and exposes its format name and MIME type;
 * getEmitterInfo matches the format name ignoring case.
 */
package com.brinorix.mi.birt;

import com.brinorix.mi.interfaces.birt.BirtEmitter;

import org.eclipse.birt.report.engine.api.EmitterInfo;

public class BirtEmitterImpl implements BirtEmitter {
	
	private EmitterInfo info = null;
	
	public BirtEmitterImpl(EmitterInfo info) {
		this.info = info;
	}
	
	public EmitterInfo getInfo() { return info; }

	public String getFormatType() {
		return info.getFormat();
	}

	public String getMimeType() {
		return info.getMimeType();
	}

}
