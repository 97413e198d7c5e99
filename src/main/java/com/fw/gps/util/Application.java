/*
 * Keeps a list of the app's live activities so that exit or logout can finish them all, and caches
 * the last device list in a static JSON array. onCreate stores the singleton and registers
 * lifecycle callbacks that add each activity when it is created and remove it when it is
 * destroyed. The device array is static, set to null again on each process start, and has two
 * getter and two setter names that share one value.
 */
package com.fw.gps.util;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

/**
 * The app: keeps every live screen it creates (listed on creation, dropped when destroyed) so that
 * logging out or leaving can finish them all, and the
 * device list last received from the server.
 */
public class Application extends android.app.Application {

	/**
	 * Set in onCreate, so getInstance returns null until the framework has created the application
	 * object.
	 */
	private static Application instance;

	/**
	 * Static, so every screen shares one value and it outlives any single activity; it is null
	 * until a setter stores a list.
	 */
	private static JSONArray deviceArray;

	/**
	 * Holds activities in creation order, so exit finishes the oldest first; lifecycle callbacks
	 * run on the main thread, which is where it is changed.
	 */
	private final List<Activity> activities = new LinkedList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Clears any list left in the static field, so a new process starts with no cached
		// devices.
		deviceArray = null;
		// These callbacks fire for every activity in the process, not only BaseActivity
		// subclasses, so no screen needs to register itself.
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle state) { addActivity(activity); }
			public void onActivityStarted(Activity activity) {}
			public void onActivityResumed(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
			public void onActivityDestroyed(Activity activity) { removeActivity(activity); }
		});
	}

	public static Application getInstance() {
		return instance;
	}

	public void addActivity(Activity activity) {
		// The contains check keeps each activity listed once, so exit never finishes the same
		// activity twice.
		if (!activities.contains(activity)) activities.add(activity);
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/** Finishes every listed screen. */
	public void exit() {
		// Loops over a copy, so a removeActivity call that changes the list during the loop cannot
		// break the iteration.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		// Empties the list at once; when the destroy callbacks arrive later, their removeActivity
		// calls find nothing and do nothing.
		activities.clear();
	}

	public void onLogout() {
		exit();
	}

	/** The cached device array; null until the first list arrives. */
	public static JSONArray getDeviceList() {
		return deviceArray;
	}

	public static JSONArray getDeviceArray() {
		return getDeviceList();
	}

	/** Stores the devices of a GetDeviceList reply (the reply's text comes along unused). */
	public void setDeviceList(JSONArray devices, String reply) {
		// Replaces the cached array outright; passing null makes getDeviceList return null again.
		deviceArray = devices;
	}

	public void setDeviceArray(JSONArray devices, String reply) {
		setDeviceList(devices, reply);
	}
}
