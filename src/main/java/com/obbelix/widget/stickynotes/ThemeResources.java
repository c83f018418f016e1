/*
 * Looks up named integers, booleans and ids in another package's resources. The constructor
 * resolves that package's Resources once; every lookup then goes through getResourceId, which
 * returns 0 whenever resources is null, and the typed getters read a value only when that id is
 * non-zero.
 */
package com.obbelix.widget.stickynotes;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

/**
 * Resources of a theme pack (an installed package, or this app for the built-in pack), read through
 * PackageManager.getResourcesForApplication. A pack that is not installed has no resources: every id
 * is 0 and it counts no holders and no backgrounds.
 */
public class ThemeResources {
	private final String packageName;
	private Resources resources;

	public ThemeResources(Context context, String packageName) {
		this.packageName = packageName;
		try {
			resources = context.getPackageManager().getResourcesForApplication(packageName);
		} catch (PackageManager.NameNotFoundException | RuntimeException e) {
			// Any failure, not only a missing package, leaves resources null, which every lookup
			// treats as empty.
			resources = null;
		}
	}

	/** The pack's id of name and type ("layout", "id"), 0 when it has none. */
	public int getResourceId(String name, String type) {
		if (resources == null || name == null) return 0;
		// getIdentifier returns 0 when the name is not found, the same value as the null cases.
		return resources.getIdentifier(name, type, packageName);
	}

	public int getHoldersCount() {
		return getInteger("holders_count");
	}

	public int getBgsCount() {
		return getInteger("bgs_count");
	}

	/** A pack may declare the bool "requires_market_install"; packs without it don't. */
	public boolean requiresMarketInstall() {
		int id = getResourceId("requires_market_install", "bool");
		// A non-zero id implies resources is non-null, so getBoolean runs only after a successful
		// lookup.
		return id != 0 && resources.getBoolean(id);
	}

	private int getInteger(String name) {
		int id = getResourceId(name, "integer");
		return id == 0 ? 0 : resources.getInteger(id);
	}
}
