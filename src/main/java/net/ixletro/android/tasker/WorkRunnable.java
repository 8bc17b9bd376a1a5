/*
 * Runs queued tasks one action at a time on the service's work thread. Each round, run does the
 * housekeeping calls, picks a task under the taskQueue lock and hands it to step. step runs the
 * action through ExecuteService.runActionStep and turns its result code into one of these
 * outcomes: move on, stay, jump, hold on newly registered wait keys, or queue a sub-task. Two
 * maps, owned only by this runnable, record why a task may not be chosen: holds for wait keys and
 * subTasks for callers of synchronous sub-tasks. endWaits and endSubTasks release those tasks
 * before chooseTask runs, so a released task can be picked in the same round. Where locks nest,
 * taskQueue is taken before jobsByName.
 */
package net.ixletro.android.tasker;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The work thread's loop. Each round it stops long-paused tasks, polls the waits, drops finished tasks,
 * picks the next task and runs its current action, then acts on the result code. An action that hands
 * its work off registers a wait key; the task then stays at that action (held, with its key in
 * jobsByName) until the key is no longer waited on. With an empty queue and nothing waited on, the loop
 * stops the service and ends.
 */
public class WorkRunnable implements Runnable {
	private final ExecuteService service;
	// wait key of a held task -> whether the task moves on (true) or runs its position again when the wait ends
	private final Map<String, Boolean> holds = new HashMap<>();
	// synchronous sub-task -> the task held until the sub-task has left the queue
	private final Map<Task, Task> subTasks = new IdentityHashMap<>();

	WorkRunnable(ExecuteService service) {
		this.service = service;
	}

	@Override
	public void run() {
		Log.debug("E", "work thread start");
		// The order matters. endWaits comes before removeFinishedTasks, so a task that advance
		// finished on release leaves the queue this round. endSubTasks comes after it, because it
		// looks for its sub-tasks in the queue, so a sub-task removed just now frees its caller at
		// once.
		while(!service.cancelled) {
			ExecuteService.killLongPausedTasks(service);
			endWaits();
			ExecuteService.removeFinishedTasks(service);
			endSubTasks();

			Task task;
			int startId;
			synchronized(service.taskQueue) {
				// The start id is read together with the choice, so step reports against the id
				// current when the task was picked.
				startId = service.lastStartId;
				task = chooseTask();
				if(task == null && service.taskQueue.isEmpty() && waitCount() == 0) {
					// Still under the queue lock, so no task can arrive between this test and the exit.
					ExecuteService.exeThreadTidyUp(service);
					leave(true);
					return;
				}
			}
			// Tasks may still be queued but all held, or keys may still be waited on; the round
			// then ends in scheduleCheckFromPrefs and the loop goes round again.
			if(task == null)
				ExecuteService.scheduleCheckFromPrefs(service);
			else
				step(task, startId);
		}
		// A cancelled loop tidies up but passes false, so it never asks the service to stop.
		Log.debug("E", "work thread: time to leave");
		ExecuteService.exeThreadTidyUp(service);
		leave(false);
	}

	/**
	 * The exiting flag and the stop request happen together under ExecuteService.stopLock.
	 * stopServiceResultFor is only called when stopService is true, and only its result is logged.
	 */
	private void leave(boolean stopService) {
		synchronized(ExecuteService.stopLock) {
			if(Thread.currentThread() instanceof WorkerThread)
				((WorkerThread) Thread.currentThread()).exiting = true;
			if(stopService)
				Log.debug("E", "queue empty, nothing waited on, stop: " + ExecuteService.stopServiceResultFor(service, service.lastStartId));
		}
	}

	private int waitCount() {
		synchronized(service.waitingKeys) {
			return service.waitingKeys.size();
		}
	}

	/**
	 * chooseNextTask over the tasks that are not held; held ones, and ones finished since the queue was
	 * tidied (a caller advanced past its end), go to the end of the queue meanwhile.
	 */
	private Task chooseTask() {
		// The caller holds the taskQueue lock, so no other thread sees the queue while the held
		// tasks are out of it. The finally re-adds them even if chooseNextTask throws.
		List<Task> held = new ArrayList<>();
		for(Object t : service.taskQueue)
			if(isHeld((Task) t) || ((Task) t).isFinished())
				held.add((Task) t);
		if(held.isEmpty())
			return service.chooseNextTask();
		service.taskQueue.removeAll(held);
		try {
			return service.chooseNextTask();
		} finally {
			service.taskQueue.addAll(held);
		}
	}

