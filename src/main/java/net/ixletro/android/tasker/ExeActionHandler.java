/*
 * Runs JavaScript actions one at a time on a dedicated looper thread, so a long script blocks only
 * this thread. A start message builds a JsEngine, publishes it in the service's shared jsiEngines
 * map under its id, then runs it. A timeout message stops the engine only if it is still in that
 * map. Every access to jsiEngines locks the map, because other threads also read and change it.
 */
package net.ixletro.android.tasker;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * Runs JavaScript actions on a thread of its own. what 0 (data s script, b vars, p priority, src action
 * name, ae auto-exit, l label, id): makes the engine, registers it in jsiEngines and runs the script; with
 * auto-exit the run ends with the script. what 1 (arg1 id): the wait timed out, stop that engine.
 */
public class ExeActionHandler extends Handler {
	private final ExecuteService service;

	ExeActionHandler(ExecuteService service) {
		super(startThread("ExeAction"));
		this.service = service;
	}

	/** The looper of a new daemon thread of that name. */
	static android.os.Looper startThread(String name) {
		HandlerThread thread = new HandlerThread(name);
		// Daemon, so this thread on its own does not keep the process alive.
		thread.setDaemon(true);
		thread.start();
		return thread.getLooper();
	}

	@Override
	public void handleMessage(Message msg) {
		if(msg.what == 0) {
			Bundle data = msg.getData();
			int id = data.getInt("id");
			JsEngine engine = new JsEngine(service, id, data.getString("l"), data.getString("src"), data.getInt("p"));
			// Registered before the script runs, so other threads can find the engine by id while
			// it runs.
			synchronized(service.jsiEngines) {
				service.jsiEngines.put(id, engine);
			}
			boolean ok = engine.run(data.getString("s"), data.getBundle("b"));
			// A failed run is stopped as an error. A successful one is stopped only with
			// auto-exit; otherwise its engine stays registered.
			if(!ok || data.getBoolean("ae"))
				ExecuteService.stopJsiFor(service, id, !ok);
		} else if(msg.what == 1) {
			boolean running;
			synchronized(service.jsiEngines) {
				running = service.jsiEngines.containsKey(msg.arg1);
			}
			if(running)
				ExecuteService.stopJsiFor(service, msg.arg1, true);
		}
	}
}
