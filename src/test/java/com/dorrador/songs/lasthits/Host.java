package com.dorrador.songs.lasthits;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The host's part that Android does and Robolectric does not: one live instance per service class,
 * the bound services' binders registered for bindService, started-service intents delivered to the
 * real services, AsyncTasks and loopers run until the app is quiet. Used by the start and the tests.
 */
public final class Host {
	/**
	 * One live instance per class, shared by service(), pump() and the tests until the next launch
	 * or self-stop.
	 */
	static final Map<Class<?>, Service> services = new HashMap<>();
	static PausedExecutorService tasks;
	/** Robolectric lists bindService intents with the started ones: these are not delivered */
	private static final List<Intent.FilterComparison> bindOnly = new ArrayList<>();
	/**
	 * Matched by identity, so an intent listed again is skipped while an equal but distinct intent
	 * is still delivered.
	 */
	private static final Set<Intent> seen = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * This is never reset, so start ids keep rising across launches.
	 */
	private static int startId;

	private Host() {
	}

	/**
	 * The support library's broadcast manager and the cache registry outlive a test: screens and services of
	 * earlier tests would hear this one's broadcasts. A test that registers receivers before launch calls this first.
	 */
	static void reset() {
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static ActivityController<Audio573054> launch() throws Exception {
		return launch(new Intent());
	}

	/** Launches the manifest's launcher activity, its intent carrying these extras, with the audio and cache services bindable. */
	@SuppressWarnings("unchecked")
	static ActivityController<Audio573054> launch(Intent extras) throws Exception {
		// Each launch starts with new service instances.
		services.clear();
		Object broadcasts = ReflectionHelpers.getStaticField(LocalBroadcastManager.class, "mInstance");
		// A broadcast manager bound to an earlier application would deliver to receivers of
		// earlier tests.
		if (broadcasts != null && ReflectionHelpers.getField(broadcasts, "mAppContext") != app()) {
			reset();
		}
		tasks = new PausedExecutorService();
		// AsyncTasks wait on this executor until pump runs them.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		// The intents the screen binds with: the audio service's START and PLAY, and the cache service
		AudioService audio = service(AudioService.class);
		Intent start = new Intent("com.dorrador.songs.lasthits.audio.action.START", null, app(), AudioService.class);
		Intent cache = new Intent(app(), AudioCacheService.class);
		bindOnly.clear();
		// FilterComparison compares action, data, type, component and categories, but not extras.
		bindOnly.add(new Intent.FilterComparison(start));
		bindOnly.add(new Intent.FilterComparison(cache));
		// The binders are registered before setup() runs the lifecycle that binds to them.
		for (Intent bind : new Intent[]{start, new Intent(audio.getPlayAction(), null, app(), AudioService.class), cache}) {
			shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
					service((Class<? extends Service>)Class.forName(bind.getComponent().getClassName())).onBind(bind));
		}
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()).putExtras(extras);
		Class<Audio573054> cls = (Class<Audio573054>)Class.forName(launch.getComponent().getClassName());
		ActivityController<Audio573054> controller = Robolectric.buildActivity(cls, launch).setup();
		pump();
		return controller;
	}

	@SuppressWarnings("unchecked")
	static <T extends Service> T service(Class<T> cls) {
		Service s = services.get(cls);
		if (s == null) {
			// Services are created lazily, and onCreate runs once per instance.
			s = Robolectric.buildService(cls).create().get();
			services.put(cls, s);
		}
		return (T)s;
	}

	/** Runs started services, AsyncTasks and the loopers until nothing is left to do. */
	static void pump() {
		// The cap of 100 rounds stops a loop that never goes quiet. pump then returns without an
		// error.
		for (int round = 0; round < 100; round++) {
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
			Intent intent;
			while ((intent = shadowOf(app()).getNextStartedService()) != null) {
				// playTrack binds with the intent it has just started the service with
				if (!seen.add(intent) || bindOnly.contains(new Intent.FilterComparison(intent))) {
					continue;
				}
				try {
					Class<?> cls = Class.forName(intent.getComponent().getClassName());
					service((Class<? extends Service>)cls).onStartCommand(intent, 0, ++startId);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				busy = true;
			}
			// This takes a copy, because entries are removed below and services can be created
			// while intents run.
			for (Map.Entry<Class<?>, Service> e : services.entrySet().toArray(new Map.Entry[0])) {
				if (e.getValue() instanceof IntentService) {
					// Idling the service's private looper runs its queued onHandleIntent calls.
					Looper looper = ReflectionHelpers.getField(e.getValue(), "mServiceLooper");
					shadowOf(looper).idle();
					// An IntentService stops itself once its queue is empty: a later intent meets a new instance
					if (shadowOf(e.getValue()).isStoppedBySelf()) {
						e.getValue().onDestroy();
						services.remove(e.getKey());
					}
				}
			}
			// runAll returns how many tasks ran. Any task may queue more work.
			if (tasks != null && tasks.runAll() > 0) {
				busy = true;
			}
			ShadowLooper.idleMainLooper();
			// The app is quiet only when nothing ran this round and no started service is waiting.
			if (!busy && shadowOf(app()).peekNextStartedService() == null) {
				return;
			}
		}
	}
}
