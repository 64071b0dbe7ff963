/*
 * Static helpers turn ksoap2 SoapObject replies into the app's entity objects. Each get method
 * reads named properties with getProperty, turns them into text with toString, and fills a fresh
 * entity through its setters, parsing integer, double and boolean fields along the way. Each get
 * method returns null when any SoapObject argument is null, and otherwise a new object. No state
 * is kept between calls, so they can run in any order. filterValue is the shared step that turns
 * the library's placeholder for an empty value into an empty string.
 */
package com.belsatra;

import com.entity.ConditionInfo;
import com.entity.DevInfo;
import com.entity.EquipmentInfo;
import com.entity.HouseInfo;
import com.entity.MerchandiseInfo;
import com.entity.ProviderInfo;
import com.entity.ProviderSortInfo;
import com.entity.RoomInfo;
import com.entity.WaitDealMerInfo;

import org.ksoap2.serialization.SoapObject;

public class TurntoObject {
	/**
	 * Builds one object from three separate replies: s1 supplies the house fields, s2 the AutoID,
	 * Caption, IP, Port and CommunityID fields, and s3 the HouseNet and version fields. If any of
	 * the three is null, the method returns null rather than a partly filled object.
	 */
	public static HouseInfo getHouseInfo(SoapObject s1,SoapObject s2,SoapObject s3){
		HouseInfo houseInfo=null;
		if(s1!=null&&s2!=null&&s3!=null){
			houseInfo=new HouseInfo();
			 houseInfo.setHouseID(s1.getProperty("HouseID").toString());
			 // HouseAutoID and CommunityID appear in more than one reply, so each source goes to
			 // its own setter (s1 here, s2 and s3 below) and none overwrites another.
			 houseInfo.setHouseInfoHouseAutoID(s1.getProperty("HouseAutoID").toString());
			 houseInfo.setHouseName(s1.getProperty("HouseName").toString());
			 houseInfo.setHousePhone(s1.getProperty("HousePhone").toString());
			 houseInfo.setHouseAddress(s1.getProperty("HouseAddress").toString());
			 houseInfo.setRemark(s1.getProperty("Remark").toString());
			 houseInfo.setHouseInfoCommunityID(s1.getProperty("CommunityID").toString());
			 houseInfo.setCommunityRegionID(s1.getProperty("CommunityRegionID").toString());
			 houseInfo.setHouseLoginName(s1.getProperty("HouseLoginName").toString());
			 houseInfo.setHousePwd(s1.getProperty("HousePwd").toString());
			 houseInfo.setParentAutoID(s1.getProperty("ParentAutoID").toString());
			 houseInfo.setHouseRecordTime(s1.getProperty("HouseRecordTime").toString());
			 houseInfo.setChildID(s1.getProperty("ChildID").toString());
			 houseInfo.setdDNS_Password(s1.getProperty("DDNS_Password").toString());
			 houseInfo.setiPConfig_DDNS1(s1.getProperty("IPConfig_DDNS1").toString());
			 houseInfo.setiPConfig_DDNS2(s1.getProperty("IPConfig_DDNS2").toString());
			 houseInfo.setIsDelete(s1.getProperty("IsDelete").toString());
			 houseInfo.setCurrentUrl(s1.getProperty("CurrentUrl").toString());
			 houseInfo.setAutoID(s2.getProperty("AutoID").toString());
			 houseInfo.setCaption(s2.getProperty("Caption").toString());
			 houseInfo.setiP(s2.getProperty("IP").toString());
			 // Port must be decimal integer text. A value such as the empty placeholder
			 // "anyType{}" makes parseInt throw NumberFormatException, which is not caught here
			 // and reaches the caller; the same holds for HousePort below.
			 houseInfo.setPort(Integer.parseInt(s2.getProperty("Port").toString()));
			 houseInfo.setIpConfigCommunityID(s2.getProperty("CommunityID").toString());
			 houseInfo.setHouseNetAutoID(s3.getProperty("HouseNetAutoID").toString());
			 houseInfo.setHouseNetInfoHouseAutoID(s3.getProperty("HouseAutoID").toString());
			 houseInfo.setHouseIP(s3.getProperty("HouseIP").toString());
			 houseInfo.setHousePort(Integer.parseInt(s3.getProperty("HousePort").toString()));
			 houseInfo.setFirmwareVersion(s3.getProperty("FirmwareVersion").toString());
			 houseInfo.setHardwareVersion(s3.getProperty("HardwareVersion").toString());
			 houseInfo.setSoftwareVersion(s3.getProperty("SoftwareVersion").toString());
			 houseInfo.setTelBusiness(s3.getProperty("TelBusiness").toString());
			 houseInfo.setRunBusiness(s3.getProperty("RunBusiness").toString());
			 houseInfo.setNetBusiness(s3.getProperty("NetBusiness").toString());
			 houseInfo.setUpdateDate(s3.getProperty("UpdateDate").toString());
			 houseInfo.setObligateA(s3.getProperty("ObligateA").toString());
			 houseInfo.setObligateB(s3.getProperty("ObligateB").toString());
			 houseInfo.setObligateC(s3.getProperty("ObligateC").toString());
			 houseInfo.setObligateD(s3.getProperty("ObligateD").toString());
		}
		return houseInfo;
	}
	/**
	 * All four numeric fields go through Integer.parseInt without a catch, so one malformed value
	 * aborts the whole conversion with NumberFormatException.
	 */
	public static DevInfo getDevInfo(SoapObject s){
		DevInfo devInfo = null;
		if(s != null){
			devInfo = new DevInfo();
			devInfo.setDevId(Integer.parseInt(s.getProperty("DevID").toString()));
			devInfo.setDevName(s.getProperty("DevName").toString());
			devInfo.setDevType(s.getProperty("DevType").toString());
			devInfo.setDevUnit(Integer.parseInt(s.getProperty("DevUnit").toString()));
			devInfo.setRoomId(Integer.parseInt(s.getProperty("RoomID").toString()));
			devInfo.setStatus(Integer.parseInt(s.getProperty("Status").toString()));
		}
		return devInfo;
	}
	public static RoomInfo getRoomInfo(SoapObject s){
		RoomInfo roomInfo = null;
		if(s != null){
			roomInfo = new RoomInfo();
			roomInfo.setRoomId(Integer.parseInt(s.getProperty("RoomID").toString()));
			roomInfo.setRoomName(s.getProperty("RoomName").toString());
		}
		return roomInfo;
	}
	/**
	 * Unlike most converters here, the numeric fields are guarded: a bad value is printed and
	 * skipped, leaving that int field as the fresh EquipmentInfo holds it, while the string fields
	 * are still filled.
	 */
	public static EquipmentInfo getEquipmentInfo(SoapObject s){
		EquipmentInfo equipmentInfo=null;
		if(s != null){
			equipmentInfo=new EquipmentInfo();
			equipmentInfo.setType(s.getProperty("Type").toString());
			try {
				int equipmentId=Integer.parseInt(s.getProperty("EquipmentID").toString());
				equipmentInfo.setId(equipmentId);
			} catch (NumberFormatException e1) {
				e1.printStackTrace();
			}
		
		  equipmentInfo.setHouseId(s.getProperty("HouseID").toString());
		  equipmentInfo.setVideoName(s.getProperty("Terminal").toString());
          equipmentInfo.setUserName(s.getProperty("EquipmentName").toString());
          equipmentInfo.setPwd(s.getProperty("EquipmentPWD").toString());
          // EquipmentPort and EquipmentPort1 share one try, so if the first fails, e.g. on "abc",
          // the video port is never read or set. The catch takes any Exception, not only parse
          // errors.
          try {
        	  int port=Integer.parseInt(s.getProperty("EquipmentPort").toString());
        	  equipmentInfo.setPort(port);
        	  int videoPort=Integer.parseInt(s.getProperty("EquipmentPort1").toString());
        	  equipmentInfo.setVideoPort(videoPort);
        	  
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		 
          equipmentInfo.setIp(s.getProperty("IP").toString());
          
          // This second setType replaces the value set from Type above, so the object ends up
          // holding the PluginTag text.
          equipmentInfo.setType(s.getProperty("PluginTag").toString());
		}
		return equipmentInfo;
	}
	public static ConditionInfo getconditionInfo(SoapObject s){
		ConditionInfo conditionInfo=null;
		if(s != null){
			conditionInfo=new ConditionInfo();
			 conditionInfo.setSceneId(Integer.parseInt(s.getProperty("SceneID").toString()));
			 conditionInfo.setSceneName(s.getProperty("SceneName").toString());
		}
		return conditionInfo;
	}
	public static ProviderSortInfo getProviderSortInfo(SoapObject s){
		ProviderSortInfo infoSort=null;
		if(s!=null){
			infoSort=new ProviderSortInfo();
			infoSort.setProviderSortID(Integer.parseInt(s.getProperty("ProviderSortID").toString()));
			infoSort.setProviderSortName(s.getProperty("ProviderSortName").toString());
	    infoSort.setEnterPointURL(s.getProperty("EnterPointURL").toString());
		infoSort.setImgUrl(s.getProperty("ImgUrl").toString());
		infoSort.setRemark(s.getProperty("Remark").toString());
		infoSort.setBackgroundURL(s.getProperty("BackgroundURL").toString());
		// Boolean.parseBoolean gives true only for "true" in any letter case; "1", "yes" or the
		// "anyType{}" placeholder all become false.
		infoSort.setEnable(Boolean.parseBoolean(s.getProperty("IsEnable").toString()));
		infoSort.setCommunityID(Integer.parseInt(s.getProperty("CommunityID").toString()));
		infoSort.setUseInU9(Boolean.parseBoolean(s.getProperty("UseInU9").toString()));
		infoSort.setUseInPc(Boolean.parseBoolean(s.getProperty("UseInPc").toString()));
		infoSort.setUseInMo(Boolean.parseBoolean(s.getProperty("UseInMo").toString()));
		infoSort.setTypeID(s.getProperty("TypeID").toString());
		infoSort.setTag(s.getProperty("Tag").toString());
		infoSort.setImgUrlMobile(s.getProperty("ImgUrlMobile").toString());
		}
		return infoSort;
	}
	/**
	 * Only Remark and P_Prompt pass through filterValue; the other string fields keep the literal
	 * "anyType{}" text when the reply carries an empty value.
	 */
	public static ProviderInfo getProviderInfo(SoapObject s){
		ProviderInfo infoProvider=null;
		if(s!=null){
			infoProvider=new ProviderInfo();
			infoProvider.setProviderID(s.getProperty("ProviderID").toString());
			infoProvider.setProviderName(s.getProperty("ProviderName").toString());
			infoProvider.setProviderAddress(s.getProperty("ProviderAddress").toString());
			infoProvider.setProviderPhone(s.getProperty("ProviderPhone").toString());
			infoProvider.setProviderQQ(s.getProperty("ProviderQQ").toString());
			infoProvider.setProviderLinkman(s.getProperty("ProviderLinkman").toString());
			infoProvider.setProvdierCorporation(s.getProperty("ProvdierCorporation").toString());
			infoProvider.setProviderConfigNumber(s.getProperty("ProviderConfigNumber").toString());
			infoProvider.setRemark(filterValue(s.getProperty("Remark")));
			infoProvider.setProviderSortID(Integer.parseInt(s.getProperty("ProviderSortID").toString()));
			infoProvider.setCommunityID(Integer.parseInt(s.getProperty("CommunityID").toString()));
			infoProvider.setProviderFaciaImg(s.getProperty("ProviderFaciaImg").toString());
			infoProvider.setProviderLogoImg(s.getProperty("ProviderLogoImg").toString());
			infoProvider.setLoginName(s.getProperty("LoginName").toString());
			infoProvider.setLoginPwd(s.getProperty("LoginPwd").toString());
			infoProvider.setVisible(Boolean.parseBoolean(s.getProperty("IsVisible").toString()));
			infoProvider.setProviderMobil(s.getProperty("ProviderMobil").toString());
			// The inner catch lets a non-numeric P_Star be skipped while P_Prompt is still read.
			// The outer catch keeps any failure reading P_Prompt from escaping, so the provider is
			// still returned with those two fields possibly unset.
			try {
				try {
					infoProvider.setpLevel(Integer.parseInt(s.getProperty("P_Star").toString()));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				infoProvider.setpPrompt(filterValue(s.getProperty("P_Prompt")));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
		}
		return infoProvider;
	}
	
	/**
	 * Id, name, brand, model and Remark are filtered to empty strings, while unit, count, image
	 * path and ProviderID are copied raw. The price must parse as a double, e.g. "12.5", and
	 * MerchandiseSortID as an int, or the exception reaches the caller.
	 */
	public static MerchandiseInfo getMerchandiseInfo(SoapObject s){
		MerchandiseInfo infoMerchandise=null;
		if(s!=null){
			infoMerchandise=new MerchandiseInfo();
			   infoMerchandise.setMerchandiseId(filterValue(s.getProperty("MerchandiseID")));
			   infoMerchandise.setMerchandiseName(filterValue(s.getProperty("MerchandiseName")));
			   infoMerchandise.setMerchandiseBrand(filterValue(s.getProperty("MerchandiseBrand")));
			   infoMerchandise.setMerchandiseModel(filterValue(s.getProperty("MerchandiseModel")));
			   infoMerchandise.setMerchandisePrice(Double.parseDouble(s.getProperty("MerchandisePrice").toString()));
			   infoMerchandise.setMerchandiseUnit(s.getProperty("MerchandiseUnit").toString());
			   infoMerchandise.setMerchandiseCount(s.getProperty("MerchandiseCount").toString());
			   infoMerchandise.setMerchandiseImagePath(s.getProperty("MerchandiseImagePath").toString());
			   infoMerchandise.setRecomment(Boolean.parseBoolean(s.getProperty("IsRecomment").toString()));
			   infoMerchandise.setRemark(filterValue(s.getProperty("Remark")));
			   infoMerchandise.setMerchandiseSortID(Integer.parseInt(s.getProperty("MerchandiseSortID").toString()));
			   infoMerchandise.setProviderID(s.getProperty("ProviderID").toString());
		}
         return infoMerchandise;
	}
	
	/**
	 * No field here is filtered or guarded: any integer or double field that fails to parse throws
	 * out of the method, and empty strings arrive as the placeholder text.
	 */
	public static WaitDealMerInfo getWaitDealMerInfo(SoapObject s){
		WaitDealMerInfo infoWait=null;
		if(s!=null){
			infoWait=new WaitDealMerInfo();
			 infoWait.setProviderId(s.getProperty("ProviderID").toString());
			 infoWait.setProviderName(s.getProperty("ProviderName").toString());
			 infoWait.setProviderSortId(Integer.parseInt(s.getProperty("ProviderSortID").toString()));
			 infoWait.setBuyingId(Integer.parseInt(s.getProperty("BuyingID").toString()));
			 infoWait.setDeliver(Boolean.parseBoolean(s.getProperty("IsDeliver").toString()));
			 infoWait.setBuyingRemark(s.getProperty("BuyingRemark").toString());
			 infoWait.setShoppingId(Integer.parseInt(s.getProperty("ShoppingID").toString()));
			 infoWait.setShoppingQty(Integer.parseInt(s.getProperty("ShoppingQty").toString()));
			 infoWait.setShoppingDate(s.getProperty("ShoppingDate").toString());
			 infoWait.setQuestSendTime(s.getProperty("QuestSendTime").toString());
			 infoWait.setMerchandiseId(s.getProperty("MerchandiseID").toString());
			 infoWait.setMerchandiseName(s.getProperty("MerchandiseName").toString());
			 infoWait.setMerchandisePrice(Double.parseDouble(s.getProperty("MerchandisePrice").toString()));
			 infoWait.setMerchandiseUnit(s.getProperty("MerchandiseUnit").toString());
			 infoWait.setMerchandiseImagePath(s.getProperty("MerchandiseImagePath").toString());}
		return infoWait;
	}
	/**
	 * ks框架不支持null值，空值以"anyType{}"返回，将其转换为空字符串
	 */
	public static String filterValue(Object pro){
		// pro must be non-null, since toString is called on it directly. The match is exact, so
		// only the whole text "anyType{}" maps to "", while "anyType{} " with a trailing space is
		// returned unchanged.
		String tmpStr = pro.toString();
		if(tmpStr.equals("anyType{}")){
			return "";
		}else{
			return tmpStr;
		}
	}
}
