package net.ixletro.android.tasker;

/** Receives taps on the app's notifications (NOTORUM); handled as by ReceiverStaticInternal. */
public class ReceiverStaticNotification extends ReceiverStaticInternal {
}
