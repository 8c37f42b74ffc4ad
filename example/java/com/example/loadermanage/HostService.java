// Example host (not part of the SDK): the loading app's Service, which hands its start to the
// SDK's floating window.
package com.example.loadermanage;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zaltaro.exitpop.FloatService;

/**
 * The SDK window is not a Service itself, so the host's Service forwards its start to it.
 */
public class HostService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return FloatService.getInstance(this).onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Only starting is supported; binding is not offered.
		return null;
	}
}
