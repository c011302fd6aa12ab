/*
 * Demo for the benchmark harness: main starts JBench, which finds and runs work because it carries
 * @Bench.
 */
package uyun.ant.example;

import uyun.ant.jbench.Bench;
import uyun.ant.jbench.JBench;
import uyun.ant.jbench.Z;

/**
 * JBench runs the @Bench method of the class that calls start: here 4 threads x 100 loops.
 */
public class BenchExample {

    @Bench
    public void work() {
        Z.zz(2);
    }

    public static void main(String[] args) {
        new JBench().start(4, 100, false);
    }
}
