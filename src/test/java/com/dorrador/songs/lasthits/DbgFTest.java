package com.dorrador.songs.lasthits;
import static org.robolectric.Shadows.shadowOf;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
@RunWith(RobolectricTestRunner.class)
public class DbgFTest {
	@Test public void t() throws Exception {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		Host.services.clear();
		Host.tasks = new org.robolectric.android.util.concurrent.PausedExecutorService();
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Host.tasks);
		for (Class c : new Class[]{AudioService.class, AudioCacheService.class})
			shadowOf(Host.app()).setComponentNameAndServiceForBindService(new android.content.ComponentName(Host.app(), c), Host.service(c).onBind(new Intent(Host.app(), c)));
		Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
		Robolectric.buildActivity(Audio573054.class, launch).setup();
		for (int r = 0; r < 20; r++) {
			Intent i;
			while ((i = shadowOf(Host.app()).getNextStartedService()) != null) { System.out.println("STARTED " + i + " " + i.getExtras()); try { Host.service((Class)Class.forName(i.getComponent().getClassName())).onStartCommand(i, 0, 1);} catch (Throwable t) { t.printStackTrace(System.out);} }
			for (android.app.Service s : Host.services.values().toArray(new android.app.Service[0])) if (s instanceof android.app.IntentService) shadowOf((android.os.Looper)org.robolectric.util.ReflectionHelpers.getField(s, "mServiceLooper")).idle();
			Host.tasks.runAll();
			org.robolectric.shadows.ShadowLooper.idleMainLooper();
		}
	}
}
