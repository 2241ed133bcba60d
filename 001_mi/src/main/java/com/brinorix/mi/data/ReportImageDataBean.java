package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Persistent bean for one ReportImageData row: one encoded chunk of a stored image.
 * It tracks its own persistence state in ReportImageDataChangeStat.
 */
public class ReportImageDataBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(ReportImageDataBean.class);

	public ReportImageDataBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public ReportImageDataBean(
		Integer ImageId,
		Integer ChunkId,
		String ImageData) {

		this.ImageId = ImageId;
		this.ChunkId = ChunkId;
		this.ImageData = ImageData;
	} // End ReportImageDataBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte ReportImageDataChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return ReportImageDataChangeStat; }
	public void setEBChangeStat(byte changeVal) { ReportImageDataChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { ReportImageDataChangeStat = EBC_UNCHANGED; }

	private Integer ImageId = null;

	public Integer getImageId() { return ImageId; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setImageId(Integer value) {
		if (ReportImageDataChangeStat != EBC_UNCHANGED) {
			ImageId = value;
		} else if ((ImageId != null || value != null) &&
			(ImageId == null || value == null || !value.equals(ImageId))) {
			ImageId = value;
			ReportImageDataChangeStat = EBC_UPDATE;
		}
	}

	private Integer ChunkId = null;

	public Integer getChunkId() { return ChunkId; }
	public void setChunkId(Integer value) {
		if (ReportImageDataChangeStat != EBC_UNCHANGED) {
			ChunkId = value;
		} else if ((ChunkId != null || value != null) &&
			(ChunkId == null || value == null || !value.equals(ChunkId))) {
			ChunkId = value;
			ReportImageDataChangeStat = EBC_UPDATE;
		}
	}

	private String ImageData = null;

	public String getImageData() { return ImageData; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setImageData(String value) {
		if (ReportImageDataChangeStat != EBC_UNCHANGED) {
			ImageData = value;
		} else if ((ImageData != null || value != null) &&
			(ImageData != null || value == null || !value.trim().equals("")) &&
			(ImageData == null || value == null || !value.equals(ImageData))) {
			ImageData = value;
			ReportImageDataChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("ReportImageData Bean Contents:\n");

		switch (ReportImageDataChangeStat) {
			case EBC_UNCHANGED:
				sbuf.append("Change Stat: UNCHANGED");
				break;
			case EBC_UPDATE:
				sbuf.append("Change Stat: UPDATE");
				break;
			case EBC_INSERT:
				sbuf.append("Change Stat: INSERT");
				break;
			case EBC_DELETE:
				sbuf.append("Change Stat: DELETE");
				break;
		} // End Case statement to translate logical state

		sbuf.append("\nImageId: ");
		sbuf.append(ImageId);
		sbuf.append("\nChunkId: ");
		sbuf.append(ChunkId);
		sbuf.append("\nImageData: ");
		sbuf.append(ImageData);

		return sbuf.toString();
	} // End toString()

}
