/*
 * Runs one XCUITest configuration asynchronously on a shared thread pool and lets callers poll
 * whether it has finished. Each Runner submits its TestRunConfig at most once. isRunning stays
 * true only while that submission is neither done nor cancelled. The demo entry point prepares a
 * session, starts a runner, polls every second until it stops, then prints the result read from
 * the config's own execution context.
 */
package com.torlelin.device.ios.xcuitest;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.O;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

public class Runner {

    private final static Logger _log = Logger.getLogger(Runner.class);

    private final TestRunConfig testConfig;

    private final ExecutionContext context;

    /**
     * Null until run submits the task; once set, a second run call throws instead of resubmitting.
     */
    private Future<?> execution;

    /**
     * Static, so every Runner shares one cached pool, which creates threads on demand and reuses
     * idle ones.
     */
    private static ExecutorService executor =
            Executors.newCachedThreadPool(new O("XCUITestRunner-"));

    public Runner(TestRunConfig testConfig, ExecutionContext context) {
        this.testConfig = testConfig;
        this.context = context;
    }

    public void run() {
        _log.info("Starting test:" + testConfig);
        if (execution == null) {
            // submit takes the config itself as the task, so TestRunConfig must be a Runnable or
            // Callable.
            execution = executor.submit(testConfig);
        } else {
            throw new InternalException(null,
                    "TestRunner with ID " + testConfig.getTestId() + " is already running",
                    InternalException.INTERNAL_ERROR);
        }
    }

    public boolean isRunning() {
        if (execution != null) {
            return !execution.isDone() && !execution.isCancelled();
        }
        return false;
    }

    public static void main(String[] args) throws InterruptedException {
        TestRunConfig config = new TestRunConfig(
                "e20e8d84cfb82075bee36644ce15e351394ba464",
                "ExperiBankUITests2",
                "testExample3",
                "/Users/tester/Desktop/temp1/ExperiBank.app.zip",
                "/Users/tester/Desktop/temp1/ExperiBankUITests-Runner.app.zip",
                ""
        );
        TestSessionPreparer.prepare(config.getSession());
        Runner runner = new Runner(config, new ExecutionContext());
        runner.run();
        Thread.sleep(1000);
        while (runner.isRunning()) Thread.sleep(1000);


        // Results come from the config's execution context, not the ExecutionContext handed to the
        // Runner.
        TestResultEvaluator evaluator = new TestResultEvaluator(config.getExecutionContext());
        System.out.println(evaluator.passed() ? "Test Passed" : "Test Failed");
        System.out.println("exit code: "+config.getExecutionContext().getExitCode());
        System.out.println("output result: "+config.getExecutionContext().getOutputResult());

        System.out.println("finished successfully");
    }

}
