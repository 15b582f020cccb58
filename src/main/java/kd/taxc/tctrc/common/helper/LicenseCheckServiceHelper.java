package kd.taxc.tctrc.common.helper;

import java.util.Date;

import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 授权校验助手类
 */
public class LicenseCheckServiceHelper {

    /**
     * 校验应用对组织的授权
     *
     * @param orgId 组织id
     * @param date  校验日期，为空时为当前日期
     * @param appId 应用标识
     * @return 校验未通过时返回true
     */
    public static boolean check(String orgId, Date date, String appId) {
        return !LicenseServiceHelper.isAppLicensed(orgId, appId, date == null ? new Date() : date);
    }
}