	/**
	 * A task is held in two cases. It may be the caller of a sub-task still listed in subTasks. It
	 * may also own a key in holds, which is found by comparing jobsByName entries by identity. The
	 * check is linear in the number of holds.
	 */
	private boolean isHeld(Task task) {
		if(subTasks.containsValue(task))
			return true;
		synchronized(service.jobsByName) {
			for(String key : holds.keySet())
				if(service.jobsByName.get(key) == task)
					return true;
		}
		return false;
	}

	/** Polls every wait, then releases the tasks whose keys are no longer waited on. */
	private void endWaits() {
		// Polling works on a copy, because isStillWaitingFor may change waitingKeys. A second copy
		// taken after polling decides which waits have ended.
		List<String> keys;
		synchronized(service.waitingKeys) {
			keys = new ArrayList<>(service.waitingKeys);
		}
		for(String key : keys)
			ExecuteService.isStillWaitingFor(service, key);

		Set<Object> waiting;
		synchronized(service.waitingKeys) {
			waiting = new HashSet<>(service.waitingKeys);
		}
		synchronized(service.taskQueue) {
			List<String> ended = new ArrayList<>();
			synchronized(service.jobsByName) {
				for(Object key : service.jobsByName.keySet())
					if(!waiting.contains(key))
						ended.add((String) key);
			}
			// Every jobsByName key no longer waited on ends here. Its task is dropped from
			// jobsByName and its hold entry is removed.
			for(String key : ended) {
				Task task;
				synchronized(service.jobsByName) {
					task = (Task) service.jobsByName.remove(key);
				}
				// moveOn is null when the key was registered without a hold, for example by an
				// action whose code was neither -1 nor -2 with a follow-up; such a task is not
				// advanced here.
				Boolean moveOn = holds.remove(key);
				Log.debug("E", "wait ended: " + key);
				if(key.equals("Proxy Group"))
					takeProxyVars(task);
				// A true moveOn advances the task past the action that waited. A false one leaves
				// it at that action, which then runs again. Another hold or a running sub-task
				// keeps it where it is.
				if(moveOn != null && moveOn && !isHeld(task) && !task.isFinished())
					advance(task);
			}
		}
	}

	/** The variables the proxy's script set (proxy type 1) reach the task that waited on it; read once. */
	private static void takeProxyVars(Task task) {
		// The static bundle is cleared as it is read, so its values reach only one task. Only keys
		// starting with % become task variables.
		Bundle vars = ExecuteService.proxyResultBundle;
		ExecuteService.proxyResultBundle = null;
		if(vars != null)
			for(String key : vars.keySet())
				if(key.startsWith("%"))
					task.setVar(key, vars.getString(key));
	}

	/**
	 * A sub-task counts as ended once it is no longer in the queue, compared by identity. Its
	 * caller then moves past the calling action, unless it is still held or already finished. The
	 * key set is copied because entries are removed while iterating.
	 */
	private void endSubTasks() {
		synchronized(service.taskQueue) {
			for(Task sub : new ArrayList<>(subTasks.keySet())) {
				boolean queued = false;
				for(Object t : service.taskQueue)
					queued |= t == sub;
				if(!queued) {
					Task parent = subTasks.remove(sub);
					if(!isHeld(parent) && !parent.isFinished())
						advance(parent);
				}
			}
		}
	}

