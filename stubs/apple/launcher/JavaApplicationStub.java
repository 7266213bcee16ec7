/*
 * Stands in for the macOS application stub, the native host that creates the Java VM
 * and calls JavaApplicationLauncher: it does the host's part and no more.
 */
package apple.launcher;

public class JavaApplicationStub
{
    static {
        System.load(System.getProperty("apple.launcher.library"));
    }

    /** With no arguments, launches from the MRJ properties; else args[0] is the bundle, the rest its arguments. */
    public static void main(String[] args) {
        if (args.length == 0) {
            JavaApplicationLauncher.main();
            return;
        }
        String[] appArgs = new String[args.length - 1];
        System.arraycopy(args, 1, appArgs, 0, appArgs.length);
        JavaApplicationLauncher.launch(nativeOpenBundle(args[0]), appArgs.length == 0 ? 0 : nativeNewArray(appArgs),
                Boolean.getBoolean("apple.launcher.verbose"));
    }

    private static native int nativeOpenBundle(String bundlePath);

    private static native int nativeNewArray(String[] strings);
}
