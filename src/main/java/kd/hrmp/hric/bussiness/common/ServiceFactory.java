/*
 * Maps each service interface to one shared implementation instance, built once when the class
 * loads, so callers ask getService for an interface and get back the same object every time. Five
 * entity-query interfaces are all served by InitEntityServiceImpl, each instance bound to its own
 * entity number. The mid-table entity service and the mid-table domain service each have their own
 * implementation.
 */
package kd.hrmp.hric.bussiness.common;

import java.util.HashMap;
import java.util.Map;

import kd.hrmp.hric.bussiness.domain.entityservice.init.IExecTaskEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IInitPlanEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IInitTaskEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IInitTempEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IMidTableEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.ISourceSysEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.impl.InitEntityServiceImpl;
import kd.hrmp.hric.bussiness.domain.entityservice.init.impl.MidTableEntityServiceImpl;
import kd.hrmp.hric.bussiness.domain.init.IMidTableDomainService;
import kd.hrmp.hric.bussiness.domain.init.impl.MidTableDomainServiceImpl;
import kd.hrmp.hric.common.constants.AppConstants;

/**
 * 服务工厂：接口 ==》 实现
 */
public class ServiceFactory {

    /**
     * Filled only in the static block and only read afterwards; lookups match the exact interface
     * class.
     */
    private static final Map<Class<?>, Object> SERVICE_MAP = new HashMap<>(AppConstants.MAP_SIZE);

    static {
        SERVICE_MAP.put(IInitTempEntityService.class, new InitEntityServiceImpl("hric_initinducttp"));
        SERVICE_MAP.put(IInitTaskEntityService.class, new InitEntityServiceImpl("hric_inittask"));
        SERVICE_MAP.put(IInitPlanEntityService.class, new InitEntityServiceImpl("hric_initplan"));
        SERVICE_MAP.put(IExecTaskEntityService.class, new InitEntityServiceImpl("hric_exectask"));
        SERVICE_MAP.put(ISourceSysEntityService.class, new InitEntityServiceImpl("hric_sourcesys"));
        SERVICE_MAP.put(IMidTableEntityService.class, new MidTableEntityServiceImpl());
        // 领域服务创建时要取上面的实体服务，放在最后
        SERVICE_MAP.put(IMidTableDomainService.class, new MidTableDomainServiceImpl());
    }

    /**
     * Returns null for an interface that was never registered, since casting null gives null;
     * otherwise the cast checks the stored instance against the requested type.
     */
    public static <T> T getService(Class<T> clazz) {
        return clazz.cast(SERVICE_MAP.get(clazz));
    }
}
