/* Stand-in for the platform's logger factory (kd.bos.logging.LogFactory): loggers that write to standard
 * error. */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            @Override
            public void info(String message) {
                System.err.println("[INFO] " + name + ": " + message);
            }

            @Override
            public void info(String message, Object... args) {
                StringBuilder sb = new StringBuilder();
                int from = 0;
                int arg = 0;
                for (int at = message.indexOf("{}"); at >= 0 && arg < args.length; at = message.indexOf("{}", from)) {
                    sb.append(message, from, at).append(args[arg++]);
                    from = at + 2;
                }
                info(sb.append(message.substring(from)).toString());
            }

            @Override
            public void error(Throwable t) {
                System.err.println("[ERROR] " + name + ": " + t);
                t.printStackTrace();
            }
        };
    }
}
