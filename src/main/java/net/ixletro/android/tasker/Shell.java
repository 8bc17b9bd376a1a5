package net.ixletro.android.tasker;

/** Another name for ShellRunner. */
public class Shell extends ShellRunner {
}
