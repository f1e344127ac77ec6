/*
 * Keeps one lazily created STSessionManager, made under a lock on the class, holding a concurrent
 * map of AppiumSession values keyed by string.
 */
package com.torlelin.image.agent.appium.backend.session;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class STSessionManager {
	private static STSessionManager instance = null;
	private Map<String, AppiumSession> sessions = new ConcurrentHashMap<>();

	private STSessionManager() {
	}

	public static STSessionManager getInstance() {
		synchronized (STSessionManager.class) {
			if (instance == null) {
				instance = new STSessionManager();
			}
		}
		return instance;
	}

	public static void main(String[] args) {
		File file = new File("http://localhost:4723");
		System.out.println(file.isFile());
	}
}
