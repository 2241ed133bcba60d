package com.brinorix.mi.xml.v4;

import java.io.Serializable;

/**
 * A geo pack carried by a version 4 export file in its binary form. The import recognises the
 * entry by its type; the pack itself is loaded through the geo pack upload.
 */
public class BinaryGeoPackExportBean implements Serializable {
}
