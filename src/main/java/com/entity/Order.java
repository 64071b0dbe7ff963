/*
 * Holds one order record from the operator backend and builds it from a ksoap2 SoapObject.
 * getFormSoapObject returns null for a null input; otherwise it copies named properties into the
 * fields, parsing the total amount, the state and the timestamp. A timestamp that fails to parse
 * is logged and leaves dateTime null while the rest of the order is still filled in. An amount or
 * state that does not parse throws NumberFormatException out of the method, so no order is
 * returned at all.
 */
package com.entity;

import android.util.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;

/**
 *
 * 类描述：运营商后台订单
 *
 */
public class Order implements Serializable
{
	private static final long serialVersionUID = 6254658245700215799L;
	private static final String TAG = "Order";
	/**
	 * 订单号
	 */
	private String shopListNO;
	/**
	 * 运营商id
	 */
	private String providerID;
	/**
	 * 运营商名称
	 */
	private String pName;
	/**
	 * 运营商电话
	 */
	private String pTel;
	/**
	 * 运营商地址
	 */
	private String pAddr;
	/**
	 * 购买人id
	 */
	private String clientID;
	/**
	 * 购买人姓名
	 */
	private String cName;
	/**
	 * 购买人电话
	 */
	private String cTel;
	/**
	 * 购买人地址
	 */
	private String cAddr;
	
	/**
	 * 原价总金额
	 */
	private double oldAllMoney;
	/**
	 * 折扣 例 9/10 就写 9 折扣前面是以十为基数
	 */
	private float allDiscount;
	/**
	 * 日期
	 */
	private Date dateTime;
	/**
	 * 状态 1 支付成功 2 未发货 3 已发货 4 收货 5 取消订单 6 评价
	 */
	private int state;
	/**
	 * 备注
	 */
	private String remark;
	/**
	 * 购买人图片地址
	 */
	private String pImgUrl;
	
	public String getpImgUrl() {
		return pImgUrl;
	}

	public void setpImgUrl(String pImgUrl) {
		this.pImgUrl = pImgUrl;
	}

	public String getShopListNO()
	{
		return shopListNO;
	}

	public void setShopListNO(String shopListNO)
	{
		this.shopListNO = shopListNO;
	}

	public String getProviderID()
	{
		return providerID;
	}

	public void setProviderID(String providerID)
	{
		this.providerID = providerID;
	}

	public String getpName()
	{
		return pName;
	}

	public void setpName(String pName)
	{
		this.pName = pName;
	}

	public String getpTel()
	{
		return pTel;
	}

	public void setpTel(String pTel)
	{
		this.pTel = pTel;
	}

	public String getpAddr()
	{
		return pAddr;
	}

	public void setpAddr(String pAddr)
	{
		this.pAddr = pAddr;
	}

	public String getClientID()
	{
		return clientID;
	}

	public void setClientID(String clientID)
	{
		this.clientID = clientID;
	}

	public String getcName()
	{
		return cName;
	}

	public void setcName(String cName)
	{
		this.cName = cName;
	}

	public String getcTel()
	{
		return cTel;
	}

	public void setcTel(String cTel)
	{
		this.cTel = cTel;
	}

	public String getcAddr()
	{
		return cAddr;
	}

	public void setcAddr(String cAddr)
	{
		this.cAddr = cAddr;
	}

	

	public double getOldAllMoney()
	{
		return oldAllMoney;
	}

	public void setOldAllMoney(double oldAllMoney)
	{
		this.oldAllMoney = oldAllMoney;
	}

	public float getAllDiscount()
	{
		return allDiscount;
	}

	/**
	 * Stored as given with no scaling; per the field comment a value of 9 means nine tenths.
	 */
	public void setAllDiscount(float allDiscount)
	{
		this.allDiscount = allDiscount;
	}

	public Date getDateTime()
	{
		return dateTime;
	}

	public void setDateTime(Date dateTime)
	{
		this.dateTime = dateTime;
	}

	public int getState()
	{
		return state;
	}

	public void setState(int state)
	{
		this.state = state;
	}

	public String getRemark()
	{
		return remark;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}
	
	/**
	 * Only the date parse sits inside a try block; every other property read and number parse runs
	 * unguarded, so a failure there aborts the whole conversion.
	 */
	public static Order getFormSoapObject(SoapObject soap) {
		Order order = null;
		if(soap != null) {
			order = new Order();
			order.setShopListNO(soap.getProperty("ShopListNO").toString());
			order.setProviderID(soap.getProperty("SL_ProviderID").toString());
			order.setpName(soap.getProperty("SL_PName").toString());
			order.setpTel(soap.getProperty("SL_PTel").toString());
			order.setpAddr(soap.getProperty("SL_PAddr").toString());
			order.setClientID(soap.getProperty("SL_ClientID").toString());
			order.setcName(soap.getProperty("SL_CName").toString());
			order.setcTel(soap.getProperty("SL_CTel").toString());
			order.setcAddr(soap.getProperty("SL_CAddr").toString());
			// The image address comes from the property named "Temp".
			order.setpImgUrl(soap.getProperty("Temp").toString());
			// Parsed as a double, so "1280.5" becomes 1280.5; an empty or non-numeric string
			// throws.
			order.setOldAllMoney(Double.parseDouble(soap.getProperty("SL_OldAllMoney").toString()));
			// 日期处理
			String dateTime = soap.getProperty("SL_DateTime").toString();
			try
			{
				// The pattern expects a literal T between date and time, whereas AlarmInfo
				// replaces the T with a space first. Created per call, so the instance is never
				// shared between threads, which SimpleDateFormat does not support.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				order.setDateTime(sdf.parse(dateTime));
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// The raw string is logged so the failing input can be seen; dateTime keeps its
				// null default.
				Log.e(TAG, "???????????" + dateTime);
			}
			// Integer.parseInt accepts "3" but throws on "3.0" or an empty string.
			order.setState(Integer.parseInt(soap.getProperty("SL_State").toString()));
			order.setRemark(soap.getProperty("SL_Remark").toString());
			
		}
		
		// Null only when soap was null; otherwise a fully populated order.
		return order;
	}
	
	
	
	
}
