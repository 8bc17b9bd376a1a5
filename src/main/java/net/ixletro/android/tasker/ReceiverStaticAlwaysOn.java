package net.ixletro.android.tasker;

/** Receives the wait alarms (WILLYUM); handled as by ReceiverStaticInternal. */
public class ReceiverStaticAlwaysOn extends ReceiverStaticInternal {
}
