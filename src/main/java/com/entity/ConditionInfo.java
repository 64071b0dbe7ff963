/*
 * Serializable holder of one scene's id and name, filled by TurntoObject.getconditionInfo, so that
 * SceneID 7 becomes sceneId 7.
 */
package com.entity;

import java.io.Serializable;

/**
 * A scene (情景模式) of the house: its id and name.
 */
public class ConditionInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private int sceneId;
	private String sceneName;

	public int getSceneId() {
		return sceneId;
	}
	public void setSceneId(int sceneId) {
		this.sceneId = sceneId;
	}
	public String getSceneName() {
		return sceneName;
	}
	public void setSceneName(String sceneName) {
		this.sceneName = sceneName;
	}
}
