package com.entity;

import android.util.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;

/**
 * 报警信息
 *
 */
public class AlarmInfo implements Serializable
{
	private static final String TAG = "AlarmInfo";
	/**
	 * Keep this value fixed; changing it makes previously serialized AlarmInfo objects fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 8025376413860129126L;
	private String autoID; // 报警全局的流水号
	private String houseID; // 设备所在的家的编号
	private String DPID; // 报警设备流水号 唯一
	private String dPName; // 报警设备
	private String roomAddr; // 报警设备所在房间
	private Date dTime; // 报警时间
	private String message; // 报警信息
	private String phoneNO; // 发出信息的手机号
	
	/**
	 * Both arrays stay null, not empty, when the response lists no pictures or videos.
	 */
	private String[] allpicfilepath;  //报警抓拍到的照片事件名称集合
	private String[] allvideopath;  //报警抓拍到的视频
	
	/**
	 * @return the autoID
	 */
	public String getAutoID()
	{
		return autoID;
	}
	/**
	 * @param autoID the autoID to set
	 */
	public void setAutoID(String autoID)
	{
		// Null and the "anyType{}" text that an empty SOAP element gives from toString are
		// ignored, so the field keeps its previous value.
		if(validateStr(autoID)) return;
		this.autoID = autoID;
	}
	/**
	 * @return the dTime
	 */
	public Date getdTime()
	{
		return dTime;
	}
	/**
	 * @param dTime the dTime to set
	 */
	public void setdTime(Date dTime)
	{
		this.dTime = dTime;
	}
	/**
	 * @return the houseID
	 */
	public String getHouseID()
	{
		return houseID;
	}
	/**
	 * @param houseID the houseID to set
	 */
	public void setHouseID(String houseID)
	{
		if(validateStr(houseID))
			return;
		this.houseID = houseID;
	}
	/**
	 * @return the DPID
	 */
	public String getDPID()
	{
		return DPID;
	}
	/**
	 * @param DPID the DPID to set
	 */
	public void setDPID(String DPID)
	{
		if(validateStr(DPID)) return;
		this.DPID = DPID;
	}
	/**
	 * @return the dPName
	 */
	public String getdPName()
	{
		return dPName;
	}
	/**
	 * @param dPName the dPName to set
	 */
	public void setdPName(String dPName)
	{
		if(validateStr(dPName)) return;
		this.dPName = dPName;
	}
	/**
	 * @return the roomAddr
	 */
	public String getRoomAddr()
	{
		return roomAddr;
	}
	/**
	 * @param roomAddr the roomAddr to set
	 */
	public void setRoomAddr(String roomAddr)
	{
		if(validateStr(roomAddr)) return;
		this.roomAddr = roomAddr;
	}
	/**
	 * @return the message
	 */
	public String getMessage()
	{
		return message;
	}
	/**
	 * @param message the message to set
	 */
	public void setMessage(String message)
	{
		if(validateStr(message)) return;
		this.message = message;
	}
	/**
	 * @return the phoneNO
	 */
	public String getPhoneNO()
	{
		return phoneNO;
	}
	/**
	 * @param phoneNO the phoneNO to set
	 */
	public void setPhoneNO(String phoneNO)
	{
		if(validateStr(phoneNO)) return;
		this.phoneNO = phoneNO;
	}
	public String[] getAllpicfilepath()
	{
		return allpicfilepath;
	}
	public void setAllpicfilepath(String[] allpicfilepath)
	{
		this.allpicfilepath = allpicfilepath;
	}
	public String[] getAllvideopath()
	{
		return allvideopath;
	}
	public void setAllvideopath(String[] allvideopath)
	{
		this.allvideopath = allvideopath;
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return "AlarmInfo [autoID=" + autoID + ", houseID=" + houseID
				+ ", DPID=" + DPID + ", dPName=" + dPName + ", roomAddr="
				+ roomAddr + ", dTime=" + dTime + ", message=" + message
				+ ", phoneNO=" + phoneNO + ", allpicfilepath=" + Arrays.toString(allpicfilepath)
				+ ", allvideopath=" + Arrays.toString(allvideopath) + "]";
	}
	/**
	 * Builds an alarm from a SOAP record; every War_* property and both path lists are read
	 * unconditionally.
	 */
	public static AlarmInfo fromSoapObject(SoapObject soap) {
		AlarmInfo bci = new AlarmInfo();
		bci.setdPName(soap.getProperty("War_DPName").toString());
		bci.setRoomAddr(soap.getProperty("War_RoomAddr").toString());
		// The server separates date and time with "T"; replacing it gives the "yyyy-MM-dd
		// HH:mm:ss" form parsed below. Parse ignores trailing text such as fractional seconds.
		String dTime = soap.getProperty("War_DTime").toString().replace("T", " ");
		// A new formatter on each call, since a SimpleDateFormat instance keeps parse state and
		// must not be shared across threads.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try
		{
			// On a parse failure dTime stays null and the remaining fields are still filled.
			bci.setdTime(sdf.parse(dTime));
		}
		catch (ParseException e)
		{
			Log.e(TAG, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u02b1\ufffd\ufffd\ufffd\u02bd\ufffd\ufffd\ufffd\ufffd\n" + e.toString());
		}
		bci.setAutoID(soap.getProperty("War_AutoID").toString());
		bci.setHouseID(soap.getProperty("War_HouseID").toString());
		bci.setDPID(soap.getProperty("War_DPID").toString());
		bci.setMessage(soap.getProperty("War_Message").toString());
		bci.setPhoneNO(soap.getProperty("War_PhoneNO").toString());
		SoapObject all	 = (SoapObject) soap.getProperty("allpicfilepath"); // 图片路径
		// The wire name is "allpicvideopath" while the field is allvideopath.
		SoapObject allV	 = (SoapObject) soap.getProperty("allpicvideopath"); // 视频路径
		int i = 0 ;
		int count = all.getPropertyCount() ;
		int countV = allV.getPropertyCount() ;
		for(; i < count; i++) {
			// The array is created on the first pass and sized to the property count, so a count
			// of 0 leaves it null.
			if(bci.getAllpicfilepath() == null) {
				bci.setAllpicfilepath(new String[count]) ;
			}
			bci.getAllpicfilepath()[i] = all.getProperty(i).toString() ;
		}
		for(i = 0; i < countV; i++) {
			if(bci.getAllvideopath() == null) {
				bci.setAllvideopath(new String[countV]) ;
			}
			bci.getAllvideopath()[i] = allV.getProperty(i).toString() ;
		}
		return bci;
	}
	/**
	 * 验证对应的soapobject对象的属性
	 * @param text
	 * @return  true是非法的属性
	 */
	public boolean validateStr(String text) {
		// True means the value is unusable; the match on "anyType{}" ignores case.
		return text == null || text.equalsIgnoreCase("anyType{}");
	}
}
