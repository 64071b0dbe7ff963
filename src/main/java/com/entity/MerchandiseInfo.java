/*
 * Serializable holder of one merchandise row, filled by TurntoObject.getMerchandiseInfo. It has
 * setters only, so this class's own methods read nothing back.
 */
package com.entity;

import java.io.Serializable;

/**
 * Merchandise bean filled by TurntoObject.getMerchandiseInfo.
 */
public class MerchandiseInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private String merchandiseId;
	private String merchandiseName;
	private String merchandiseBrand;
	private String merchandiseModel;
	/**
	 * From MerchandisePrice, e.g. 12.50; an empty price makes getMerchandiseInfo throw
	 * NumberFormatException instead of leaving 0.
	 */
	private double merchandisePrice;
	private String merchandiseUnit;
	/**
	 * Kept as text, though the reply's MerchandiseCount is a number such as 3.
	 */
	private String merchandiseCount;
	private String merchandiseImagePath;
	/**
	 * Set through setRecomment, the spelling the setter shares with the reply's IsRecomment.
	 */
	private boolean isRecomment;
	private String remark;
	/**
	 * An int, unlike the String ids of merchandise and provider.
	 */
	private int merchandiseSortID;
	private String providerID;

	public void setMerchandiseId(String merchandiseId) {
		this.merchandiseId = merchandiseId;
	}

	public void setMerchandiseName(String merchandiseName) {
		this.merchandiseName = merchandiseName;
	}

	public void setMerchandiseBrand(String merchandiseBrand) {
		this.merchandiseBrand = merchandiseBrand;
	}

	public void setMerchandiseModel(String merchandiseModel) {
		this.merchandiseModel = merchandiseModel;
	}

	public void setMerchandisePrice(double merchandisePrice) {
		this.merchandisePrice = merchandisePrice;
	}

	public void setMerchandiseUnit(String merchandiseUnit) {
		this.merchandiseUnit = merchandiseUnit;
	}

	public void setMerchandiseCount(String merchandiseCount) {
		this.merchandiseCount = merchandiseCount;
	}

	public void setMerchandiseImagePath(String merchandiseImagePath) {
		this.merchandiseImagePath = merchandiseImagePath;
	}

	public void setRecomment(boolean isRecomment) {
		this.isRecomment = isRecomment;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setMerchandiseSortID(int merchandiseSortID) {
		this.merchandiseSortID = merchandiseSortID;
	}

	public void setProviderID(String providerID) {
		this.providerID = providerID;
	}
}
