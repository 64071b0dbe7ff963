/*
 * Feeds TurntoObject and the entity converters hand-built SoapObject rows shaped as ksoap2 parses
 * a portal reply, and checks the beans they return. reply builds a row from name/value pairs,
 * turning an empty value into the anyType element ksoap2 makes for an empty tag; house, ipConfig
 * and net build the three rows getHouseInfo takes. The tests pin which reply field fills which
 * bean field, which failures come back as 0 or null, and which NumberFormatExceptions escape.
 */
package com.belsatra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.entity.AlarmInfo;
import com.entity.ConditionInfo;
import com.entity.DevInfo;
import com.entity.EquipmentInfo;
import com.entity.HouseInfo;
import com.entity.Order;
import com.entity.OrderDetail;
import com.entity.ProviderInfo;
import com.entity.RoomInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.robolectric.RobolectricTestRunner;

/** Portal replies, as the SOAP client parses them, into the app's beans. */
@RunWith(RobolectricTestRunner.class)
public class TurntoObjectTest {

	/** A parsed element holding name/value pairs; an empty value is an empty element. */
	private static SoapObject reply(String... kv) {
		SoapObject o = new SoapObject("", "Row");
		// kv alternates name and value, so it must have an even length; a name may repeat, as the
		// alarm's string list needs.
		for (int i = 0; i < kv.length; i += 2) {
			o.addProperty(kv[i], kv[i + 1].isEmpty() ? new SoapObject("", "anyType") : new SoapPrimitive(kv[i], kv[i + 1]));
		}
		return o;
	}

	private static SoapObject house() {
		return reply("HouseID", "H1", "HouseAutoID", "1", "HouseName", "张家", "HousePhone", "", "HouseAddress", "", "Remark", "",
				"CommunityID", "2", "CommunityRegionID", "3", "HouseLoginName", "zhang", "HousePwd", "pw", "ParentAutoID", "0",
				"HouseRecordTime", "", "ChildID", "", "DDNS_Password", "ddns", "IPConfig_DDNS1", "", "IPConfig_DDNS2", "",
				"IsDelete", "false", "CurrentUrl", "");
	}

	/**
	 * port is the one variable field: 81 for a good row, empty to make getHouseInfo throw.
	 */
	private static SoapObject ipConfig(String port) {
		return reply("AutoID", "1", "Caption", "c", "IP", "127.0.0.1", "Port", port, "CommunityID", "9");
	}

	/**
	 * HousePort here, 7800, is the port getHouseInfo reports.
	 */
	private static SoapObject net() {
		return reply("HouseNetAutoID", "5", "HouseAutoID", "6", "HouseIP", "127.0.0.1", "HousePort", "7800", "FirmwareVersion", "",
				"HardwareVersion", "", "SoftwareVersion", "", "TelBusiness", "", "RunBusiness", "", "NetBusiness", "", "UpdateDate", "",
				"ObligateA", "", "ObligateB", "", "ObligateC", "", "ObligateD", "");
	}

	@Test
	public void screenConvertersFillHouseEquipmentAndScene() {
		// getHouseInfo combines the three rows: the house, its IP config and its network details.
		HouseInfo h = TurntoObject.getHouseInfo(house(), ipConfig("81"), net());
		assertEquals("H1", h.getHouseID());
		assertEquals("ddns", h.getdDNS_Password());
		// 7800 comes from net's HousePort, not from ipConfig's Port of 81.
		assertEquals(7800, h.getHousePort());
		// Remark is an empty element read as its toString, anyType{}, without passing through
		// filterValue.
		assertEquals("anyType{}", h.getRemark());
		// Without an IP config row, getHouseInfo returns null instead of throwing.
		assertNull(TurntoObject.getHouseInfo(house(), null, net()));

		EquipmentInfo e = TurntoObject.getEquipmentInfo(reply("Type", "Video", "EquipmentID", "3", "HouseID", "H1", "Terminal", "门口",
				"EquipmentName", "admin", "EquipmentPWD", "pw", "EquipmentPort", "81", "EquipmentPort1", "82", "IP", "127.0.0.1", "PluginTag", "TC_F"));
		assertEquals("TC_F", e.getType()); // PluginTag wins over Type
		assertEquals(3, e.getId());
		// The name comes from Terminal, while EquipmentName holds admin.
		assertEquals("门口", e.getVideoName());
		// The video port is EquipmentPort1's 82.
		assertEquals(82, e.getVideoPort());

		ConditionInfo c = TurntoObject.getconditionInfo(reply("SceneID", "7", "SceneName", "回家"));
		assertEquals(7, c.getSceneId());
		assertEquals("回家", c.getSceneName());
	}

