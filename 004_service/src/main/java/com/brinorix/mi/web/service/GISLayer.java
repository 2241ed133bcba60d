/*
 * Map layer record with public fields; the no-argument constructor leaves id and layerIndex at -1.
 */
package com.brinorix.mi.web.service;

public class GISLayer {
	public String displayName;
	public Integer id = new Integer(-1);
	public Integer layerIndex = new Integer(-1);
	public Boolean enabled;
	public GISLayer() { }
	public GISLayer(String displayName, Integer id, Integer layerIndex, Boolean enabled) {
		// The fields are overwritten after this(), so null arguments replace the -1 defaults.
		this();
		this.displayName = displayName;
		this.id = id;
		this.layerIndex = layerIndex;
		this.enabled = enabled;
	}
}
