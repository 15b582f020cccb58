package kd.taxc.tctrc.common.util;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Raw statements and ids on the tax database route.
 */
public class DBUtils {

    private static final DBRoute TAXC = DBRoute.of("taxc");

    public static boolean execute(String sql) {
        return DB.execute(TAXC, sql);
    }

    public static long getLongId(String table) {
        return DB.genLongId(table);
    }
}
