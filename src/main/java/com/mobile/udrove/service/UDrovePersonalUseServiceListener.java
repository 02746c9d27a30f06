package com.mobile.udrove.service;

public interface UDrovePersonalUseServiceListener {

	void onPersonalUseStatus(boolean isPersonalUse, boolean isForGetStatus, String status);
}
