/*
 * Gives subclasses one static call to a named service method of the tax base app, returning the
 * raw result.
 */
package kd.taxc.tctrc.common.helper;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 共享服务助手基类：通过平台调用税务基础模块（taxc/bdtaxr）的微服务
 */
public abstract class AbstractServiceHelper {

    protected static Object invokeService(String serviceName, String methodName, Object... args) {
        return DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", serviceName, methodName, args);
    }
}
