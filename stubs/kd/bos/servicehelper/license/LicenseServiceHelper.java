package kd.bos.servicehelper.license;

import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in for the host platform's licence service, which answers whether an app is licensed
 * for an org on a date. No licence can be installed in this stand-in: every question is refused
 * (and logged), whatever org, app or date.
 */
public class LicenseServiceHelper {

    private static final Log logger = LogFactory.getLog(LicenseServiceHelper.class);

    public static boolean isAppLicensed(String orgId, String appId, Date date) {
        logger.info("licence refused: app {} is not licensed for org {}", appId, orgId);
        return false;
    }
}
