package net.ixletro.android.tasker;

/** Another name of Log. */
public class DebugLog extends Log {
}
