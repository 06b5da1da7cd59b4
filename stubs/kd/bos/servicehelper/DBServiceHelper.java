/* Stand-in for the platform's database service (kd.bos.servicehelper.DBServiceHelper): global ids, shared
 * with kd.bos.db.DB. */
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return DB.genGlobalLongId();
    }
}
