/*
 * Counts bound clients under the binder's lock and hands ExecuteService to them through
 * LocalBinder; subclasses can ask hasBoundClients whether any client is still bound.
 */
package net.ixletro.android.tasker;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/** Base of ExecuteService: a local binder hands the running service to bound clients, and binds are counted. */
public abstract class MyService extends Service {
	private int boundClients = 0;

	public class LocalBinder extends Binder {
		public ExecuteService getService() {
			// Casting the outer instance throws ClassCastException for any subclass other than
			// ExecuteService.
			return (ExecuteService) MyService.this;
		}
	}

	private final IBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		// The binder also serves as the lock for the count.
		synchronized(binder) {
			boundClients++;
		}
		return binder;
	}

	@Override
	public void onRebind(Intent intent) {
		synchronized(binder) {
			boundClients++;
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		synchronized(binder) {
			boundClients--;
		}
		// ask for onRebind, so a later client is counted again
		return true;
	}

	final boolean hasBoundClients() {
		synchronized(binder) {
			return boundClients > 0;
		}
	}
}
