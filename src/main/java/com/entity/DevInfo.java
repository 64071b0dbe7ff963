/*
 * Holds one controllable device's address, circuit, room, status and type, and derives a numeric
 * type code when the type string is set. setDevType maps each known type string, ignoring case, to
 * a code from 6 to 23; any other string leaves devCode as it was. Because setDevCode and
 * setDevType both write devCode, whichever runs last decides the stored code. Equality and hashing
 * look only at devId and devUnit, so two instances with the same address and circuit count as one
 * device in sets and maps even when name, room or status differ.
 */
package com.entity;

import java.io.Serializable;

/**
 *
 * 类描述：设备信息
 *
 */
public class DevInfo implements Serializable
{

	private static final long serialVersionUID = 3199330218573346395L;
	/**
	 * 设备id 对应单片机地址
	 */
	private int devId;
	/**
	 * 设备单元对应回路号
	 */
	private int devUnit;
	/**
	 * 设备类型名称 如 灯光
	 */
	private String devType;
	/**
	 * 设备名称 如 楼梯灯
	 */
	private String devName;
	/**
	 * 房间号
	 */
	private int roomId;
	/**
	 * 状态 >50表示打开 <50表示关闭
	 */
	private int status;
	
	//门磁15 窗磁16 燃气报警14 烟感报警13 红外线报警 12 紧急按钮11 窗帘10
	//电视18 通用报警17
	/**
	 * 设备代码 对应上面注释
	 */
	private int devCode;

	
	/**
	 * Returns zero when neither setDevCode nor a recognised setDevType has run, since the int
	 * field starts at zero.
	 */
	public int getDevCode()
	{
		return devCode;
	}

	public void setDevCode(int devCode)
	{
		this.devCode = devCode;
	}

	public String getDevType()
	{
		return devType;
	}

	/**
	 * Matching ignores case, so "dev_light" also yields 6. A null or unknown type matches no
	 * branch: devType is still stored, but devCode keeps its earlier value, including one set
	 * through setDevCode.
	 */
	public void setDevType(String devType)
	{
		
		if("DEV_LIGHT".equalsIgnoreCase(devType)) // 灯光
		{
			devCode = 6;
		}
		else if("DEV_DIMMER".equalsIgnoreCase(devType)) // 调光灯
		{
			devCode = 7;
		} 
		else if("DEV_AIR_COND".equalsIgnoreCase(devType))  // 空调
		{
			devCode = 8;
		} 
		else if("DEV_BNC".equalsIgnoreCase(devType)) // 背景音乐
		{
			devCode = 9;
		} 
		else if("DEV_CURTAIN".equalsIgnoreCase(devType)) // 窗帘
		{
			devCode = 10;
		} 
		else if("DEV_EXIGENCY_KEY".equalsIgnoreCase(devType)) // 紧急按钮
		{
			devCode = 11;
		} 
		else if("DEV_INFRARED".equalsIgnoreCase(devType)) // 红外
		{
			devCode = 12;
		} 
		else if("DEV_SMOG".equalsIgnoreCase(devType)) // 烟雾报警
		{
			devCode = 13;
		}
		else if("DEV_GAS".equalsIgnoreCase(devType)) // 燃气报警
		{
			devCode = 14;
		} 
		else if("DEV_DOOR_MAGN".equalsIgnoreCase(devType)) // 门磁
		{
			devCode = 15;
		} 
		else if("DEV_WIN_MAGN".equalsIgnoreCase(devType)) // 窗磁
		{
			devCode = 16;
		}
		else if("DEV_COMM_ALARM".equalsIgnoreCase(devType)) // 通用报警
		{
			devCode = 17;
		} 
		else if("DEV_TV".equalsIgnoreCase(devType)) // 红外TV
		{
			devCode = 18;
		}
		else if("DEVICE_TYPE_WXHW".equalsIgnoreCase(devType)) // 智能屏
		{
			devCode = 19;
		} 
		else if("DEVICE_TYPE_QJKZ".equalsIgnoreCase(devType)) // 窃警按钮
		{
			devCode = 20;
		} 
		else if("DEVICE_TYPE_DHDK".equalsIgnoreCase(devType)) // 对话对讲
		{
			devCode = 21;
		} 
		else if("DEVICE_TYPE_LED".equalsIgnoreCase(devType)) // 地暖
		{
			devCode = 22;
		} 
		else if("DEVICE_TYPE_OT".equalsIgnoreCase(devType)) // 锁具
		{
			devCode = 23;
		} 
		
		// Stored exactly as passed, original case kept, even when it matched no branch.
		this.devType = devType;
	}

	public int getDevId()
	{
		return devId;
	}

	public void setDevId(int devId)
	{
		this.devId = devId;
	}

	public int getDevUnit()
	{
		return devUnit;
	}

	public void setDevUnit(int devUnit)
	{
		this.devUnit = devUnit;
	}

	public String getDevName()
	{
		return devName;
	}

	public void setDevName(String devName)
	{
		this.devName = devName;
	}

	public int getRoomId()
	{
		return roomId;
	}

	public void setRoomId(int roomId)
	{
		this.roomId = roomId;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return "DevInfo [devId=" + devId + ", devUnit=" + devUnit
				+ ", devType=" + devType + ", devName=" + devName + ", roomId="
				+ roomId + ", status=" + status + ", devCode=" + devCode + "]";
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o)
	{
		if(o instanceof DevInfo)
		{
			DevInfo tmp = (DevInfo)o;
			// Only the two address fields decide equality; for example devId 3 with devUnit 2
			// equals any other DevInfo with 3 and 2, whatever its name or status.
			if(this.devId == tmp.devId && this.devUnit == tmp.devUnit)
			{
				return true;
			}
			return false;
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		// Built from the same two fields equals compares, so equal devices always share a hash;
		// for example devId 3 and devUnit 2 give 31*3+2 = 95. Different pairs can still collide,
		// as (0, 31) and (1, 0) both give 31.
		return 31 * devId + devUnit;
	}
	
}
