/*
 * Serializable holder of one provider category, filled by TurntoObject.getProviderSortInfo; it has
 * setters only. Its booleans come from reply fields such as IsEnable and UseInPc. A row whose
 * UseInMo is an empty element still gives an instance.
 */
package com.entity;

import java.io.Serializable;

/**
 * Provider category bean filled by TurntoObject.getProviderSortInfo.
 */
public class ProviderSortInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * The id that ProviderInfo and WaitDealMerInfo carry as providerSortID or providerSortId.
	 */
	private int providerSortID;
	private String providerSortName;
	private String enterPointURL;
	private String imgUrl;
	private String remark;
	private String backgroundURL;
	/**
	 * Set through setEnable; the three isUseIn flags below follow the same setter naming without
	 * the is.
	 */
	private boolean isEnable;
	/**
	 * From CommunityID, kept as an int.
	 */
	private int communityID;
	private boolean isUseInU9;
	private boolean isUseInPc;
	private boolean isUseInMo;
	private String typeID;
	private String tag;
	private String imgUrlMobile;

	public void setProviderSortID(int providerSortID) {
		this.providerSortID = providerSortID;
	}

	public void setProviderSortName(String providerSortName) {
		this.providerSortName = providerSortName;
	}

	public void setEnterPointURL(String enterPointURL) {
		this.enterPointURL = enterPointURL;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setBackgroundURL(String backgroundURL) {
		this.backgroundURL = backgroundURL;
	}

	public void setEnable(boolean isEnable) {
		this.isEnable = isEnable;
	}

	public void setCommunityID(int communityID) {
		this.communityID = communityID;
	}

	public void setUseInU9(boolean isUseInU9) {
		this.isUseInU9 = isUseInU9;
	}

	public void setUseInPc(boolean isUseInPc) {
		this.isUseInPc = isUseInPc;
	}

	public void setUseInMo(boolean isUseInMo) {
		this.isUseInMo = isUseInMo;
	}

	public void setTypeID(String typeID) {
		this.typeID = typeID;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setImgUrlMobile(String imgUrlMobile) {
		this.imgUrlMobile = imgUrlMobile;
	}
}
