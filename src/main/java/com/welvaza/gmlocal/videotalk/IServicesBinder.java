/*
 * Contract by which a service is asked to start the extension-registration thread, answering with
 * a boolean.
 */
package com.welvaza.gmlocal.videotalk;

public interface IServicesBinder {
	/**
	 * 启动分机注册线程
	 */
	public boolean startExtensionRegisterThread();
}
