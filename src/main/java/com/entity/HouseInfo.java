/*
 * Serializable holder for one house record: account, address, network, video connection settings
 * and version details, each in its own field with a getter and setter. No method checks, converts
 * or links one field to another; each setter stores its argument as passed, null included, and
 * each getter returns it unchanged. Every value is a String except port and housePort, which are
 * ints and read as zero until set. Unlike the AlarmInfo setters, nothing here filters null or the
 * "anyType{}" text, so a caller filling this from a SOAP reply must handle those cases itself.
 */
package com.entity;

import java.io.Serializable;

/**
 * 
 * 类描述：个人房屋信息
 *
 */
public class HouseInfo implements Serializable
{
	/**
	 * A fixed serial version keeps already serialized instances readable after compatible changes
	 * to the field list.
	 */
	private static final long serialVersionUID = -4892249008121519433L;
	private String autoID;
	private String houseID;
	private String houseName;
	private String housePhone;
	private String houseAddress;
	private String remark;
	private String communityRegionID;
	private String houseLoginName;
	/**
	 * Kept as plain text; it travels with the object wherever the object is serialized.
	 */
	private String housePwd;
	private String parentAutoID;
	private String houseRecordTime;
	private String childID; //盒子id(单片机地址)
	/**
	 * Kept as plain text like housePwd and written out with the rest of the object on
	 * serialization.
	 */
	private String dDNS_Password;
	private String iPConfig_DDNS1;
	private String iPConfig_DDNS2;
	private String isDelete;
	private String currentUrl;
	private String houseInfoHouseAutoID;
	private String houseInfoCommunityID;
	
	//视频信息
	private String videoHouseId;
	
	/**
	 * Free text with no format check; nothing here ties it to videoHouseId or the ports.
	 */
	private String videoTerminal;
	//最新需要使用的视频端口
	private String videoPort;
	//最新需要使用的详情端口
	private int port;
	//原来的视频端口
	private int housePort;
	
	private String caption;
	
	/**
	 * Read through getIp and written through setiP; it is a separate field from houseIP and no
	 * code here keeps the two in step.
	 */
	private String iP;

	private String houseNetAutoID;
	
	private String houseNetInfoHouseAutoID;
	
	private String  houseIP;

	private String firmwareVersion;

	private String ipConfigCommunityID;

	private String hardwareVersion;

	private String softwareVersion;

	private String telBusiness;

	private String runBusiness;

	private String netBusiness;

	private String updateDate;

	/**
	 * obligateA through obligateD are four general string slots, each with its own accessor pair
	 * and no meaning assigned by this class.
	 */
	private String obligateA;

	private String obligateB;

	private String obligateC;

	private String obligateD;

	
	/**
	 * @return the port
	 */
	public int getPort()
	{
		// Returns 0 when setPort was never called, the int default.
		return port;
	}

	/**
	 * @param port the port to set
	 */
	public void setPort(int port)
	{
		// No range check: negative values or values above 65535 are stored as given.
		this.port = port;
	}

	/**
	 * @return the housePort
	 */
	public int getHousePort()
	{
		return housePort;
	}

	/**
	 * @param housePort the housePort to set
	 */
	public void setHousePort(int housePort)
	{
		// Like setPort, takes any int without checking it is a valid port number.
		this.housePort = housePort;
	}

	/**
	 * @return the videoPort
	 */
	public String getVideoPort()
	{
		return videoPort;
	}

	/**
	 * @param videoPort the videoPort to set
	 */
	public void setVideoPort(String videoPort)
	{
		// Unlike port and housePort this is a String, so a caller that needs a number must parse
		// it and handle text that is not numeric.
		this.videoPort = videoPort;
	}

	/**
	 * @return the videoHouseId
	 */
	public String getVideoHouseId()
	{
		return videoHouseId;
	}

	/**
	 * @param videoHouseId the videoHouseId to set
	 */
	public void setVideoHouseId(String videoHouseId)
	{
		this.videoHouseId = videoHouseId;
	}

	/**
	 * @return the videoTerminal
	 */
	public String getVideoTerminal()
	{
		return videoTerminal;
	}

	/**
	 * @param videoTerminal the videoTerminal to set
	 */
	public void setVideoTerminal(String videoTerminal)
	{
		this.videoTerminal = videoTerminal;
	}

	public String getHouseID()
	{
		return houseID;
	}

	/**
	 * Stored as given; an empty string and null are both kept.
	 */
	public void setHouseID(String houseID)
	{
		this.houseID = houseID;
	}

	public String getHouseName()
	{
		return houseName;
	}

	public void setHouseName(String houseName)
	{
		this.houseName = houseName;
	}

	public String getHousePhone()
	{
		return housePhone;
	}

	public void setHousePhone(String housePhone)
	{
		this.housePhone = housePhone;
	}

	public String getHouseAddress()
	{
		return houseAddress;
	}

	public void setHouseAddress(String houseAddress)
	{
		this.houseAddress = houseAddress;
	}

