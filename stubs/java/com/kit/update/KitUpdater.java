// Stand-in for the loading app's kit updater (com.kit.update): the SDK keeps its state in the
// preferences given here, and asks it to check for a newer kit, which this stand-in only logs.
package com.kit.update;

import android.content.Context;
import android.content.SharedPreferences;

public class KitUpdater {

	public static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("kit_update", Context.MODE_PRIVATE);
	}

	public static void checkKitUpdate(Context context, boolean silent) {
		System.out.println("KitUpdater.checkKitUpdate(" + silent + ")");
	}
}