	@Test
	public void equipmentNumbersThatAreNotNumbersAreSkipped() {
		EquipmentInfo e = TurntoObject.getEquipmentInfo(reply("Type", "", "EquipmentID", "x", "HouseID", "H1", "Terminal", "t",
				"EquipmentName", "u", "EquipmentPWD", "p", "EquipmentPort", "", "EquipmentPort1", "82", "IP", "127.0.0.1", "PluginTag", "UDP"));
		// EquipmentID x fails to parse, yet the call returns and the id stays 0.
		assertEquals(0, e.getId());
		assertEquals(0, e.getVideoPort()); // not read once EquipmentPort failed
		// IP is still filled although two numbers failed.
		assertEquals("127.0.0.1", e.getIp());
	}

	@Test
	public void filterValueTurnsAnEmptyElementIntoEmptyText() {
		// The empty anyType element reads as an empty string, while a primitive gives its text.
		assertEquals("", TurntoObject.filterValue(new SoapObject("", "anyType")));
		assertEquals("abc", TurntoObject.filterValue(new SoapPrimitive("x", "abc")));
	}

	@Test
	public void nonNumericPortThrows() {
		// Unlike getEquipmentInfo, getHouseInfo lets the NumberFormatException from the empty Port
		// escape.
		assertThrows(NumberFormatException.class, () -> TurntoObject.getHouseInfo(house(), ipConfig(""), net()));
	}

	@Test
	public void deviceRoomAndShopRepliesTurnIntoBeans() {
		// DevID and Status parse to the ints 4 and 30.
		DevInfo d = TurntoObject.getDevInfo(reply("DevID", "4", "DevName", "灯", "DevType", "7", "DevUnit", "2", "RoomID", "1", "Status", "30"));
		assertEquals(4, d.getDevId());
		assertEquals(30, d.getStatus());
		RoomInfo r = TurntoObject.getRoomInfo(reply("RoomID", "1", "RoomName", "客厅"));
		assertEquals("客厅", r.getRoomName());

		// IsEnable and UseInU9 are the text true and UseInMo is an empty element; the converter
		// still returns a bean.
		assertNotNull(TurntoObject.getProviderSortInfo(reply("ProviderSortID", "1", "ProviderSortName", "n", "EnterPointURL", "", "ImgUrl", "",
				"Remark", "", "BackgroundURL", "", "IsEnable", "true", "CommunityID", "2", "UseInU9", "true", "UseInPc", "false",
				"UseInMo", "", "TypeID", "t", "Tag", "", "ImgUrlMobile", "")));
		String[] provider = { "ProviderID", "P1", "ProviderName", "n", "ProviderAddress", "", "ProviderPhone", "", "ProviderQQ", "",
				"ProviderLinkman", "", "ProvdierCorporation", "", "ProviderConfigNumber", "", "Remark", "", "ProviderSortID", "1",
				"CommunityID", "2", "ProviderFaciaImg", "", "ProviderLogoImg", "", "LoginName", "", "LoginPwd", "", "IsVisible", "true",
				"ProviderMobil", "", "P_Star", "x", "P_Prompt", "" };
		ProviderInfo p = TurntoObject.getProviderInfo(reply(provider)); // a star that is not a number is only logged
		assertNotNull(p);
		String[] merchandise = { "MerchandiseID", "M1", "MerchandiseName", "n", "MerchandiseBrand", "", "MerchandiseModel", "",
				"MerchandisePrice", "12.50", "MerchandiseUnit", "", "MerchandiseCount", "3", "MerchandiseImagePath", "",
				"IsRecomment", "true", "Remark", "", "MerchandiseSortID", "1", "ProviderID", "P1" };
		assertNotNull(TurntoObject.getMerchandiseInfo(reply(merchandise)));
		// Index 9 is the value of MerchandisePrice; once emptied, it makes the converter throw
		// NumberFormatException.
		merchandise[9] = "";
		assertThrows(NumberFormatException.class, () -> TurntoObject.getMerchandiseInfo(reply(merchandise)));
		assertNotNull(TurntoObject.getWaitDealMerInfo(reply("ProviderID", "P1", "ProviderName", "n", "ProviderSortID", "1", "BuyingID", "2",
				"IsDeliver", "false", "BuyingRemark", "", "ShoppingID", "3", "ShoppingQty", "4", "ShoppingDate", "", "QuestSendTime", "",
				"MerchandiseID", "M1", "MerchandiseName", "n", "MerchandisePrice", "1", "MerchandiseUnit", "", "MerchandiseImagePath", "")));
	}

