/*
 * Checks that JBench calls the @Bench method threads times loops times and prints progress and a
 * completion line; System.out is captured so the printed text can be read.
 */
package uyun.ant.jbench;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class JBenchTest {
    /**
     * Static and atomic, because calls come from all bench threads.
     */
    private static final AtomicInteger runs = new AtomicInteger();

    @Bench
    public void work() {
        runs.incrementAndGet();
    }

    @Test
    public void runsTheBenchMethodThreadsTimesLoops() throws InterruptedException {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes each print reach the buffer.
        System.setOut(new PrintStream(printed, true));
        try {
            JBench bench = new JBench();
            bench.start(3, 40, false);
            // Waits on the executor so that every call has finished before runs is read.
            assertTrue(bench.executor.awaitTermination(30, TimeUnit.SECONDS));
        } finally {
            System.setOut(out);
        }
        // 3 threads x 40 loops = 120 calls.
        assertEquals(120, runs.get());
        assertTrue(printed.toString().contains("100%"));
        assertTrue(printed.toString().contains("BENCH COMPLETE!"));
    }
}
