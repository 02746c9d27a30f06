package com.mobile.udrove.service;

public interface UDroveServiceListener {

	void onServiceComplete(String status);
	void onServiceComplete(String status, String message);
}
