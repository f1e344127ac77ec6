/*
 * Hands out ReportService proxies backed by a separate JVM that runs ReportProcess. The child is
 * launched on a free port, or no child is launched when a port is preset by system property. The
 * factory then waits up to ten seconds for the child's startup line, connects a GroundControl to
 * that port and wraps the remote service in a dynamic proxy. The proxy's ServiceWrap routes each
 * call to the matching ReportService method. It answers Object methods and close locally, and on a
 * RuntimeException it closes the connection and kills the child. Launched children are tracked in
 * a shared list so that a shutdown hook can kill any that were never closed.
 */
package com.torlelin.saga.client;

import com.torlelin.major.tom.GroundControl;
import com.torlelin.major.tom.MajorTomServer;
import com.torlelin.saga.server.ReportProcess;
import com.google.common.collect.Lists;
import com.google.common.reflect.Reflection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

public class ReportServiceFactory {
    /**
     * System property key for either a java executable or a folder holding bin/java.exe;
     * find64BitJava defaults it to "./jre64".
     */
    public static final String JAVA_64_BIT_HOME = "JAVA_64_BIT_HOME";
    /**
     * System property key; when its value parses as an int, no child JVM is started and the
     * service connects to that port instead.
     */
    public final static String PREDEFINED_REPORTER_PORT = "VIDEO_REPORTER_PORT";
    public final static int NO_PREDEFINED_PORT = -1;
    private static File LIB = new File("./lib");
    /**
     * Cached pool that runs one output-reader task per launched child for the child's lifetime.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();
    private static org.apache.log4j.Logger _log = org.apache.log4j.Logger.getLogger(ReportServiceFactory.class);
    /**
     * Copy-on-write because createService adds, ServiceWrap.close removes and the shutdown hook
     * iterates, each possibly on a different thread.
     */
    private static List<Process> launchedProcesses = new CopyOnWriteArrayList<>();
    /**
     * Resolved once when the class initializes, so an IllegalStateException from find64BitJava
     * surfaces as a class initialization failure.
     */
    private static File javaRunner = getJavaRunner();

