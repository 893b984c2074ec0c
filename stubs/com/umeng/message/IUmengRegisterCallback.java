/*
 * Stand-in for the remote push SDK's registration callback.
 */
package com.umeng.message;

public interface IUmengRegisterCallback {
	void onRegistered(String registrationId);
}
