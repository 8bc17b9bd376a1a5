/*
 * A WorkerThread whose constructor passes everything straight to its superclass.
 */
package net.ixletro.android.tasker;

/** The name handleNewTask starts the work thread under. */
public class WorkThread extends WorkerThread {
	WorkThread(ExecuteService service, ThreadGroup group, Runnable runnable, String name) {
		super(service, group, runnable, name);
	}
}
