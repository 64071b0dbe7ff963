/*
 * Serializable holder of one video device's address, ports, login and type.
 * TurntoObject.getEquipmentInfo fills it from a portal reply, and it is read through its getters.
 */
package com.entity;

import java.io.Serializable;

/**
 * A video device of the house: the central unit, an IP camera or a portal equipment row. It is
 * handed to the video screens as the "equipInfo" extra.
 */
public class EquipmentInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * From EquipmentID; stays 0 when that isn't a number.
	 */
	private int id;
	/**
	 * From the reply's Terminal, not from EquipmentName.
	 */
	private String videoName;
	private String ip;
	private int port;
	/**
	 * From EquipmentPort1; stays 0 when EquipmentPort before it fails to parse.
	 */
	private int videoPort;
	private String userName;
	private String pwd;
	/**
	 * Takes PluginTag, e.g. TC_F, over Type when the reply has one.
	 */
	private String type;
	private String houseId;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getVideoName() {
		return videoName;
	}
	public void setVideoName(String videoName) {
		this.videoName = videoName;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public int getVideoPort() {
		return videoPort;
	}
	public void setVideoPort(int videoPort) {
		this.videoPort = videoPort;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getPwd() {
		return pwd;
	}
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getHouseId() {
		return houseId;
	}
	public void setHouseId(String houseId) {
		this.houseId = houseId;
	}
}
