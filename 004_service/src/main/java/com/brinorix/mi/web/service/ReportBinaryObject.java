/*
 * Serializable carrier for a document key, its content type and raw bytes. getData returns the
 * stored array itself, so writing into it changes this object. The static cvsId constant is not
 * part of the serialized state.
 */
package com.brinorix.mi.web.service;

import java.io.Serializable;

public class ReportBinaryObject implements Serializable {
  public static final String cvsId = "$Id: ReportBinaryObject.java,v 1.4 2008-07-18 00:57:40 devuser1 Exp $";

    /**
     * Holds the actual key of the document
     */
    private String Key = null;

    private String ContentType = null;

    private byte[] Data = null;

    public String getContentType() {
        return ContentType;
    }
    public void setContentType(String contentType) {
        ContentType = contentType;
    }
    public String getKey() {
        return Key;
    }
    public void setKey(String key) {
        Key = key;
    }
    public byte[] getData() {
        return Data;
    }
    public void setData(byte[] data) {
        Data = data;
    }
}
