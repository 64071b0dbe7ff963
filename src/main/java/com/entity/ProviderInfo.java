/*
 * Serializable holder of one provider row, filled by TurntoObject.getProviderInfo; it has setters
 * only. A P_Star that is not a number is only logged, so such a row still yields an instance.
 */
package com.entity;

import java.io.Serializable;

/**
 * Provider (merchant) bean filled by TurntoObject.getProviderInfo.
 */
public class ProviderInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * An id kept as text, e.g. P1, as it is in MerchandiseInfo and WaitDealMerInfo.
	 */
	private String providerID;
	private String providerName;
	private String providerAddress;
	private String providerPhone;
	private String providerQQ;
	private String providerLinkman;
	/**
	 * Spelled as the reply's ProvdierCorporation key, and so is its setter.
	 */
	private String provdierCorporation;
	private String providerConfigNumber;
	private String remark;
	/**
	 * From ProviderSortID, the same id ProviderSortInfo holds.
	 */
	private int providerSortID;
	/**
	 * From CommunityID, an int here as in ProviderSortInfo.
	 */
	private int communityID;
	private String providerFaciaImg;
	private String providerLogoImg;
	private String loginName;
	private String loginPwd;
	/**
	 * Set through setVisible from IsVisible, e.g. true.
	 */
	private boolean isVisible;
	private String providerMobil;
	/**
	 * Its setter keeps the lowercase p, setpLevel, as setpPrompt does for pPrompt.
	 */
	private int pLevel;
	private String pPrompt;

	public void setProviderID(String providerID) {
		this.providerID = providerID;
	}

	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}

	public void setProviderAddress(String providerAddress) {
		this.providerAddress = providerAddress;
	}

	public void setProviderPhone(String providerPhone) {
		this.providerPhone = providerPhone;
	}

	public void setProviderQQ(String providerQQ) {
		this.providerQQ = providerQQ;
	}

	public void setProviderLinkman(String providerLinkman) {
		this.providerLinkman = providerLinkman;
	}

	public void setProvdierCorporation(String provdierCorporation) {
		this.provdierCorporation = provdierCorporation;
	}

	public void setProviderConfigNumber(String providerConfigNumber) {
		this.providerConfigNumber = providerConfigNumber;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setProviderSortID(int providerSortID) {
		this.providerSortID = providerSortID;
	}

	public void setCommunityID(int communityID) {
		this.communityID = communityID;
	}

	public void setProviderFaciaImg(String providerFaciaImg) {
		this.providerFaciaImg = providerFaciaImg;
	}

	public void setProviderLogoImg(String providerLogoImg) {
		this.providerLogoImg = providerLogoImg;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public void setLoginPwd(String loginPwd) {
		this.loginPwd = loginPwd;
	}

	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

	public void setProviderMobil(String providerMobil) {
		this.providerMobil = providerMobil;
	}

	public void setpLevel(int pLevel) {
		this.pLevel = pLevel;
	}

	public void setpPrompt(String pPrompt) {
		this.pPrompt = pPrompt;
	}
}
