package com.brinorix.mi.models;

import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.process.MIImageProcess;
import com.brinorix.mi.process.MIUserProcess;
import com.brinorix.mi.util.AvatarCache;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Base64;
import com.brinorix.util.Const;
import com.brinorix.util.VirtualFormFile;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * The avatar (profile picture) of one person, read and replaced through the web service.
 */
public class AvatarImageModel {

	private final Integer ipPerson;

	/**
	 * @param ipPerson the person
	 */
	public AvatarImageModel(Integer ipPerson) {
		this.ipPerson = ipPerson;
	}

	/**
	 * @return the image of the person's avatar
	 * @throws ActionErrorsException when the person has no avatar or it cannot be loaded
	 */
	public byte[] getImageBytes() throws ActionErrorsException {
		Integer imageId = AvatarCache.getInstance().getAvatarImageId(ipPerson);
		if (imageId == null || Const.ZERO.equals(imageId)) {
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
		}
		ReportImageItemBean image = MIImageProcess.loadImage(null, imageId, true);
		if (image == null || image.getBinaryData() == null) {
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
		}
		return image.getBinaryData();
	}

	/**
	 * Replaces the person's avatar.
	 * @param data the new image, base64 encoded
	 * @throws ActionErrorsException when the image cannot be saved
	 */
	public void setImageBase64(byte[] data) throws Exception {
		byte[] image = Base64.decode(new String(data, "UTF-8"));
		ActionErrors errors = MIUserProcess.uploadProfilePic(null, ipPerson, new VirtualFormFile(image, "image/png", "avatar.png"));
		if (errors != null) {
			throw new ActionErrorsException(errors);
		}
		AvatarCache.getInstance().removeCachedImageForUser(ipPerson);
	}

	public Integer getIpPerson() {
		return ipPerson;
	}
}
