// Stand-in for the host platform's log: lines to standard error, {} replaced by the arguments.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String format, Object... args) {
        StringBuilder line = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            line.append(format, from, at).append(arg);
            from = at + 2;
        }
        System.err.println("INFO " + name + ": " + line.append(format.substring(from)));
    }

    public void warn(String message, Throwable error) {
        System.err.println("WARN " + name + ": " + message + ": " + error);
    }
}
