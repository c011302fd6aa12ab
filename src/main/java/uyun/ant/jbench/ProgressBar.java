/*
 * Each update redraws a 50-cell bar, starting with a carriage return so it overwrites the last
 * draw.
 */
package uyun.ant.jbench;

/**
 * One console line, redrawn in place, with a bar and the percentage done.
 */
public class ProgressBar {
    private static final int WIDTH = 50;

    public void update(int count, int total) {
        // Long math keeps 100 * count from overflowing, and a total of 0 throws. Example: 37 of
        // 120 gives 30%, which is 15 cells.
        int percent = (int) (100L * count / total);
        int done = percent * WIDTH / 100;
        StringBuilder sb = new StringBuilder("\r[");
        for (int i = 0; i < WIDTH; i++) {
            sb.append(i < done ? '=' : ' ');
        }
        System.out.print(sb.append("] ").append(percent).append('%'));
    }
}
