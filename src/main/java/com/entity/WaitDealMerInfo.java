/*
 * Serializable holder of one pending order line, with provider, buying, shopping and merchandise
 * columns side by side. TurntoObject.getWaitDealMerInfo fills it, and it has setters only.
 */
package com.entity;

import java.io.Serializable;

/**
 * Pending order line bean filled by TurntoObject.getWaitDealMerInfo.
 */
public class WaitDealMerInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * The provider id is text, e.g. P1, while providerSortId, buyingId and shoppingId below are
	 * ints.
	 */
	private String providerId;
	private String providerName;
	private int providerSortId;
	private int buyingId;
	/**
	 * Set through setDeliver from IsDeliver.
	 */
	private boolean isDeliver;
	private String buyingRemark;
	private int shoppingId;
	/**
	 * From ShoppingQty, as an int.
	 */
	private int shoppingQty;
	/**
	 * ShoppingDate and QuestSendTime stay text and are not parsed into dates.
	 */
	private String shoppingDate;
	private String questSendTime;
	/**
	 * merchandiseId through merchandiseImagePath repeat MerchandiseInfo's columns for the line's
	 * item.
	 */
	private String merchandiseId;
	private String merchandiseName;
	/**
	 * From MerchandisePrice as a double, as in MerchandiseInfo.
	 */
	private double merchandisePrice;
	private String merchandiseUnit;
	private String merchandiseImagePath;

	public void setProviderId(String providerId) {
		this.providerId = providerId;
	}

	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}

	public void setProviderSortId(int providerSortId) {
		this.providerSortId = providerSortId;
	}

	public void setBuyingId(int buyingId) {
		this.buyingId = buyingId;
	}

	public void setDeliver(boolean isDeliver) {
		this.isDeliver = isDeliver;
	}

	public void setBuyingRemark(String buyingRemark) {
		this.buyingRemark = buyingRemark;
	}

	public void setShoppingId(int shoppingId) {
		this.shoppingId = shoppingId;
	}

	public void setShoppingQty(int shoppingQty) {
		this.shoppingQty = shoppingQty;
	}

	public void setShoppingDate(String shoppingDate) {
		this.shoppingDate = shoppingDate;
	}

	public void setQuestSendTime(String questSendTime) {
		this.questSendTime = questSendTime;
	}

	public void setMerchandiseId(String merchandiseId) {
		this.merchandiseId = merchandiseId;
	}

	public void setMerchandiseName(String merchandiseName) {
		this.merchandiseName = merchandiseName;
	}

	public void setMerchandisePrice(double merchandisePrice) {
		this.merchandisePrice = merchandisePrice;
	}

	public void setMerchandiseUnit(String merchandiseUnit) {
		this.merchandiseUnit = merchandiseUnit;
	}

	public void setMerchandiseImagePath(String merchandiseImagePath) {
		this.merchandiseImagePath = merchandiseImagePath;
	}
}
