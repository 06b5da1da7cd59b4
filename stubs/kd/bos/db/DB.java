/* Stand-in for the platform's database access (kd.bos.db.DB): global ids, unique and increasing within
 * the run. */
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

public class DB {

    private static final AtomicLong LAST_ID = new AtomicLong(1000000000000000L);

    public static long genGlobalLongId() {
        return LAST_ID.incrementAndGet();
    }
}
