/*
 * Serializable holder for a room's id, name and DevInfo list, whose equality and hash depend only
 * on the room id.
 */
package com.entity;

import java.io.Serializable;
import java.util.List;

public class RoomInfo implements Serializable{
	
	private static final long serialVersionUID = 4799359163155160289L;
	private List<DevInfo> devs;
	private int roomId;
	private String roomName;
	@Override
	public String toString() {
		if(devs == null){
			System.out.println("");
		}
		return "RoomInfo [roomId=" + roomId + ", roomName=" + roomName
				+ ", devs=" + devs + "]";
	}
	public List<DevInfo> getDevs() {
		return devs;
	}
	public void setDevs(List<DevInfo> devs) {
		this.devs = devs;
	}
	public int getRoomId() {
		return roomId;
	}
	public void setRoomId(int roomId) {
		this.roomId = roomId;
	}
	public String getRoomName() {
		return roomName;
	}
	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}
	/**
	 * Rooms with the same roomId are equal whatever their names or devices. hashCode returns that
	 * id, e.g. 5, so hashed collections follow the same rule.
	 */
	@Override
	public boolean equals(Object o) {
		
		if(o instanceof RoomInfo){
			RoomInfo ri = (RoomInfo)o;
			if(this.roomId == ri.roomId){
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return roomId;
	}
	
}
