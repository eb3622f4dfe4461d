package com.bridabex.subway.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host part: plays Android's role for the app under Robolectric. It starts the launcher activity,
 * follows every startActivity/startActivityForResult and finish/setResult (creating the next activity,
 * delivering results back), runs the main looper and lets background work run, and finds, taps and
 * types into the foreground screen's views. The start (AppHost) and the tests drive the app through it.
 */
public class AppDriver {
	private static class Entry {
		final ActivityController<? extends Activity> controller;
		final IntentForResult request;
		/** False while another activity started after it in the same go covers it: Android creates it when it comes to the top. */
		boolean created;

		Entry(ActivityController<? extends Activity> controller, IntentForResult request) {
			this.controller = controller;
			this.request = request;
		}
	}

	private final List<Entry> stack = new ArrayList<>();
	private final java.util.Set<Activity> childrenFinished = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
	private String lastToast;
	private int leftShown;
	/** The intents the app started that leave it (a call, directions, e-mail, the market, a browser, another app's screen), in order. */
	public final List<Intent> leftApp = new ArrayList<>();

	/** Launches the activity as the launcher would and lets the app settle. */
	public AppDriver start(Class<? extends Activity> launcher) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		watchStarts();
		// a focused view stays in the shown screen, so keys reach it (a tab's screen gets back)
		instrumentation().setInTouchMode(false);
		push(Robolectric.buildActivity(launcher, intent), null);
		createTop();
		settle();
		return this;
	}

	/**
	 * The app's process ended: as Android does, its windows are gone and, given an intent, the application
	 * is created anew (a new process opens the database afresh), then the intent's activity runs.
	 */
	public AppDriver restart(Intent intent) {
		stack.clear();
		ShadowProcess.clearKilledProcesses();
		ShadowDialog.reset();
		if (intent == null) return this;
		RuntimeEnvironment.getApplication().onCreate();
		push(Robolectric.buildActivity(activityClass(intent), intent), null);
		createTop();
		return this;
	}

	private static android.app.Instrumentation instrumentation() {
		return ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getActivityThread(), "getInstrumentation");
	}

	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("no activity " + intent.getComponent(), e);
		}
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	/** The top activity, or the child activity a tab or group shows in it. */
	public Activity foreground() {
		Activity a = top();
		while (a instanceof android.app.ActivityGroup) {
			Activity child = ((android.app.ActivityGroup) a).getLocalActivityManager().getCurrentActivity();
			if (child == null) break;
			a = child;
		}
		return a;
	}

	private void push(ActivityController<? extends Activity> c, IntentForResult request) {
		Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null && below.created) below.controller.pause().stop();
		stack.add(new Entry(c, request));
	}

	/** Creates the top activity when it isn't yet (the one below it was paused and stopped as it was pushed). */
	private void createTop() {
		Entry t = stack.get(stack.size() - 1);
		if (t.created) return;
		t.created = true;
		t.controller.setup().visible();
	}

	/** The top activity is recreated, as on a configuration change the app doesn't handle itself. */
	public void recreateTop() {
		stack.get(stack.size() - 1).controller.recreate();
		settle();
	}

	/** Runs the main looper, background work and activity changes until the app is quiet (at most a minute). */
	public void settle() {
		long end = System.currentTimeMillis() + 60000;
		// a thread may post to the main looper and end just before the check: then the looper isn't idle
		for (int quiet = 0; (quiet < 4 || appThreadBusy() || !shadowOf(Looper.getMainLooper()).isIdle())
				&& System.currentTimeMillis() < end; ) {
			boolean changed = step();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			sleep(20);
			changed |= step();
			quiet = changed ? 0 : quiet + 1;
		}
	}

	/**
	 * True while another thread runs the app's code (a background task, a request, a timer's work),
	 * loads an image, or a one-shot timer task is due within five seconds.
	 */
	private static boolean appThreadBusy() {
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			if (e.getKey() == Thread.currentThread() || !e.getKey().isAlive()) continue;
			if (timerDue(e.getKey())) return true;
			// an app thread just started shows no frames until the (busy) machine first runs it
			if (e.getKey().getClass().getName().startsWith("com.bridabex.subway.")) return true;
			for (StackTraceElement frame : e.getValue()) {
				String cls = frame.getClassName();
				if (cls.startsWith("com.bridabex.subway.") && !cls.startsWith("com.bridabex.subway.host.")
						|| cls.equals("com.squareup.picasso.BitmapHunter")) return true;
			}
		}
		return false;
	}

	/** Lets time pass: the main looper's clock moves on and background threads run meanwhile. */
	public void waitMs(long ms) {
		for (long t = 0; t < ms; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			sleep(20);
			step();
		}
		settle();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private boolean step() {
		shadowOf(Looper.getMainLooper()).idle();
		if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
			// the app's own restart (resetApp) ended the process: Android starts the app anew as its alarm fires
			ScheduledAlarm alarm = shadowOf((android.app.AlarmManager) RuntimeEnvironment.getApplication().getSystemService("alarm")).getNextScheduledAlarm();
			restart(alarm == null ? null : shadowOf(alarm.operation).getSavedIntent());
			return true;
		}
		boolean changed = false;
		if (stack.isEmpty()) return false;
		// Robolectric hands out the started activities last first: take them all, then stack them in the order
		// they were started, as Android does; only the last one is created now, each one below it when it
		// comes to the top.
		List<IntentForResult> started = new ArrayList<>();
		for (IntentForResult next; (next = shadowOf(top()).getNextStartedActivityForResult()) != null; ) {
			shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
			started.add(0, next);
		}
		for (IntentForResult next : started) {
			Intent intent = next.intent;
			// implicit intents (dial, browser, e-mail) and another app's screen (a maps app) leave the app
			if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(org.robolectric.RuntimeEnvironment.getApplication().getPackageName())) {
				leftApp.add(intent);
				continue;
			}
			Class<? extends Activity> cls = activityClass(intent);
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
				for (int i = stack.size() - 1; i > 0 && !cls.isInstance(top()); i--) {
					Entry gone = stack.remove(stack.size() - 1);
					if (gone.created) gone.controller.pause().stop().destroy();
				}
				if (cls.isInstance(top())) {
					Entry found = stack.get(stack.size() - 1);
					if (found.created) found.controller.newIntent(intent);
					changed = true;
					continue;
				}
			}
			push(Robolectric.buildActivity(cls, intent), next);
			changed = true;
		}
		if (changed) createTop();
		// A group's child that finishes tells its group, as Activity.finish does (Robolectric's only marks it).
		for (Activity a = top(); a instanceof android.app.ActivityGroup; ) {
			Activity child = ((android.app.ActivityGroup) a).getLocalActivityManager().getCurrentActivity();
			if (child != null && child.isFinishing() && childrenFinished.add(child)) {
				a.finishFromChild(child);
				changed = true;
				break;
			}
			a = child;
		}
		while (stack.size() > 0 && top().isFinishing()) {
			Entry done = stack.remove(stack.size() - 1);
			Activity act = done.controller.get();
			int code = shadowOf(act).getResultCode();
			Intent data = shadowOf(act).getResultIntent();
			done.controller.pause().stop().destroy();
			changed = true;
			if (stack.isEmpty()) break;
			Entry below = stack.get(stack.size() - 1);
			boolean fresh = !below.created;
			if (fresh) {
				below.created = true;
				below.controller.create().start().postCreate(null);
			}
			if (done.request != null && done.request.requestCode >= 0) {
				deliverResult(below.controller.get(), done.request.intent, code, data);
			}
			if (fresh) {
				below.controller.resume().visible().topActivityResumed(true);
			} else {
				below.controller.restart().resume().visible();
			}
		}
		return changed;
	}

	/**
	 * Notes who asks for each start, as Android's activity manager does (resultTo, resultWho): a group's
	 * child starts through its group (Activity.startActivityFromChild), and the result goes to the group,
	 * which hands it to that child. Robolectric's own log of starts keeps no child id for these.
	 */
	private void watchStarts() {
		instrumentation().addMonitor(new android.app.Instrumentation.ActivityMonitor() {
			@Override
			public android.app.Instrumentation.ActivityResult onStartActivity(android.content.Context who, Intent intent, android.os.Bundle options) {
				String child = null;
				for (StackTraceElement f : new Throwable().getStackTrace()) {
					if (f.getMethodName().contains("startActivityFromChild") && who instanceof android.app.ActivityGroup) {
						child = ((android.app.ActivityGroup) who).getLocalActivityManager().getCurrentId();
					}
				}
				if (who instanceof Activity) askers.put(intent, new Asker((Activity) who, child));
				return null;
			}
		});
	}

	private static class Asker {
		final Activity receiver;
		final String who;

		Asker(Activity receiver, String who) {
			this.receiver = receiver;
			this.who = who;
		}
	}

	private final java.util.Map<Intent, Asker> askers = new java.util.IdentityHashMap<>();

	/**
	 * Delivers a result as Android does: to the activity that asked, which is the top-level activity
	 * or, for a request made inside a tab group, the group's child of that id (any depth).
	 */
	private void deliverResult(Activity below, Intent request, int code, Intent data) {
		Object shadowInstrumentation = org.robolectric.shadow.api.Shadow.extract(instrumentation());
		Object target = ReflectionHelpers.callInstanceMethod(shadowInstrumentation, "getTargetAndRequestCodeForIntent",
				ClassParameter.from(Intent.class, request));
		String who = ReflectionHelpers.getField(target, "target");
		int requestCode = ReflectionHelpers.getField(target, "requestCode");
		Activity receiver = who == null ? below : groupHolding(below, who);
		Asker asker = askers.remove(request);
		if (asker != null && who == null) {
			Activity a = asker.receiver;
			while (a != null && a != below) a = a.getParent();
			if (a == below) {
				receiver = asker.receiver;
				who = asker.who;
			}
		}
		if (receiver == null) return;
		if (who == null) {
			shadowOf(receiver).internalCallDispatchActivityResult(null, requestCode, code, data);
		} else {
			// the group's own dispatch (ActivityGroup overrides it) hands the result to its child of that id;
			// Robolectric's helper would go around it and lose the result
			ReflectionHelpers.callInstanceMethod(receiver, "dispatchActivityResult", ClassParameter.from(String.class, who),
					ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, code), ClassParameter.from(Intent.class, data),
					ClassParameter.from(android.app.ComponentCaller.class, null), ClassParameter.from(String.class, "ACTIVITY_RESULT"));
		}
	}

	private static Activity groupHolding(Activity a, String who) {
		if (!(a instanceof android.app.ActivityGroup)) return null;
		android.app.LocalActivityManager lam = ((android.app.ActivityGroup) a).getLocalActivityManager();
		if (lam.getActivity(who) != null) return a;
		java.util.Map<String, ?> children = ReflectionHelpers.getField(lam, "mActivities");
		for (String id : children.keySet()) {
			Activity found = groupHolding(lam.getActivity(id), who);
			if (found != null) return found;
		}
		return null;
	}

	/** The device's position: location permission granted, GPS on, this fix as the last known one. */
	public AppDriver location(double latitude, double longitude) {
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION);
		android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(fix);
		return this;
	}

	/** The dialog on top, when one shows. */
	public Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) return shown.get(i);
		}
		return null;
	}

	private View root() {
		Dialog d = dialog();
		return d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
	}

	public View find(String key) {
		return find(key, 1);
	}

	/** The n-th (from 1) of the views findAll finds. */
	public View find(String key, int n) {
		List<View> found = findAll(key);
		if (found.size() < n) throw new IllegalArgumentException("no view '" + key + "' " + n + " on " + describe());
		return found.get(n - 1);
	}

	/** The shown views with this id name, else with this text (exact, then contained; case ignored), in order. */
	public List<View> findAll(String key) {
		List<View> views = new ArrayList<>(), found = new ArrayList<>();
		collect(root(), views);
		for (int pass = 0; pass < 3 && found.isEmpty(); pass++) {
			for (View v : views) {
				String text = v instanceof TextView ? ((TextView) v).getText().toString().trim().toLowerCase() : null;
				if (pass == 0 ? key.equals(idName(v)) : text != null && (pass == 1 ? text.equals(key.toLowerCase()) : text.contains(key.toLowerCase()))) found.add(v);
			}
		}
		return found;
	}

	/** The text of a shown text view, found as find finds it. */
	public String text(String key) {
		return ((TextView) find(key)).getText().toString();
	}

	private static void collect(View v, List<View> out) {
		if (!v.isShown()) return;
		out.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
		}
	}

	private static String idName(View v) {
		if (v.getId() == View.NO_ID) return null;
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static boolean timerDue(Thread t) {
		if (!t.getClass().getName().equals("java.util.TimerThread")) return false;
		Object queue = ReflectionHelpers.getField(t, "queue");
		synchronized (queue) {
			Object[] tasks = ReflectionHelpers.getField(queue, "queue");
			int size = ReflectionHelpers.getField(queue, "size");
			for (int i = 1; i <= size; i++) {
				long period = ReflectionHelpers.getField(tasks[i], "period");
				long next = ReflectionHelpers.getField(tasks[i], "nextExecutionTime");
				if (period == 0 && next - System.currentTimeMillis() < 5000) return true;
			}
		}
		return false;
	}

	public AppDriver tap(String key) {
		return tap(key, 1);
	}

	/** Taps the n-th match as a finger would: its own click handler, else the list row it sits in, else its clickable parent. */
	public AppDriver tap(String key, int n) {
		View v = find(key, n);
		View t = v;
		while (t != null && !t.hasOnClickListeners() && !(t instanceof CompoundButton) && !(t.getParent() instanceof AdapterView)) {
			t = t.getParent() instanceof View ? (View) t.getParent() : null;
		}
		if (!(t != null ? t : v).isEnabled()) {
			// a finger on a disabled control does nothing
		} else if (t != null && t.getParent() instanceof AdapterView && !t.hasOnClickListeners()) {
			AdapterView<?> list = (AdapterView<?>) t.getParent();
			int pos = list.getPositionForView(t);
			list.performItemClick(t, pos, list.getItemIdAtPosition(pos));
		} else {
			(t != null ? t : v).performClick();
		}
		settle();
		return this;
	}

	/** Taps the tab bar's tab at the index (the tab activity below any screens opened over it). */
	public AppDriver tab(int index) {
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity a = stack.get(i).controller.get();
			if (a instanceof android.app.TabActivity) {
				((android.app.TabActivity) a).getTabWidget().getChildTabViewAt(index).performClick();
				break;
			}
		}
		settle();
		return this;
	}

	public AppDriver type(String key, String text) {
		View v = find(key);
		v.requestFocus();
		((TextView) v).setText(text);
		v.clearFocus();
		settle();
		return this;
	}

	/** The keyboard's action key in the field: the action the field gives a keyboard. */
	public AppDriver enter(String key) {
		TextView v = (TextView) find(key);
		v.requestFocus();
		EditorInfo info = new EditorInfo();
		v.onCreateInputConnection(info).performEditorAction(info.imeOptions & EditorInfo.IME_MASK_ACTION);
		settle();
		return this;
	}

	/** A finger put on the view's centre and lifted dx, dy pixels away, in its window. */
	public AppDriver drag(String key, int dx, int dy) {
		View v = find(key);
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		root().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		root().dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		settle();
		return this;
	}

	/** The back key, dispatched to the focused window as Android does (a tab's child gets it through its group). */
	public AppDriver back() {
		Dialog d = dialog();
		if (d != null) {
			d.onBackPressed();
		} else {
			Activity a = top();
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		settle();
		return this;
	}

	/** The foreground screen: activity, then each shown view with an id or text (id name, class, text). */
	public String describe() {
		StringBuilder sb = new StringBuilder();
		Activity f = foreground();
		sb.append("== ").append(f == null ? "(no activity)" : f.getClass().getName());
		Dialog d = dialog();
		if (d != null) sb.append("  [dialog ").append(d.getClass().getSimpleName()).append(']');
		sb.append('\n');
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && !toast.equals(lastToast)) sb.append("toast: ").append(toast).append('\n');
		lastToast = toast;
		for (; leftShown < leftApp.size(); leftShown++) {
			Intent i = leftApp.get(leftShown), offered = i.getParcelableExtra(Intent.EXTRA_INTENT); // a chooser's
			i = offered != null ? offered : i;
			sb.append("left app: ").append(i.getAction()).append(' ').append(i.getData() != null ? i.getData()
					: java.util.Arrays.toString(i.getStringArrayExtra(Intent.EXTRA_EMAIL)) + " " + i.getStringExtra(Intent.EXTRA_SUBJECT)).append('\n');
		}
		if (stack.isEmpty()) return sb.toString();
		List<View> views = new ArrayList<>();
		collect(root(), views);
		for (View v : views) {
			String id = idName(v);
			CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
			if (id == null && (text == null || text.length() == 0)) continue;
			sb.append("  ").append(id == null ? "-" : id).append(' ').append(v.getClass().getSimpleName());
			if (text != null && text.length() > 0) sb.append(" \"").append(text.toString().replace('\n', ' ')).append('"');
			if (v instanceof CompoundButton) sb.append(((CompoundButton) v).isChecked() ? " [on]" : " [off]");
			sb.append('\n');
		}
		return sb.toString();
	}

	/** Draws the screen (and a dialog over it) into a PNG file. */
	public void shot(String file) throws IOException {
		View decor = top().getWindow().getDecorView();
		int w = Math.max(decor.getWidth(), 1), h = Math.max(decor.getHeight(), 1);
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		decor.draw(canvas);
		Dialog d = dialog();
		if (d != null) {
			View dv = d.getWindow().getDecorView();
			canvas.save();
			canvas.translate(Math.max(0, (w - dv.getWidth()) / 2f), Math.max(0, (h - dv.getHeight()) / 2f));
			dv.draw(canvas);
			canvas.restore();
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
