package com.torlelin.imagestudio.model;

/**
 * The application's model.
 */
public class StudioModel2 {
	private static final StudioModel2 INSTANCE = new StudioModel2();

	public static StudioModel2 getInstance() {
		return INSTANCE;
	}

	/**
	 * The name this product gives of itself (to the cloud server's licence endpoint).
	 */
	public String getProductName() {
		return "device-automation-engine";
	}
}
