package net.ixletro.android.tasker;

/** The variable store under the name the HTTP and plug-in code uses; RingerUtil does the work. */
public class Variables extends RingerUtil {
}
