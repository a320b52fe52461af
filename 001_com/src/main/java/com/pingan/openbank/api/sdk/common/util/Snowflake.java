/*
 * Generates 64-bit ids that keep increasing within one instance: milliseconds since EPOCH shifted
 * left 22 bits, then a 5-bit data center, a 5-bit worker and a 12-bit counter for each
 * millisecond.
 */
package com.pingan.openbank.api.sdk.common.util;

/**
 * 雪花算法ID：41位毫秒时间 + 5位数据中心 + 5位机器 + 12位序列
 */
public class Snowflake {

    private static final long EPOCH = 1288834974657L;

    private final long workerId;
    private final long dataCenterId;
    private long sequence;
    private long lastTimestamp = -1L;

    public Snowflake(long workerId, long dataCenterId) {
        // Only the low 5 bits are kept, so 33 gives the same worker bits as 1.
        this.workerId = workerId & 31;
        this.dataCenterId = dataCenterId & 31;
    }

    public synchronized long nextId() {
        long timestamp = System.currentTimeMillis();
        // If the clock moves back, the last timestamp is reused so ids still increase.
        if (timestamp < lastTimestamp) {
            timestamp = lastTimestamp;
        }
        if (timestamp == lastTimestamp) {
            sequence = (sequence + 1) & 4095;
            // After 4096 ids in one millisecond the counter wraps to 0, so the loop spins until
            // the clock passes the last timestamp.
            if (sequence == 0) {
                while (timestamp <= lastTimestamp) {
                    timestamp = System.currentTimeMillis();
                }
            }
        } else {
            sequence = 0;
        }
        lastTimestamp = timestamp;
        return ((timestamp - EPOCH) << 22) | (dataCenterId << 17) | (workerId << 12) | sequence;
    }

    public String nextIdStr() {
        return Long.toString(nextId());
    }
}
