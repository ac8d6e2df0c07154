package com.dratevio.school.common.utils;

import android.text.TextUtils;

import com.dratevio.school.retrofit.base.NetworkConfig;
import com.dratevio.school.retrofit.base.RetrofitManager;
import com.dratevio.school.retrofit.token.TokenProxyHandler;

import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import okhttp3.OkHttpClient;

/**
 * <p>
 * Retrofit实例创建工厂 over retrofit/base/RetrofitManager, which builds the Retrofit; this adds
 * Get(), a service cache that a new init empties, and the access-token parameter name
 * </p>
 * 使用：
 * * 1、在启动时初始化{@link NetworkConfig}: XRetrofitManager.Get().init(config);
 * * 2、获取service实例: XRetrofitManager.Get().get(ApiService.class) (cached, token-aware)
 * * 或 XRetrofitManager.getInstance().create(ApiService.class)
 */
public class XRetrofitManager {

    private static volatile XRetrofitManager instance;
    /**
     * Service objects keyed by the interface's name, one per interface for the current init.
     */
    private final ConcurrentMap<String, Object> serviceMap = new ConcurrentHashMap<>();
    private NetworkConfig networkConfig;

    private XRetrofitManager() {
    }

    public static XRetrofitManager getInstance() {
        if (instance == null) {
            synchronized (XRetrofitManager.class) {
                if (instance == null) {
                    instance = new XRetrofitManager();
                }
            }
        }
        return instance;
    }

    public static XRetrofitManager Get() {
        return getInstance();
    }

    /**
     * 初始化NetworkConfig; must run before create or get. RetrofitManager builds the client and
     * the Retrofit.
     *
     * @param config 网络配置
     */
    public void init(NetworkConfig config) {
        this.networkConfig = config;
        // Services cached for an earlier config would keep its Retrofit.
        serviceMap.clear();
        RetrofitManager.getInstance().init(config);
    }

    /**
     * 创建动态代理服务 (new and uncached, without the token proxy)
     */
    public <T> T create(Class<T> service) {
        return RetrofitManager.getInstance().create(service);
    }

    /**
     * 根据service类获取缓存的动态代理对象，如果缓存不存在则新建; with token handling on, calls go
     * through TokenProxyHandler.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(Class<T> service) {
        Object cached = serviceMap.get(service.getName());
        if (cached != null) {
            return (T) cached;
        }
        T serviceInstance = create(service);
        if (networkConfig.isNeedHandleTokenException()) {
            serviceInstance = (T) Proxy.newProxyInstance(service.getClassLoader(), new Class[]{service},
                    new TokenProxyHandler(serviceInstance, networkConfig.getTokenHandleCallback()));
        }
        serviceMap.put(service.getName(), serviceInstance);
        return serviceInstance;
    }

    /**
     * Replaces only the stored client; the Retrofit built in init keeps the client it was built
     * with.
     */
    public void setOkHttpClient(OkHttpClient okHttpClient) {
        RetrofitManager.getInstance().setOkHttpClient(okHttpClient);
    }

    public String getGlobalTokenParameterName() {
        return RetrofitManager.getInstance().getGlobalTokenParameterName();
    }

    public String getGlobalAccessTokenParameterName() {
        if (networkConfig == null || networkConfig.getTokenStatusCodeConfig() == null || TextUtils.isEmpty(networkConfig.getTokenStatusCodeConfig().getGlobalAccessTokenParameterName())) {
            throw new IllegalArgumentException("you hadn't init the TokenStatusCodeConfig instance");
        }
        return networkConfig.getTokenStatusCodeConfig().getGlobalAccessTokenParameterName();
    }
}