    static {
        // Kills every child still listed, which means each one whose ServiceWrap.close never ran.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            launchedProcesses.forEach(Process::destroyForcibly);
        }));
    }

    /**
     * Mac and Linux run "bin/java"; any other OS is treated as Windows, hence "java.exe".
     */
    private static File getJavaRunner() {
        File javaExe;
        if (SystemUtils.IS_OS_MAC || SystemUtils.IS_OS_LINUX) {
            javaExe = new File(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        } else if ("x86".equals(System.getProperty("os.arch"))) {
            //force 64 bit java on windows x86_64
            javaExe = find64BitJava();
        } else {
            javaExe = new File(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java.exe");
        }
        return javaExe;
    }

    /**
     * Returns folder/bin/java.exe only when both folders are directories and the file exists and
     * is executable; otherwise it returns empty.
     */
    private static Optional<File> getJavaUnder(File folder) {
        if (folder.exists() && folder.isDirectory()) {
            File bin = new File(folder, "bin");
            if (bin.exists() && bin.isDirectory()) {
                File java = new File(bin, "java.exe");
                if (java.exists() && java.canExecute()) {
                    return Optional.of(java);
                }
            }

        }
        return Optional.empty();
    }

    /**
     * Search order: the configured path, used as-is if it is a file, or searched with getJavaUnder
     * if it is a folder. Next come jre1.8* folders under the Program Files Java folder, then the
     * jre subfolder of each jdk1.8* folder. The first executable java.exe found wins.
     */
    private static File find64BitJava() {
        String prop = System.getProperty(JAVA_64_BIT_HOME, "./jre64");
        if (prop != null) {
            File f = new File(prop);
            // A configured path that does not exist falls through silently to the Program Files
            // search.
            if (f.exists()) {
                if (f.isFile()) {
                    _log.debug("Found pre-configured java " + f);
                    return f;
                }
                Optional<File> javaUnder = getJavaUnder(f);
                if (javaUnder.isPresent() && javaUnder.get().exists()) {
                    _log.debug("Found pre-configured java " + javaUnder);
                    return javaUnder.get();
                }
                _log.debug("Could not find pre-configured java " + javaUnder);
            }

        }
        // If ProgramW6432 is unset, getenv returns null and new File(null) throws
        // NullPointerException rather than the IllegalStateException below.
        String programFiles = System.getenv("ProgramW6432");
        File programFilesFolder = new File(programFiles);
        if (!programFilesFolder.exists()) {
            throw new IllegalStateException("Could not access " + programFilesFolder);
        }
        _log.debug("Found folder " + programFilesFolder);
        File[] javas = programFilesFolder.listFiles((candidate) -> {
            return (candidate.isDirectory() && candidate.getName().equalsIgnoreCase("java"));
        });
        if (javas == null || javas.length == 0) {
            throw new IllegalStateException("Could not access " + programFilesFolder + "\\Java");
        } else {
            // Only the first folder named "java" (case-insensitive) is searched, and listFiles
            // order is not specified.
            File javaFolder = javas[0];
            _log.debug("Found folder " + javaFolder);
            File[] jres = javaFolder.listFiles((candidate) -> {
                return candidate.getName().startsWith("jre1.8");
            });
            if (jres != null) {
                // Descending case-insensitive name order, so the highest-named folder is tried
                // first; the comparison is per character, so a name ending in 9 sorts ahead of one
                // ending in 10.
                Arrays.sort(jres, (first, second) -> {
                    return second.getName().compareToIgnoreCase(first.getName());
                });
                for (File jre : jres) {
                    _log.debug("checking folder " + jre);
                    Optional<File> javaUnder = getJavaUnder(jre);
                    if (javaUnder.isPresent()) {
                        _log.debug("found java " + javaUnder);
                        return javaUnder.get();
                    }
                }
            }
            // Fallback for JDK installs: each jdk1.8* folder is checked through its embedded jre
            // subfolder.
            File[] jdks = javaFolder.listFiles((candidate) -> {
                return candidate.getName().startsWith("jdk1.8");
            });
            if (jdks != null) {
                Arrays.sort(jdks, (first, second) -> {
                    return second.getName().compareToIgnoreCase(first.getName());
                });
                for (File jdk : jdks) {
                    File jre = new File(jdk, "jre");
                    _log.debug("checking folder " + jre);
                    Optional<File> javaUnder = getJavaUnder(jre);
                    if (javaUnder.isPresent()) {
                        _log.debug("found java " + javaUnder);
                        return javaUnder.get();
                    }
                }
            }
        }
        throw new IllegalStateException("Could not find 64 bit java");
    }


    /**
     * Synchronized so concurrent callers launch and wait for children one at a time. The semaphore
     * starts with no permits and is released either by the reader task when the startup line
     * appears or at once for a preset port.
     */
    public static synchronized ReportService createService() {
        // Taken even when a preset port later replaces it.
        int freePort = MajorTomServer.getFreePort();
        Semaphore s = new Semaphore(0);

        try {
            Process process;


            int predefinedPort = predefinedPort();
            if (predefinedPort == NO_PREDEFINED_PORT) {


                // The child reuses this JVM's class path, so ReportProcess must be on it. JVM
                // options precede the main class, and the port is the only program argument.
                List<String> processArguments = Arrays.asList(javaRunner.getAbsolutePath(), "-cp",
                        System.getProperty("java.class.path"),
                        "-Xmx256m",
                        "-XX:+HeapDumpOnOutOfMemoryError",
                        "-Dfile.encoding=UTF-8",
                        "-Djdk.nio.maxCachedBufferSize=262144",
                        "-Djava.net.preferIPv4Stack=true",
                        ReportProcess.class.getName(), "" + freePort);

                ProcessBuilder pb = new ProcessBuilder(processArguments);
                // Merges stderr into stdout so the single reader below drains both, keeping the
                // child from blocking on a full pipe.
                pb.redirectErrorStream(true);
                process = pb.start();
                // Stays listed for the shutdown hook until ServiceWrap.close removes it.
                launchedProcesses.add(process);


                // Effectively final copy for the lambda, since freePort is reassigned in the
                // preset-port branch.
                int finalFreePort = freePort;
                executor.submit(() -> {
                    try (InputStream inputStream = process.getInputStream()) {
                        LineIterator lineIterator = IOUtils.lineIterator(inputStream, Charset.defaultCharset());
                        boolean started = false;
                        while (lineIterator.hasNext()) {
                            String logLine = lineIterator.next();
                            if (logLine != null) {
                                _log.info(finalFreePort + " Reporter " + logLine);
                                // Releases the permit exactly once, on the first line that names
                                // this port. For example, with port 5123 it waits for "Server
                                // started on port 5123".
                                if (!started && logLine.contains("Server started on port " + finalFreePort)) {
                                    started = true;
                                    s.release();
                                }
                            }
                        }
                    } catch (IOException ioe) {
                        _log.warn("could not read process output for reporter with port " + finalFreePort);
                    }
                });

            } else {
                // Without a child, ServiceWrap.close skips the remote close and the kill, and only
                // closes the GroundControl.
                process = null;
                _log.info("using predefined repoting service port " + predefinedPort);
                freePort = predefinedPort;
                // Pre-released so the tryAcquire below succeeds immediately.
                s.release();
            }
            //wait up to 10 sec for the report process to start
            if (!s.tryAcquire(10, TimeUnit.SECONDS)) {
                // The child is killed before the timeout is reported.
                if (process != null)
                    process.destroyForcibly();
                throw new RuntimeException("Timed out waiting for report process to come up.");
            }

            GroundControl groundControl = new GroundControl(freePort);

            ReportService srv = groundControl.createService(ReportService.class);


            // Guava builds a JDK dynamic proxy whose every call goes through ServiceWrap.invoke,
            // which forwards to srv.
            return Reflection.newProxy(ReportService.class, new ServiceWrap(srv, groundControl, process));
        } catch (Exception e) {
            _log.error(e.getMessage(), e);
            throw new RuntimeException("could not setup connection to report service", e);
        }

    }

    /**
     * Returns the parsed property, or NO_PREDEFINED_PORT when it is absent or not an int. For
     * example, "abc" gives -1, so a child JVM is launched.
     */
    private static int predefinedPort() {
        String property = System.getProperty(PREDEFINED_REPORTER_PORT);
        if (property != null) {
            try {
                return Integer.parseInt(property);
            } catch (NumberFormatException e) {
                return NO_PREDEFINED_PORT;
            }
        } else {
            return NO_PREDEFINED_PORT;
        }
    }

    /**
     * One per created service; it owns the GroundControl connection and, when one was launched,
     * the child process.
     */
    private static class ServiceWrap implements InvocationHandler {
        /**
         * Static and shared by all wraps: maps each ReportService method name to the declared
         * methods with that name, built once.
         */
        private static final Map<String, List<Method>> methodsCache = new ConcurrentHashMap<>();
        private ReportService service;
        private GroundControl groundControl;
        private Process serverProcess;

        /**
         * Synchronized with an emptiness check so that only the first constructor fills the cache.
         */
        private static synchronized void initCache() {
            if (methodsCache.isEmpty()) {
                Method[] declaredMethods = ReportService.class.getDeclaredMethods();
                //cache for faster access
                Arrays.stream(declaredMethods).forEach(m -> {
                    // Overloads with one name are concatenated into a new list, because
                    // singletonList is immutable. Every name in ReportService is distinct, so each
                    // list holds one method.
                    methodsCache.merge(m.getName(), Collections.singletonList(m), (existing, added) -> {
                        ArrayList<Method> res = Lists.newArrayList(existing);
                        res.addAll(added);
                        return res;
                    });
                });
            }
        }

        ServiceWrap(ReportService service, GroundControl groundControl, Process serverProcess) {
            this.service = service;
            this.groundControl = groundControl;
            this.serverProcess = serverProcess;
            initCache();
        }

        /**
         * Equality and hashCode depend only on groundControl, so two wraps are equal when their
         * connections are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ServiceWrap that = (ServiceWrap) o;

            return groundControl.equals(that.groundControl);
        }

        @Override
        public int hashCode() {
            return groundControl.hashCode();
        }

        @Override
        public String toString() {
            return "ServiceWrap{" +
                    "groundControl=" + groundControl +
                    '}';
        }

        /**
         * Object methods and close are answered locally, because proxies pass null args for no-arg
         * methods. The service's own exceptions arrive unwrapped; a RuntimeException triggers
         * close().
         */
        @Override
        public synchronized Object invoke(Object proxy, Method m, Object[] args) throws
                Throwable {
            try {
                // Object methods are recognised by name plus argument shape; proxies pass null
                // args for no-arg calls.
                if (m.getName().equals("toString") && args == null) {
                    return this.toString();
                } else if (m.getName().equals("hashCode") && args == null) {
                    return this.hashCode();
                } else if (m.getName().equals("close") && args == null) {
                    this.close();
                    return null;
                } else if (m.getName().equals("equals") && args != null && args.length == 1) {
                    return this.equals(args[0]);
                } else {
                    try {
                        _log.trace(m.getName());
                        // Synchronized invoke means calls through one proxy never overlap on the
                        // connection.
                        return handleCommandExecution(m, args);
                    } finally {
                        _log.trace(m.toString());
                    }
                }
            } catch (RuntimeException e) {
                close();
                throw e;
            }
        }

        /**
         * The close message is sent before the child is killed so it can still reach the server,
         * and a send failure is only logged. groundControl is closed in every case.
         */
        public synchronized void close() {
            if (serverProcess != null) {
                try {
                    _log.trace("close");
                    service.close();

                } catch (Exception e) {
                    _log.error("could not send close message", e);
                }
                serverProcess.destroyForcibly();
                launchedProcesses.remove(serverProcess);
            }
            groundControl.close();
        }

        /**
         * Resolves by name, then by parameter count, then, if several remain, takes the first
         * whose parameter types accept the runtime class of every non-null argument. Null
         * arguments match any type. For example, "addImage" with three args matches its single
         * entry directly.
         */
        private Method findMethod(String name, Object[] args) {
            // A null args array is treated as a zero-argument call.
            int paramCount = args == null ? 0 : args.length;

            List<Method> methods = methodsCache.get(name);
            if (methods == null) {
                throw new IllegalStateException("Can not find method " + name + " with " + paramCount + " arguments");
            }
            methods = methods.stream().filter(x -> x.getParameterCount() == paramCount).collect(Collectors.toList());
            if (methods.size() < 1) {
                throw new IllegalStateException("Can not find method " + name + " with " + paramCount + " arguments");
            } else if (methods.size() == 1) {
                return methods.get(0);
            } else {
                return methods.stream().filter((m) -> {
                    Class<?>[] parameterTypes = m.getParameterTypes();
                    for (int i = 0; i < paramCount; i++) {
                        Object arg = args[i];
                        if (arg != null && !parameterTypes[i].isAssignableFrom(arg.getClass())) {
                            return false;
                        }
                    }
                    return true;
                }).findFirst().orElseThrow(() -> {
                    // The message lists each argument's class name, with "null" for null
                    // arguments.
                    List<String> collect = args == null ? Collections.emptyList() : Arrays
                            .stream(args).map(o -> o == null ? "null" : o.getClass().getName()).collect(Collectors.toList());
                    return new IllegalStateException("Can not find method " + name + " with arguments: " + collect);
                });
            }
        }

        /**
         * Calls the resolved ReportService method reflectively on the remote service instance.
         */
        private Object handleCommandExecution(Method m, Object[] args) throws Throwable {
            Method foundMethod = findMethod(m.getName(), args);
            try {
                return foundMethod.invoke(service, args);
            } catch (InvocationTargetException e) {
                // Rethrows what the service method itself threw, so callers never see the
                // reflective InvocationTargetException wrapper.
                throw e.getCause();
            }
        }
    }

}
