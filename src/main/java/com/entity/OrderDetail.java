/*
 * Holds one line of an order and builds it from a ksoap2 SoapObject, property by property.
 * getFormSoapObject returns null only for a null input; for any other input each numeric property
 * must parse, or the method throws instead of returning a partial object. Discounted unit price
 * and line amount are copied from the server rather than computed here, so the formulas in the
 * field comments are never checked against the other fields.
 */
package com.entity;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

/**
 *
 * 类描述：运营商后台订单详情
 *
 */
public class OrderDetail implements Serializable
{

	private static final long serialVersionUID = 3876633851199405642L;
	/**
	 * 订单号
	 */
	private String shoplistno;
	/**
	 * 单元
	 */
	private int item;
	/**
	 * 商品id
	 */
	private String goodsid;
	/**
	 * 商品名称
	 */
	private String gname;
	/**
	 * 款式（弃用）
	 */
	private String gstyle;
	/**
	 * 原数量
	 */
	private int goldnumber;
	/**
	 * 调整数量
	 */
	private float gdnumber;
	/**
	 * 原单价
	 */
	private float goldprice;
	/**
	 * 折扣 例 9/10 就写 9 不足 10 比如 8.5/10就写0.85  折扣前面是以十为基数
	 */
	private float gdiscount;
	/**
	 * 计价单位
	 */
	private String guint;
	/**
	 * 折后单价 = 原单价 * 折扣/基数
	 */
	private float gdprice;
	/**
	 * 折后金额 = 折后单价* 数量
	 */
	private float gdmoney;
	/**
	 * 备注
	 */
	private String remark;

	public String getShoplistno()
	{
		return shoplistno;
	}

	public void setShoplistno(String shoplistno)
	{
		this.shoplistno = shoplistno;
	}

	public int getItem()
	{
		return item;
	}

	public void setItem(int item)
	{
		this.item = item;
	}

	public String getGoodsid()
	{
		return goodsid;
	}

	public void setGoodsid(String goodsid)
	{
		this.goodsid = goodsid;
	}

	public String getGname()
	{
		return gname;
	}

	public void setGname(String gname)
	{
		this.gname = gname;
	}

	public String getGstyle()
	{
		return gstyle;
	}

	public void setGstyle(String gstyle)
	{
		this.gstyle = gstyle;
	}

	public int getGoldnumber()
	{
		return goldnumber;
	}

	public void setGoldnumber(int goldnumber)
	{
		this.goldnumber = goldnumber;
	}

	public float getGdnumber()
	{
		return gdnumber;
	}

	public void setGdnumber(float gdnumber)
	{
		this.gdnumber = gdnumber;
	}

	public float getGoldprice()
	{
		return goldprice;
	}

	public void setGoldprice(float goldprice)
	{
		this.goldprice = goldprice;
	}

	public float getGdiscount()
	{
		return gdiscount;
	}

	public void setGdiscount(float gdiscount)
	{
		this.gdiscount = gdiscount;
	}

	public float getGdprice()
	{
		return gdprice;
	}

	public void setGdprice(float gdprice)
	{
		this.gdprice = gdprice;
	}

	public String getGuint()
	{
		return guint;
	}

	public void setGuint(String guint)
	{
		this.guint = guint;
	}

	public float getGdmoney()
	{
		return gdmoney;
	}

	public void setGdmoney(float gdmoney)
	{
		this.gdmoney = gdmoney;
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
	 * 从soapobject中获取 OrderDetail 对象 没有则返回 null
	 * @param soap
	 * @return
	 */
	public static OrderDetail getFormSoapObject(SoapObject soap) {
		OrderDetail od = null;
		if(soap != null) {
			od = new OrderDetail();
			od.setShoplistno(soap.getProperty("SD_ShopListNO").toString());
			// Parsed as a whole number; "2.0" or an empty string throws NumberFormatException.
			od.setItem(Integer.parseInt(soap.getProperty("SD_Item").toString()));
			od.setGoodsid(soap.getProperty("SD_goodsID").toString());
			od.setGname(soap.getProperty("SD_gName").toString());
			od.setGstyle(soap.getProperty("SD_gStyle").toString());
			// Parsed as a float and then cast, which truncates toward zero: "3.0" gives 3 and
			// "2.9" gives 2, values Integer.parseInt would reject.
			od.setGoldnumber((int)Float.parseFloat(soap.getProperty("SD_goldNumber").toString()));
			// Kept as a float, so a fractional adjusted quantity such as 1.5 survives.
			od.setGdnumber(Float.parseFloat(soap.getProperty("SD_gDNumber").toString()));
			od.setGoldprice(Float.parseFloat(soap.getProperty("SD_gOldPrice").toString()));
			// Stored exactly as sent; nothing converts between the two discount forms the field
			// comment describes, so 9 and 0.9 both pass through unchanged.
			od.setGdiscount(Float.parseFloat(soap.getProperty("SD_gDiscount").toString()));
			od.setGuint(soap.getProperty("SD_gUint").toString());
			// Taken from the server as is; for an original price of 20 and discount 9, the field
			// formula gives 20*9/10 = 18, but nothing here checks that the sent value matches.
			od.setGdprice(Float.parseFloat(soap.getProperty("SD_gDPrice").toString()));
			od.setGdmoney(Float.parseFloat(soap.getProperty("SD_gDMoney").toString()));
			od.setRemark(soap.getProperty("SD_Remark").toString());
		}
		// Null only when soap was null.
		return od;
	}
}
