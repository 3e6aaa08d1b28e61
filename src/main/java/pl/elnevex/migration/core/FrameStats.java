/*
 * Keeps the last 600 frame intervals and CPU times in a ring buffer and computes mean, 95th
 * percentile, fps and over-budget counts from them.
 */
package pl.elnevex.migration.core;

import java.util.Arrays;

/** Rolling frame timing and heap diagnostics; not thread-safe. */
public final class FrameStats {
    /**
     * scratch is sorted for p95, so the ring's own order stays intact.
     */
    private final double[] intervals = new double[600], cpu = new double[600], scratch = new double[600]; private int size, next; public long samples; public long heapMin = Long.MAX_VALUE, heapMax;
    /**
     * Invalid samples are rejected; heapMin and heapMax cover every sample since reset, not just
     * the window.
     */
    public void add(double intervalMs, double cpuMs, long heapUsed) { if (Double.isNaN(intervalMs) || Double.isInfinite(intervalMs) || intervalMs <= 0 || cpuMs < 0) return; intervals[next] = intervalMs; cpu[next] = cpuMs; next = (next + 1) % intervals.length; size = Math.min(size + 1, intervals.length); samples++; heapMin = Math.min(heapMin, heapUsed); heapMax = Math.max(heapMax, heapUsed); }
    public int size() { return size; }
    public double meanInterval() { return mean(intervals); }
    public double meanCpu() { return mean(cpu); }
    /**
     * Summing the first size slots is enough: until the ring fills they are the only ones written,
     * and after that all 600 are valid.
     */
    private double mean(double[] data){if(size==0)return 0;double sum=0;for(int i=0;i<size;i++)sum+=data[i];return sum/size;}
    /**
     * With 600 samples this reads index 569, the 570th smallest interval.
     */
    public double p95() { if (size == 0) return 0; System.arraycopy(intervals, 0, scratch, 0, size); Arrays.sort(scratch, 0, size); return scratch[(int)Math.ceil(size*.95)-1]; }
    public double fps() { double interval=meanInterval(); return interval==0?0:1000/interval; }
    /**
     * Limit is 20% over the frame time, e.g. 20 ms for 60 fps.
     */
    public int overBudget(int targetFps) { int count=0; double limit=1000.0/targetFps*1.20; for(int i=0;i<size;i++) if(intervals[i]>limit) count++; return count; }
    public void reset(){next=0;size=0;samples=0;heapMin=Long.MAX_VALUE;heapMax=0;}
}