	/**
	 * step snapshots waitingKeys before the action runs and diffs it afterwards. That finds the
	 * keys this action registered, and those keys are tied to the task in jobsByName.
	 */
	private void step(Task task, int startId) {
		Action action = task.getCurrentAction();
		int index = task.getActionIndex();
		// An index past the last action gives a null action.
		if(action == null) {
			// past the last action: runActionStep logs it and deactivates the task
			ExecuteService.runActionStep(service, task, null, index, startId);
			task.finish(false);
			return;
		}
		task.setActive(true);
		MonitorService.setBasePriority(task.getGroupId(), task.getPriority());
		WakeLockHelper.acquire(service, "E", true, false);

		List<String> before;
		synchronized(service.waitingKeys) {
			before = new ArrayList<>(service.waitingKeys);
		}

		ActionResult result;
		ActionStatus failure = ActionStatus.Err;
		try {
			result = ExecuteService.runActionStep(service, task, action, index, startId);
			// A follow-up action runs at the same index unless the main action failed.
			if(result.followUp != null && result.code != -3)
				ExecuteService.runActionStep(service, task, result.followUp, index, startId);
		} catch(RuntimeException e) {
			Log.error("E", "action " + index + " of " + task.getName(), e);
			task.setVar("%errmsg", e.toString());
			result = new ActionResult(-3);
			failure = ActionStatus.Exception;
		}
		int code = result.code;

		List<String> added = new ArrayList<>();
		synchronized(service.waitingKeys) {
			for(Object key : service.waitingKeys)
				if(!before.contains(key))
					added.add((String) key);
		}
		// Registered before the queue lock is taken: a plug-in's completion intent, handled under that lock,
		// waits for its task to appear here.
		synchronized(service.jobsByName) {
			for(String key : added)
				service.jobsByName.put(key, task);
		}

		boolean moveOn;
		synchronized(service.taskQueue) {
			// Codes from -6 to -2 are handled in their own cases. Codes of 0 and above are jump
			// targets. Any other negative code, such as -1 or -5, moves on.
			switch(code) {
				// -2 leaves the task at this action, which runs again the next time the task is
				// chosen.
				case -2:
					moveOn = false;
					break;
				case -3:
					// %err is one-based: a failure at index 0 sets "1". With stopOnFail the task
					// finishes marked as an error; otherwise it moves on.
					task.setVar("%err", String.valueOf(index + 1));
					action.setResult(ActionResult2.Err);
					if(action.stopOnFail()) {
						task.markError(true);
						task.finish(false);
					}
					moveOn = !task.isFinished();
					break;
				// A -4 with a sub-task still leaves moveOn false; the caller advances later in
				// endSubTasks.
				case -4:
					// a synchronous sub-task suspends the task, anything else ends it
					if(result.task == null)
						task.finish(false);
					moveOn = false;
					break;
				// -6 calls skipForLoop and then moves on.
				case -6:
					ExecuteService.skipForLoop(service, task, 39, -1, 40, true);
					moveOn = true;
					break;
				// For example, code 5 sets the index to 5, and moveOn stays false, so the action
				// at index 5 runs next rather than index 6.
				default:
					// 0 and above: the position a Goto jumps to
					if(code >= 0)
						task.setActionIndex(code);
					moveOn = code < 0;
			}

			// A hold needs new keys plus either code -1 or code -2 with a follow-up. For -1 the
			// saved moveOn is true, so the task advances when the wait ends; for -2 it is false,
			// so the action runs again. Actions that are not held and did not return -2 are
			// reported as finished. The status is OK, or for -3 the failure status when stopOnFail
			// is set and ErrIgnore when it is not.
			boolean hold = !added.isEmpty() && (code == -1 || (code == -2 && result.followUp != null));
			if(hold) {
				for(String key : added)
					holds.put(key, moveOn);
				moveOn = false;
				// it only waits now: paused until its next step
				task.setActive(false);
			} else if(code == -1 || code == -5)
				action.setResult(ActionResult2.OK);
			// every action that ran to its end, not run again (-2) or held
			if(!hold && code != -2)
				ExecuteService.notifyActionFinished(service, task.getExecutionId(), index, code,
						code != -3 ? ActionStatus.OK : action.stopOnFail() ? failure : ActionStatus.ErrIgnore,
						new SpannableStringBuilder(), 0, 0, task.getLocalVars());

			// Every sub-task is queued, but only with -4 does the caller wait on it through
			// subTasks.
			if(result.task != null) {
				queueSubTask(task, result.task, code == -4);
				if(code == -4)
					subTasks.put(result.task, task);
			}
			if(moveOn)
				advance(task);
		}
		ExecuteService.notifyListeners(service, task.getExecutionId(), index, task.getActionCount(), code);
	}

	/** Queues a task an action started, in its starter's group; the caller holds the queue lock. */
	private void queueSubTask(Task starter, Task sub, boolean wait) {
		// Incrementing nextExecutionId is only safe because the caller holds the queue lock.
		int executionId = service.nextExecutionId++;
		sub.setExecutionId(executionId);
		starter.addChild(sub, wait);
		sub.setGroupId(starter.getGroupId());
		sub.setReceivedTime(System.currentTimeMillis());
		service.taskQueue.add(sub);
		service.updateActiveTasks();
		service.updateQueueStatus();
		RunLog.log(service, service.prefs, RunLogEvent.Running, sub);
	}

	/**
	 * With three actions, advancing from index 2 makes the index 3, which reaches the count and
	 * finishes the task.
	 */
	private static void advance(Task task) {
		task.nextAction();
		if(task.getActionIndex() >= task.getActionCount())
			task.finish(false);
	}
}