	public String getRemark()
	{
		return remark;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	public String getCommunityRegionID()
	{
		return communityRegionID;
	}

	public void setCommunityRegionID(String communityRegionID)
	{
		this.communityRegionID = communityRegionID;
	}

	public String getHouseLoginName()
	{
		return houseLoginName;
	}

	public void setHouseLoginName(String houseLoginName)
	{
		this.houseLoginName = houseLoginName;
	}

	public String getHousePwd()
	{
		return housePwd;
	}

	public void setHousePwd(String housePwd)
	{
		this.housePwd = housePwd;
	}

	public String getParentAutoID()
	{
		return parentAutoID;
	}

	public void setParentAutoID(String parentAutoID)
	{
		this.parentAutoID = parentAutoID;
	}

	/**
	 * The record time stays a string and is never parsed into a Date, unlike the times in
	 * AlarmInfo and Order.
	 */
	public String getHouseRecordTime()
	{
		return houseRecordTime;
	}

	public void setHouseRecordTime(String houseRecordTime)
	{
		this.houseRecordTime = houseRecordTime;
	}

	public String getChildID()
	{
		return childID;
	}

	public void setChildID(String childID)
	{
		this.childID = childID;
	}

	public String getdDNS_Password()
	{
		return dDNS_Password;
	}

	public void setdDNS_Password(String dDNS_Password)
	{
		this.dDNS_Password = dDNS_Password;
	}

	public String getiPConfig_DDNS1()
	{
		return iPConfig_DDNS1;
	}

	public void setiPConfig_DDNS1(String iPConfig_DDNS1)
	{
		this.iPConfig_DDNS1 = iPConfig_DDNS1;
	}

	public String getiPConfig_DDNS2()
	{
		return iPConfig_DDNS2;
	}

	public void setiPConfig_DDNS2(String iPConfig_DDNS2)
	{
		this.iPConfig_DDNS2 = iPConfig_DDNS2;
	}

	public String getIsDelete()
	{
		return isDelete;
	}

	/**
	 * A string rather than a boolean, so callers compare its text to decide deletion.
	 */
	public void setIsDelete(String isDelete)
	{
		this.isDelete = isDelete;
	}

	public String getCurrentUrl()
	{
		return currentUrl;
	}

	public void setCurrentUrl(String currentUrl)
	{
		this.currentUrl = currentUrl;
	}

	public String getHouseInfoHouseAutoID()
	{
		return houseInfoHouseAutoID;
	}

	public void setHouseInfoHouseAutoID(String houseInfoHouseAutoID)
	{
		this.houseInfoHouseAutoID = houseInfoHouseAutoID;
	}

	public String getHouseInfoCommunityID()
	{
		return houseInfoCommunityID;
	}

	public void setHouseInfoCommunityID(String houseInfoCommunityID)
	{
		this.houseInfoCommunityID = houseInfoCommunityID;
	}

	public String getAutoID()
	{
		return autoID;
	}

	public void setAutoID(String autoID)
	{
		this.autoID = autoID;
	}

	public String getCaption()
	{
		return caption;
	}

	public void setCaption(String caption)
	{
		this.caption = caption;
	}

	/**
	 * Pairs with setiP below; the getter spells the name with a lower-case p.
	 */
	public String getIp()
	{
		return iP;
	}

	public void setiP(String iP)
	{
		this.iP = iP;
	}

	public String getHouseNetAutoID()
	{
		return houseNetAutoID;
	}

	public void setHouseNetAutoID(String houseNetAutoID)
	{
		this.houseNetAutoID = houseNetAutoID;
	}

	public String getHouseIP()
	{
		return houseIP;
	}

	public void setHouseIP(String houseIP)
	{
		this.houseIP = houseIP;
	}

	/**
	 * Firmware, hardware and software versions are opaque strings; there is no ordering or
	 * comparison logic here.
	 */
	public String getFirmwareVersion()
	{
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion)
	{
		this.firmwareVersion = firmwareVersion;
	}

	public String getIpConfigCommunityID()
	{
		return ipConfigCommunityID;
	}

	public void setIpConfigCommunityID(String ipConfigCommunityID)
	{
		this.ipConfigCommunityID = ipConfigCommunityID;
	}

	public String getHouseNetInfoHouseAutoID()
	{
		return houseNetInfoHouseAutoID;
	}

	public void setHouseNetInfoHouseAutoID(String houseNetInfoHouseAutoID)
	{
		this.houseNetInfoHouseAutoID = houseNetInfoHouseAutoID;
	}

	public String getHardwareVersion()
	{
		return hardwareVersion;
	}

	public void setHardwareVersion(String hardwareVersion)
	{
		this.hardwareVersion = hardwareVersion;
	}

	public String getSoftwareVersion()
	{
		return softwareVersion;
	}

	public void setSoftwareVersion(String softwareVersion)
	{
		this.softwareVersion = softwareVersion;
	}

	public String getTelBusiness()
	{
		return telBusiness;
	}

	public void setTelBusiness(String telBusiness)
	{
		this.telBusiness = telBusiness;
	}

	public String getRunBusiness()
	{
		return runBusiness;
	}

	public void setRunBusiness(String runBusiness)
	{
		this.runBusiness = runBusiness;
	}

	public String getNetBusiness()
	{
		return netBusiness;
	}

	public void setNetBusiness(String netBusiness)
	{
		this.netBusiness = netBusiness;
	}

	public String getUpdateDate()
	{
		return updateDate;
	}

	/**
	 * Kept as text, with no date parsing or format check.
	 */
	public void setUpdateDate(String updateDate)
	{
		this.updateDate = updateDate;
	}

	public String getObligateA()
	{
		return obligateA;
	}

	public void setObligateA(String obligateA)
	{
		this.obligateA = obligateA;
	}

	public String getObligateB()
	{
		return obligateB;
	}

	public void setObligateB(String obligateB)
	{
		this.obligateB = obligateB;
	}

	public String getObligateC()
	{
		return obligateC;
	}

	public void setObligateC(String obligateC)
	{
		this.obligateC = obligateC;
	}

	public String getObligateD()
	{
		return obligateD;
	}

	public void setObligateD(String obligateD)
	{
		this.obligateD = obligateD;
	}

	
}