	@Test
	public void orderDetailAndAlarmRepliesTurnIntoBeans() {
		// SL_DateTime is in xsd dateTime form with a T, which Order parses to a non-null date.
		Order o = Order.getFormSoapObject(reply("ShopListNO", "S1", "SL_ProviderID", "P1", "SL_PName", "", "SL_PTel", "", "SL_PAddr", "",
				"SL_ClientID", "C1", "SL_CName", "", "SL_CTel", "", "SL_CAddr", "", "Temp", "", "SL_OldAllMoney", "99.5",
				"SL_DateTime", "2026-12-15T10:20:30", "SL_State", "2", "SL_Remark", ""));
		// A delta of 0 needs the exact double, so 99.5 must parse without rounding.
		assertEquals(99.5, o.getOldAllMoney(), 0);
		assertEquals(2, o.getState());
		assertNotNull(o.getDateTime());

		OrderDetail d = OrderDetail.getFormSoapObject(reply("SD_ShopListNO", "S1", "SD_Item", "1", "SD_goodsID", "G", "SD_gName", "",
				"SD_gStyle", "", "SD_goldNumber", "2.7", "SD_gDNumber", "2", "SD_gOldPrice", "100", "SD_gDiscount", "9", "SD_gUint", "",
				"SD_gDPrice", "90", "SD_gDMoney", "180", "SD_Remark", ""));
		// SD_goldNumber 2.7 comes back as 2, its whole part.
		assertEquals(2, d.getGoldnumber());
		// gdmoney is a float, compared as 180f.
		assertEquals(180f, d.getGdmoney(), 0);

		SoapObject alarm = reply("War_DPName", "门磁", "War_RoomAddr", "1-1", "War_DTime", "2026-12-15T10:20:30", "War_AutoID", "1",
				"War_HouseID", "H1", "War_DPID", "2", "War_Message", "m", "War_PhoneNO", "");
		// The picture list is a nested row of repeated string properties, read in order into an
		// array.
		alarm.addProperty("allpicfilepath", reply("string", "a.jpg", "string", "b.jpg"));
		// An empty video list, given as an anyType element, leaves getAllvideopath null rather
		// than an empty array.
		alarm.addProperty("allpicvideopath", new SoapObject("", "anyType"));
		AlarmInfo a = AlarmInfo.fromSoapObject(alarm);
		assertArrayEquals(new String[] { "a.jpg", "b.jpg" }, a.getAllpicfilepath());
		assertNull(a.getAllvideopath());
		assertNotNull(a.getdTime());
	}
}
