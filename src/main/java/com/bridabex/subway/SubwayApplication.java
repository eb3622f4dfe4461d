/*
 * Holds app-wide state for the process: the application context, resources, database manager,
 * typefaces, the activity currently in front and a map of pending timers, all set up in onCreate
 * before any static accessor is used. Images go through one lazily built Picasso instance whose
 * OkHttp disk cache is also read directly, so bundled drawables can stand in for, and size, remote
 * images until they are cached. Food images are returned at once from the cache or the bundled
 * resource while the network copy loads, and a callback updates the view and order item later.
 * resetApp clears stored state, schedules a relaunch and kills the process.
 */
package com.bridabex.subway;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.bridabex.subway.buildmeal.BuildViewActivity;
import com.bridabex.subway.dao.DatabaseManager;
import com.bridabex.subway.entities.OrderFoodItemEntity;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.AudioCacheManager;
import com.bridabex.subway.service.ItemExceptionCache;
import com.bridabex.subway.service.OrderService;
import com.bridabex.subway.service.ReachabilityManager;
import com.bridabex.subway.service.TlsSocketFactory;
import com.bridabex.subway.settings.SettingsStore;
import com.bridabex.subway.sync.AccountSync;
import com.bridabex.subway.utility.AudioHelper;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.DelayedTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class SubwayApplication extends Application {
	/**
	 * Set in onCreate from the package's FLAG_DEBUGGABLE bit, and it then picks logLevel: 5 when
	 * debuggable and 4 otherwise.
	 */
	public static boolean debuggable = false;
	public static boolean debugFlagUnused = false;
	public static int logLevel = 4;

	/**
	 * Created empty in onCreate and null until then.
	 */
	public static StringBuilder logBuffer;


	/**
	 * Set by activities on resume and cleared on pause; the image callbacks read it to skip
	 * updates when no activity is in front.
	 */
	static Activity currentActivity = null;
	/**
	 * Absolute path of the external files directory, or empty when external storage is
	 * unavailable, which getBitmapOptions treats as having no file.
	 */
	private static String externalFilesPath = "";

	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	public static void setCurrentActivity(Activity currentActivity) {
		SubwayApplication.currentActivity = currentActivity;
	}

	@Override
	public void onTerminate(){
		super.onTerminate();
		// After this, getDataManager returns null and scheduleTask fails on the null map, so
		// nothing may use them later.
		dataManager.close();
		dataManager = null;
		scheduledTimers.clear();
		scheduledTimers = null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext(); 
        // The timer map and cache directory are made first, since getPicasso and scheduleTask read
        // them.
        scheduledTimers = new HashMap<>();
        picassoCacheDir = new File(getApplicationContext().getCacheDir(), "picasso-cache");

        try {
        	// Tests the debuggable bit of the app's own flags; if the package lookup fails, the
        	// flag keeps its default of false.
        	debuggable = (0 != (getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));		
		} catch (PackageManager.NameNotFoundException e) {
			Logger.logError("Error calling SubwayApplication.onCreate Method params: " + Arrays.toString(new Object[] {}), e);
		}
        if (debuggable) {
        	logLevel = 5;
        } else {
        	logLevel = 4;
        }

        resources = this.getResources();
        // Installed early so that failures in the rest of start-up reach the crash handler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

        Utilities.setCrashlyticsUser();
        ReachabilityManager.getInstance();
		SubwayApplication.dataManager = new DatabaseManager(this.getApplicationContext());
		try {
			// If either font asset cannot be loaded, both fall back to the system normal and bold
			// faces, so the pair stays matched.
			regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeue.ttf");
			boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeueBold.ttf");
		} catch (Exception e) {
			regularTypeface = Typeface.defaultFromStyle(Typeface.NORMAL);
			boldTypeface = Typeface.defaultFromStyle(Typeface.BOLD);
		}

		// Determine external file location
		File storagePath = this.getExternalFilesDir(null);
		externalFilesPath = (storagePath == null) ? "" : storagePath.getAbsolutePath(); 
		
		logBuffer = new StringBuilder();
	}
	
	static Context appContext;
	
	private static DatabaseManager dataManager;
	private static Typeface regularTypeface;
	private static Typeface boldTypeface;
	
	private static Resources resources;
	/**
	 * One Timer per scheduled task, keyed by the task so that cancelTask can find and stop it.
	 */
	private static Map<DelayedTask, Timer> scheduledTimers;
	private static File picassoCacheDir;
    private static Picasso picassoInstance;
    // Picasso keeps targets weakly, so pending ones are held here until their callback runs.
    private static final Set<Target> pendingTargets = new HashSet<>();
    /**
     * Shared with loadCachedBitmap so cache reads use the same directory; getPicasso sets it, or
     * loadCachedBitmap builds it on demand if it runs first.
     */
    private static Downloader cacheDownloader;

    /**
     * Builds the shared Picasso once. The SSL context is initialised with null managers, so it
     * uses the platform defaults, and on API 19 and older its factory is wrapped in
     * TlsSocketFactory. Any exception is swallowed and leaves picassoInstance null, so the default
     * Picasso.with singleton is returned and the build is tried again on the next call.
     */
    private static Picasso getPicasso() {
        if (null == picassoInstance) {
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, null, null);
                SSLSocketFactory sslSocketFactory;
                if (Build.VERSION.SDK_INT <= 19) {
                    sslSocketFactory = new TlsSocketFactory(sslContext.getSocketFactory());
                } else {
                    sslSocketFactory = sslContext.getSocketFactory();
                }
                // The client keeps a disk cache of up to 50 MB in picassoCacheDir, which
                // loadCachedBitmap reads through this same downloader.
                OkHttpDownloader downloader = new OkHttpDownloader(new OkHttpClient().setSslSocketFactory(sslSocketFactory).setCache(new Cache(picassoCacheDir, 50L * 1024 * 1024)));
                // Set before the build, so cache reads use the TLS client even if building Picasso
                // then fails.
                cacheDownloader = downloader;
                picassoInstance = new Picasso.Builder(appContext).downloader(downloader).build();
            } catch (Exception e) {
            }
        }
        if (null == picassoInstance) {
            return Picasso.with(appContext);
        }
        return picassoInstance;
    }

	public static Context getAppContext(){
		return appContext;
	}
	
	public static DatabaseManager getDataManager() {
		return dataManager;
	}
	
	public static Typeface getRegularTypeface() {
		return regularTypeface;
	}
	
	public static Typeface getBoldTypeface() {
		return boldTypeface;
	}
	
	public static Resources getAppResources() {
		return SubwayApplication.resources;
	}

	public static void loadImage(ImageView view, String imgName) {
		loadImageInternal(false, view, imgName, false);
	} 

	public static void loadImage(ImageView view, String imgName, boolean smaller) {
		loadImageInternal(false, view, imgName, smaller);
	} 

	/**
	 * Loads a remote image into the view, with the bundled drawable of the same name as the
	 * placeholder. With usePhotos the base is the server URL plus /Photos, otherwise it is the
	 * images URL. A null or empty name clears the view instead.
	 */
	public static void loadImageInternal(boolean usePhotos, ImageView view, String imgName, boolean smaller) {
		if ((null != imgName) && (!imgName.equals(""))) {
			String baseUrl;
			String fileName = imgName;
	        int densityDpi = SubwayApplication.resources.getDisplayMetrics().densityDpi;
	        if (densityDpi >= DisplayMetrics.DENSITY_HIGH) {
				fileName = imgName.replace(".", "@2x.");
			}
	        
			Utilities.getInstance();
			int imgDrawable = Utilities.getDrawableResource(imgName);
			if (usePhotos) {
				baseUrl = SettingsStore.getInstance().getServerUrl() + "/Photos";
			} else {
				baseUrl = SettingsStore.getInstance().getImagesUrl();
			}
			String url = baseUrl.concat("/" + fileName);
			BitmapDrawable bitmap = (BitmapDrawable) appContext.getResources().getDrawable(imgDrawable);
			
			// The bundled image's pixel size fixes the size of the remote one so both look alike
			// on screen. The no_image fallback, or a bitmap with no size, leaves the remote image
			// unresized.
			if ( (null != bitmap) && (imgDrawable != R.drawable.no_image) && (bitmap.getBitmap().getWidth() > 0) && (bitmap.getBitmap().getHeight() > 0) ) {
				int height = bitmap.getBitmap().getHeight();
				int width = bitmap.getBitmap().getWidth();
				
				if (smaller) {
					// Example: a 200x120 placeholder is resized to 150x90 when smaller is set.
					SubwayApplication.getPicasso().load(url).resize((int) (width * .75), (int) (height * .75)).placeholder(imgDrawable).into(view);
				} else {
					SubwayApplication.getPicasso().load(url).resize(width, height).placeholder(imgDrawable).into(view);
				}
			} else {
				SubwayApplication.getPicasso().load(url).placeholder(imgDrawable).into(view);
			}
		} else {
			view.setImageBitmap(null);
		}
	} 
	
	/**
	 * Scales to width by height when both are positive, else multiplies the bitmap's width by h
	 * and its height by w. On OutOfMemoryError it runs a collection and tries once more, and if
	 * that also fails it returns the input bitmap unscaled.
	 */
	static Bitmap scaleBitmap(int width, int height, float h, float w, Bitmap loadedBitmap) {
		Bitmap t = loadedBitmap;
		try {
			if (width > 0 && height > 0) {
				t = Bitmap.createScaledBitmap(t, width, height, true);		
			} else {
				t = Bitmap.createScaledBitmap(t, (int)(t.getWidth() * h), (int)(t.getHeight() * w), true);
			}
		} catch (OutOfMemoryError e) {
			try {
				System.gc();
				if (width > 0 && height > 0) {
					t = Bitmap.createScaledBitmap(t, width, height, true);		
				} else {
					t = Bitmap.createScaledBitmap(t, (int)(t.getWidth() * h), (int)(t.getHeight() * w), true);
				}
			} catch (OutOfMemoryError e2) {
				Logger.logError("OutOfMemoryError while scaling image");
				t = loadedBitmap;
			}
		}
		return t;
	}

	/**
	 * Returns a bitmap right away, from the HTTP cache or else decoded from the bundled drawable,
	 * while the remote image loads in the background. With updateItems the load goes into a Target
	 * that later refreshes the order item and the view; without it the image is only fetched into
	 * the cache. The view is set here only when the image is already cached, and then with the
	 * unscaled bitmap. The returned bitmap is scaled when scale is true; scale is unboxed, so it
	 * must not be null.
	 */
	public static Bitmap loadFoodImage(ImageView view, String imgName, Boolean scale, int width, int height, final BuildViewActivity buildViewActivity, final OrderFoodItemEntity orderFoodItem, boolean updateItems) {
		// Without a positive width and height, a scaled image keeps its own size.
		final float h = 1;
		final float w = 1;
		Bitmap loadedBitmap = null;
		
		if ((null != imgName) && (!imgName.equals(""))) {
	        final int densityDpi = SubwayApplication.resources.getDisplayMetrics().densityDpi;
			String fileName = imgName;
	        if (densityDpi >= DisplayMetrics.DENSITY_HIGH) {
				fileName = imgName.replace(".", "@2x.");
			}
			Utilities.getInstance();
			int imgDrawable = Utilities.getDrawableResource(imgName);
			String baseUrl = SettingsStore.getInstance().getImagesUrl();
			String url = baseUrl.concat("/" + fileName);

			// A cache hit skips the network load entirely.
			loadedBitmap = loadCachedBitmap(url);
			if(loadedBitmap == null) {
				Target target = new Target() {
					private final BuildViewActivity activity = buildViewActivity;
					private final OrderFoodItemEntity entity = orderFoodItem;
					private final ImageView targetView = view;
					private final Boolean shouldScale = scale;
					private final int targetWidth = width;
					private final int targetHeight = height;
					private final float scaleX = h;
					private final float scaleY = w;

					@Override
					public final void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
						// Removed first so the target is released on every path, even when no
						// activity is in front.
						pendingTargets.remove(this);
						Activity ca = getCurrentActivity();
						if (ca != null) {
							// The order item is updated only when the loading activity is still
							// the one in front and still has an order.
							if (activity != null && BuildViewActivity.hasOrder() && activity.equals(ca) && entity != null) {
								activity.updateOrderItem(entity, false);
							}
							if (targetView != null) {
								Bitmap result;
								if (shouldScale) {
									result = scaleBitmap(targetWidth, targetHeight, scaleX, scaleY, bitmap);
								} else {
									result = bitmap;
								}
								targetView.setImageBitmap(result);
							}
						}
					}

					@Override
					public final void onBitmapFailed(Drawable errorDrawable) {
						pendingTargets.remove(this);
					}

					@Override
					public final void onPrepareLoad(Drawable placeHolderDrawable) {
					}
				};
				// Kept in pendingTargets until a callback runs; the fetch branch has no callback,
				// so nothing is held for it.
				if (updateItems) {
					pendingTargets.add(target);
					getPicasso().load(url).into(target);
				} else {
					getPicasso().load(url).fetch();
				}

				// Fall back to decoding the bundled resource while the image is not cached
				BitmapFactory.Options options = new BitmapFactory.Options();
                // Bundled images are treated as 120 dpi below high density and as 240 dpi
                // otherwise, and inScaled then scales them to the screen's density.
                options.inDensity = densityDpi < 240 ? 120 : 240;
				options.inTargetDensity = SubwayApplication.resources.getDisplayMetrics().densityDpi;
				if ((height > 0) && (width > 0)) {
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeResource(SubwayApplication.resources, imgDrawable, options);
					final int halfHeight = options.outHeight;
					final int halfWidth = options.outWidth;
					options.inSampleSize = 1;
					// Example: bounds of 400 high by 300 wide against a 100x100 request. Width 300
					// is not larger than height 400, so inSampleSize = round(300 / 100) = 3.
					if (halfHeight > height || halfWidth > width) {
						if (halfWidth > halfHeight) {
							options.inSampleSize = Math.round((float) halfHeight / (float) height);
						} else {
							options.inSampleSize = Math.round((float) halfWidth / (float) width);
						}
					}
				}
				// The bounds pass must be switched off again, otherwise the decode below would
				// return no bitmap.
				options.inJustDecodeBounds = false;
				options.inTempStorage = new byte[12 * 1024];
				options.inPurgeable = true;
				options.inInputShareable = true;
				options.inScaled = true;

				try {
					// After a second OutOfMemoryError, loadedBitmap stays null and the method
					// returns null.
					loadedBitmap = BitmapFactory.decodeResource(SubwayApplication.resources, imgDrawable, options);
				} catch (OutOfMemoryError e) {
					System.gc();
					try {
						loadedBitmap = BitmapFactory.decodeResource(SubwayApplication.resources, imgDrawable, options);
					} catch (OutOfMemoryError e2) {
						Logger.logError("OutOfMemoryError while loading image");
					}
				}
			} else if (view != null) {
				view.setImageBitmap(loadedBitmap);
			}
		}

		// A positive width and height give an exact size; otherwise the factors, both 1, produce a
		// same-size copy.
		if (null != loadedBitmap) {
			if (scale) {
				if ((width > 0) && (height > 0)) {
					try {
						loadedBitmap =Bitmap.createScaledBitmap(loadedBitmap, width, height, true);		
					} catch (OutOfMemoryError e) {
						System.gc();
						try {
							loadedBitmap =Bitmap.createScaledBitmap(loadedBitmap, width, height, true);		
						} catch (OutOfMemoryError e2) {
							Logger.logError("OutOfMemoryError while loading image");
						}
					}
				} else {
					try {
						loadedBitmap =Bitmap.createScaledBitmap(loadedBitmap, (int)(loadedBitmap.getWidth() * w), (int)(loadedBitmap.getHeight() * h), true);
					} catch (OutOfMemoryError e) {
						System.gc();
						try {
							loadedBitmap =Bitmap.createScaledBitmap(loadedBitmap, (int)(loadedBitmap.getWidth() * w), (int)(loadedBitmap.getHeight() * h), true);
						} catch (OutOfMemoryError e2) {
							Logger.logError("OutOfMemoryError while loading image");
						}
					}
				}
			}
		}
		return loadedBitmap;
	} 

	
	/**
	 * Asks the shared downloader for the URL with a fixed flag value. A ready bitmap in the
	 * response is returned as is; otherwise the response stream is decoded and closed. No
	 * response, or any exception, yields null.
	 */
	private static Bitmap loadCachedBitmap(String url) {
		if (null == cacheDownloader) {
			// Used only when getPicasso has not run yet; it points at the same cache directory.
			cacheDownloader = new OkHttpDownloader(picassoCacheDir);
		}
		Downloader okHttpDownloader = cacheDownloader;

		Bitmap bitmap = null;
		try {
			Downloader.Response response = okHttpDownloader.load(Uri.parse(url), 4);
			if (response == null) {
				return null;
			}

			if (response.getBitmap() != null) {
				return response.getBitmap();
			}
			
			InputStream is = response.getInputStream();
			try {
				bitmap = BitmapFactory.decodeStream(is, null, null);
			} finally {
				if (is != null) {
			        is.close();
				}
			}
		} catch (Exception e) {
			Logger.logError("Unable to retreive image from the cache");
		}
		return bitmap;
	} 

	/**
	 * Only the first two names are used, so the array needs at least two entries. Each non-empty
	 * name becomes a layer, taken from the cached remote image or, on a miss, from the bundled
	 * drawable of that name.
	 */
	public static void loadLayeredImage(ImageView view, final String[] imgNames) {
		Drawable[] drawables = new BitmapDrawable[2];
		for (int i = 0; i < 2; i++) {
			if (!TextUtils.isEmpty(imgNames[i])) {
				String name = imgNames[i];
	        	int densityDpi = SubwayApplication.resources.getDisplayMetrics().densityDpi;
		        if (densityDpi >= DisplayMetrics.DENSITY_HIGH) {
					name = name.replace(".", "@2x.");
				}

				String baseUrl = SettingsStore.getInstance().getImagesUrl();
				String url = baseUrl.concat("/" + name);

				Bitmap bitmap = loadCachedBitmap(url);
				if (bitmap == null) {
					Utilities.getInstance();
					drawables[i] = SubwayApplication.resources.getDrawable(Utilities.getDrawableResource(imgNames[i]));
				} else {
					drawables[i] = new BitmapDrawable(SubwayApplication.resources, bitmap);
				}
			}
		}
		setLayeredDrawable(view, drawables);
	}

	/**
	 * Drops null slots while keeping order: for an empty first name and a set second name, the
	 * result has one layer. With no layers at all, no_image is shown, so LayerDrawable is never
	 * built empty.
	 */
	private static void setLayeredDrawable(ImageView view, Drawable[] drawables) {
		int count = 0;
		for (int i = 0; i < 2; i++) {
			if (null != drawables[i]) {
				count++;
			}
		}
		Drawable[] actual = new Drawable[count];
		int pos = 0;
		for (int i = 0; i < 2; i++) {
			if (null != drawables[i]) {
				actual[pos++] = drawables[i];
			}
		}
		if (actual.length == 0) {
			actual = new Drawable[] { SubwayApplication.resources.getDrawable(R.drawable.no_image) };
		}
		LayerDrawable layerDrawable = new LayerDrawable(actual);
		
		if (null != view) {
			view.setImageDrawable(layerDrawable);
		}
	}	


    /**
     * Reads only the image bounds from the file, then scales them to the screen. Example: at 480
     * dpi the base is 240, so a 100-pixel height becomes 480 * 100 / 240 = 200. The multiply and
     * divide are done in int before rounding. Returns null if the file cannot be read.
     */
    private static BitmapFactory.Options decodeBoundsFromFile(File cachedFile) {
        FileInputStream fis = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            fis = new FileInputStream(cachedFile);
            BitmapFactory.decodeStream(fis, null, options);
            int densityDpi = SubwayApplication.resources.getDisplayMetrics().densityDpi;
            int compare = densityDpi < 240 ? 120 : 240;
            options.outHeight = Math.round(densityDpi * options.outHeight / compare);
            options.outWidth = Math.round(densityDpi * options.outWidth / compare);
            return options;
        } catch (Exception e) {
            Logger.logError("Error calling SubwayApplication.getBitmapOutput Method params: " + Arrays.toString(new Object[]{cachedFile}), e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

	public static BitmapFactory.Options getBitmapOptions(String image) {
		File cachedFile = (!externalFilesPath.equals("")) ? new File(externalFilesPath, image) : null;
		
		// Check if we have a file
		if ((null != cachedFile) && cachedFile.exists() && cachedFile.canWrite()) {
			decodeBoundsFromFile(cachedFile);
		}

		try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            Utilities.getInstance();
            BitmapFactory.decodeResource(SubwayApplication.resources, Utilities.getDrawableResource(image), options);
            // Bounds are scaled from 120 dpi to the screen: at 320 dpi a height of 50 gives
            // round(320 * 50 / 120.0) = 133.
            options.outHeight = (int) Math.round(SubwayApplication.resources.getDisplayMetrics().densityDpi * options.outHeight / 120.0);
            options.outWidth = (int) Math.round(SubwayApplication.resources.getDisplayMetrics().densityDpi * options.outWidth / 120.0);
            return options;
        } catch (Exception e) {
            Logger.logError("Error calling SubwayApplication.getBitmapOutput Method params: " + Arrays.toString(new Object[]{image}), e);
        }
        return null;
	}

	/*
	 * Public Methods
	 */ 
	public final void resetApp(boolean resetAll) {
		Logger.logVerbose("resetAndRestart");
		SettingsStore settings = SettingsStore.getInstance();

		Logger.logVerbose("resetAppWithOption");
		if (resetAll) {
			// Set a flag so that the app is reset on all launches
			SettingsStore settings1 = SettingsStore.getInstance();

			settings1.setAlwaysResetOnRestart(true);
			settings1.requestResetAllSettings();
			AudioCacheManager manager1 = AudioCacheManager.getInstance();
			manager1.clearCache();
		}

		settings.resetDickImageCacheCount();

		// Reset the account synchronization
		AccountSync.clearSession();
		OrderService.getInstance().reset();
		ItemExceptionCache.getInstance().clear();
		SessionManager.clearAll();

		// Flush the database
		appContext.deleteDatabase("SubwayAndroid");	

		AudioHelper.getInstance().stopPlayback();
		AudioCacheManager manager = AudioCacheManager.getInstance();
		manager.cancelPrefetch();

		manager = AudioCacheManager.getInstance();

		// Reboot
		AudioCacheManager.getInstance();
		// Callers run this on a new SubwayApplication, so the attached appContext is used, and the
		// restart alarm is set before the process is killed.
		AlarmManager mgr = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
		// The alarm is set before killProcess because nothing runs after it; the pending intent
		// relaunches the main activity.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis()+1000, PendingIntent.getActivity(appContext, 0, new Intent(appContext, SubwayMainActivity.class), PendingIntent.FLAG_IMMUTABLE));
		Process.killProcess(Process.myPid());
	}

	/**
	 * Requires onCreate to have run, since the timer map is created there. Scheduling the same
	 * task again replaces its map entry, so cancelTask then stops only the newest timer.
	 */
	public static void scheduleTask(final DelayedTask task) {
		Timer timer = new Timer();
		RefreshTimerTask timerTask = new RefreshTimerTask(task);
		timer.schedule(timerTask, ((DelayedTask)task).fireTime);
		scheduledTimers.put(task, timer);
	}

	/**
	 * A task that was never scheduled, or was already cancelled, has no timer and is ignored.
	 */
	public static void cancelTask(final DelayedTask task) {
		Timer timer = (Timer)scheduledTimers.get(task);
		if (null != timer) {
			timer.cancel();
			scheduledTimers.remove(task);
		}
	}
}
