/*
 * Robolectric shadows, one per nested class, each bound to its target by @Implements. The tab
 * shadows follow the framework hierarchy (TabActivity extends ActivityGroup, which extends
 * Activity, hence ShadowActivity) and declare nothing, while the sandbox shadow replaces one
 * static check.
 */
package com.fw.gps.xinmai.yunyeliankong;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Empty shadows that replace Robolectric's fakes of the tab classes, so that the framework's
 * own code creates and switches the tabs' screens, as on a device.
 */
public class TabShadows {

	@Implements(ActivityGroup.class)
	public static class ActivityGroupShadow extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ActivityGroupShadow {
	}

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	/**
	 * TabSpec is not a View, so its shadow has no base class.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	/** Under Robolectric the real check meets a null system context; no intent is a sandbox's. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class SdkSandboxShadow {
		/**
		 * Being static, this replaces the framework's static call itself, and both arguments go
		 * unused.
		 */
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
