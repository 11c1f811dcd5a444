package com.is2t.hil;

import ej.sni.NativeResource;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the simulator host engine, which is not available here. The host shares the
 * caller's arrays with the natives, so the refresh and flush calls copy nothing. Registered native
 * resources are kept until unregistered, and those still registered are closed when the program
 * ends, as the host does when an application stops.
 */
public class HIL {

	private static final HIL INSTANCE = new HIL();

	private final Map<Integer, Closeable> resources = new HashMap<>();

	private int nextResourceId = 0;

	private HIL() {
		Runtime.getRuntime().addShutdownHook(new Thread(this::closeResources));
	}

	/**
	 * Returns the single host instance.
	 */
	public static HIL getInstance() {
		return INSTANCE;
	}

	/**
	 * Gets the content of an array from the application; nothing to copy here.
	 */
	public void refreshContent(byte[] array) {
		// The natives read the caller's array itself.
	}

	/**
	 * Gets the content of an array from the application; nothing to copy here.
	 */
	public void refreshContent(int[] array) {
		// The natives read the caller's array itself.
	}

	/**
	 * Gets a part of an array from the application; nothing to copy here.
	 */
	public void refreshContent(byte[] array, int offset, int length) {
		// The natives read the caller's array itself.
	}

	/**
	 * Sends a part of an array back to the application; nothing to copy here.
	 */
	public void flushContent(byte[] array, int offset, int length) {
		// The natives wrote the caller's array itself.
	}

	/**
	 * Registers a resource that the host closes when the application stops.
	 */
	public NativeResource registerNativeResource(Closeable closeable) {
		int resourceId = nextResourceId++;
		resources.put(resourceId, closeable);
		return () -> resourceId;
	}

	/**
	 * Forgets a registered resource without closing it.
	 */
	public void unregisterNativeResource(int resourceId) {
		resources.remove(resourceId);
	}

	private void closeResources() {
		// A copy, since closing a resource unregisters it.
		for (Closeable closeable : new ArrayList<>(resources.values())) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
