package uyun.ant.jbench;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * JBEnch is a stress testing tool like Apache ab,
 * but used to do tests directly on methods(that can be
 * invoked) in practical code.
 *
 * JBench will catch any exception thrown during tests.
 * IMPORTANT: The target method must be free of any parameter.
 *
 * TODO 1.add 'troughput' and 'time-spent' report;
 * TODO 2.add distributed stress test to a method;
 */
public class JBench {
    private int total;
    /**
     * Read by the progress thread without the lock; volatile makes each increment visible to it.
     */
    private volatile int count;
    private MethodHelper mh;
    private boolean withoutProgress;
    private ProgressBar bar;
    private long startTime;
    private long endTime;

    public static void main(String[] args) {
        JBench jBench = new JBench();
        jBench.without();
    }

    private void test() {
        // TODO need a more readable processor bar.
        start(50, 1000, false);
    }

    /**
     * Same workload as start(50, 1000, ...) but on plain threads with no reflection or counting;
     * each thread prints its own elapsed milliseconds since startTime.
     */
    private void without() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 1000; i++) {
                    foo();
                }
                System.out.println(System.currentTimeMillis() - startTime);
            }
        };
        startTime = System.currentTimeMillis();
        for (int i = 0; i < 50; i++) {
            new Thread(runnable).start();
        }
    }

    @Bench
    private void foo() {
        Z.zz(5);
    }

    private void bar() {
        Z.zz(10);
        System.out.println("bar");
    }


    /**
     * Guards count and the per-thread loop counter together.
     */
    private final Object countLock = new Object();
    ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * @param threads         thread amount;
     * @param loops           how many times per each thread runs target method;
     * @param withoutProgress no progress report printed;
     */
    public void start(int threads, int loops, boolean withoutProgress) {
        // MethodHelper reads the stack four frames up, so the benchmarked class is whoever called
        // start; it must be built here.
        this.mh = new MethodHelper();
        // Example: 50 threads with 1000 loops each gives 50000 invocations.
        this.total = threads * loops;
        System.out.println("total times to run: " + total);
        this.startTime = System.currentTimeMillis();
        // progress printer
        if (!withoutProgress)
            executor.execute(printLooper());
        newThreads(threads, loops);
    }

    private void newThreads(int threads, int loops) {
        for (int i = 0; i < threads; i++) {
            executor.execute(loop(loops));
        }
        // Only blocks new submissions; the queued loops and the progress printer still run to
        // completion.
        executor.shutdown();
    }

    private Runnable loop(int loops) {
        return () -> {
            // i advances only after the invocation, in the same locked step as count.
            for (int i = 0; i < loops; ) {
                mh.invoke();
                synchronized (countLock) {// ++ on count is not atomic, so it is guarded by countLock.
                    count++;
                    i++;
                }
            }
        };
    }

    /**
     * Polls every 100 ms and stops only once count equals total, then prints the elapsed time.
     */
    private Runnable printLooper() {
        bar = new ProgressBar();
        bar.update(0, total);
        return () -> {
            do {
                bar.update(count, total);
                Z.zz(100);
            } while (count != total);
            bar.update(count, total);// print "100%".
            endTime = System.currentTimeMillis();
            System.out.println("\n" + "BENCH COMPLETE!");
            System.out.println("Total time spent: " + (endTime - startTime) + " ms");
        };
    }
}
