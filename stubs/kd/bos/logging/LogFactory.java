// Stand-in for the host platform's LogFactory: gives loggers that write one line per call to stderr.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new StderrLog(type.getSimpleName());
    }

    private static final class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        @Override
        public void info(String message) {
            write("INFO", message);
        }

        @Override
        public void info(String format, Object... args) {
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int arg = 0;
            for (int at = format.indexOf("{}"); at >= 0 && args != null && arg < args.length; at = format.indexOf("{}", from)) {
                sb.append(format, from, at).append(args[arg++]);
                from = at + 2;
            }
            write("INFO", sb.append(format.substring(from)).toString());
        }

        @Override
        public void error(String message) {
            write("ERROR", message);
        }

        @Override
        public void error(String message, Throwable t) {
            write("ERROR", message + " " + t);
        }

        private void write(String level, String message) {
            String line = String.valueOf(message).replaceAll("[\r\n]+", " | ");
            if (line.length() > 2000) {
                line = line.substring(0, 2000) + "...";
            }
            System.err.println("[" + level + "] " + name + " " + line);
        }
    }
}
