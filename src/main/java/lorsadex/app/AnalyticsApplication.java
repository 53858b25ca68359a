package lorsadex.app;

import android.app.Application;

import com.google.android.gms.internal.gtm.zzbx;
import com.google.android.gms.internal.gtm.zzfs;
import com.google.android.gms.internal.gtm.zzft;

import java.util.List;

public class AnalyticsApplication extends Application {
	public z1.g_2 tracker = null;

	public synchronized z1.g_2 getTracker() {
		if (this.tracker == null) {
			// Reading this static list makes sure the analytics class is initialised
			List pending = z1.b_2.j;
			z1.h_2 analytics = zzbx.zzg(this).zzc();
			z1.g_2 newTracker;
			synchronized (analytics) {
				newTracker = new z1.g_2(analytics.d, null, null);
				zzft config = (zzft) new zzfs(analytics.d).zza(R.xml.global_tracker);
				if (config != null) {
					newTracker.k(config);
				}
				newTracker.zzW();
			}
			this.tracker = newTracker;
		}
		return this.tracker;
	}
}
