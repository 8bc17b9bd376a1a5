package net.ixletro.android.tasker;

/** Another name of Log. */
public class LogUtil extends Log {
}
