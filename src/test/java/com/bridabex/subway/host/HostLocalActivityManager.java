/*
 * Runs the activities embedded in an ActivityGroup or TabActivity under Robolectric by replacing
 * four LocalActivityManager methods. Each embedded record gets its own ActivityController, which
 * is kept in a static identity map from its first move out of INITIALIZING until performDestroy
 * removes it. moveToState drives that controller step by step, startActivity reuses it for a
 * repeated launch of the same component, and performPause and performDestroy end its lifecycle.
 * Record and manager fields are read and written by reflection.
 */
package com.bridabex.subway.host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import java.util.IdentityHashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import static org.robolectric.util.reflector.Reflector.reflector;

/** Host part: runs the embedded activities of ActivityGroup/TabActivity through Robolectric's ActivityController. */
@Implements(LocalActivityManager.class)
public class HostLocalActivityManager {
	private static final int INITIALIZING = 1, CREATED = 2, STARTED = 3, RESUMED = 4, DESTROYED = 5;
	/**
	 * Keyed by record identity and shared by every manager; a record with no entry has no
	 * controller, so pause and destroy skip the lifecycle calls.
	 */
	static final Map<Object, ActivityController<?>> controllers = new IdentityHashMap<>();
	@RealObject LocalActivityManager real;

	/**
	 * LocalActivityManager.startActivity, with ActivityThread's new-intent delivery (which knows nothing
	 * of these embedded activities here) done through the activity's controller.
	 */
	@Implementation
	protected android.view.Window startActivity(String id, Intent intent) {
		Map<String, Object> activities = ReflectionHelpers.getField(real, "mActivities");
		Object r = activities.get(id);
		Intent old = r == null ? null : ReflectionHelpers.getField(r, "intent");
		ActivityController<?> c = r == null ? null : controllers.get(r);
		// A relaunch counts as the same activity only when the record already has a controller and
		// both intents name the same component; an intent with no component always takes the
		// framework path.
		boolean sameActivity = c != null && old != null && intent.getComponent() != null
				&& intent.getComponent().equals(old.getComponent());
		if (sameActivity && ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
				|| c.get().getPackageManager().resolveActivity(intent, 0).activityInfo.launchMode != android.content.pm.ActivityInfo.LAUNCH_MULTIPLE)) {
			c.newIntent(intent);
			ReflectionHelpers.setField(r, "intent", intent);
			// Brings the reused activity to the manager's current state, then in single mode
			// records it as the resumed one.
			moveToState(r, ReflectionHelpers.getField(real, "mCurState"));
			if (ReflectionHelpers.getField(real, "mSingleMode")) ReflectionHelpers.setField(real, "mResumed", r);
			return ReflectionHelpers.getField(r, "window");
		}
		// Any other launch runs the framework's own startActivity through the Direct reflector,
		// which calls past this override.
		return reflector(Direct.class, real).startActivity(id, intent);
	}

	@org.robolectric.util.reflector.ForType(LocalActivityManager.class)
	interface Direct {
		@org.robolectric.util.reflector.Direct
		android.view.Window startActivity(String id, Intent intent);
	}

	@Implementation
	protected void moveToState(@org.robolectric.annotation.ClassName("android.app.LocalActivityManager$LocalActivityRecord") Object r, int desired) {
		int cur = ReflectionHelpers.getField(r, "curState");
		// Records in state 0 or DESTROYED are left as they are.
		if (cur == 0 || cur == DESTROYED) return;
		if (cur == INITIALIZING) {
			Intent intent = ReflectionHelpers.getField(r, "intent");
			Class<? extends Activity> cls;
			try { cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class); }
			catch (ClassNotFoundException e) { throw new RuntimeException(e); }
			// Attached with no saved state before create, so the parent and embedded id set below
			// are in place when onCreate runs.
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
			ReflectionHelpers.callInstanceMethod(c, "attach", ClassParameter.from(Bundle.class, null));
			Activity a = c.get();
			Activity parent = ReflectionHelpers.getField(real, "mParent");
			ReflectionHelpers.setField(Activity.class, a, "mParent", parent);
			org.robolectric.Shadows.shadowOf(a).setParent(parent);
			ReflectionHelpers.setField(Activity.class, a, "mEmbeddedID", ReflectionHelpers.getField(r, "id"));
			controllers.put(r, c);
			c.create().start().postCreate(null);
			ReflectionHelpers.setField(r, "activity", a);
			ReflectionHelpers.setField(r, "window", a.getWindow());
			// Create, start and postCreate leave it STARTED; the steps below go on from there, so
			// INITIALIZING to RESUMED adds resume and postResume.
			cur = STARTED;
		}
		ActivityController<?> c = controllers.get(r);
		if (cur == CREATED && desired > CREATED) { c.restart(); cur = STARTED; }
		if (cur == STARTED && desired == RESUMED) { c.resume().postResume(); cur = RESUMED; }
		// The steps run in order, so one call from RESUMED to CREATED pauses and then stops.
		if (cur == RESUMED && desired < RESUMED) { c.pause(); cur = STARTED; }
		if (cur == STARTED && desired == CREATED) { c.stop(); cur = CREATED; }
		ReflectionHelpers.setField(r, "curState", cur);
	}

	@Implementation
	protected void performPause(@org.robolectric.annotation.ClassName("android.app.LocalActivityManager$LocalActivityRecord") Object r, boolean finishing) {
		ActivityController<?> c = controllers.get(r);
		if (c != null) c.pause();
	}

	@Implementation
	protected android.view.Window performDestroy(@org.robolectric.annotation.ClassName("android.app.LocalActivityManager$LocalActivityRecord") Object r, boolean finish) {
		android.view.Window win = ReflectionHelpers.getField(r, "window");
		ActivityController<?> c = controllers.remove(r);
		if (c != null) {
			// Steps down from the recorded state before destroy: RESUMED is paused then stopped,
			// STARTED is only stopped.
			int cur = ReflectionHelpers.getField(r, "curState");
			if (cur == RESUMED) c.pause();
			if (cur >= STARTED) c.stop();
			c.destroy();
		}
		ReflectionHelpers.setField(r, "curState", DESTROYED);
		ReflectionHelpers.setField(r, "activity", null);
		ReflectionHelpers.setField(r, "window", null);
		// The window was read before the fields were cleared, so the caller still gets it.
		return win;
	}
}
