package com.dratevio.school.common.utils;

import android.text.TextUtils;

import com.dratevio.school.retrofit.base.BaseResponse;
import com.dratevio.school.retrofit.base.NetworkConfig;
import com.dratevio.school.retrofit.listener.ProgressHelper;
import com.dratevio.school.retrofit.token.ResponseGsonConverterFactory;
import com.dratevio.school.retrofit.token.TokenProxyHandler;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * <p>
 * Retrofit实例创建工厂 (retrofit/base/RetrofitManager, which it replaces, plus Get() and the
 * access-token parameter name)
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
    private Retrofit retrofit;
    private NetworkConfig networkConfig;
    private OkHttpClient okHttpClient;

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
     * 初始化NetworkConfig; must run before create or get.
     *
     * @param config 网络配置
     */
    public void init(NetworkConfig config) {
        this.networkConfig = config;
        // Services cached for an earlier config would keep its Retrofit.
        serviceMap.clear();
        BaseResponse.SUCCESS_CODE = config.getSuccessStatusCode();
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(config.getConnectionTimeout(), TimeUnit.SECONDS)
                .readTimeout(config.getReadTimeout(), TimeUnit.SECONDS)
                .writeTimeout(config.getWriteTimeout(), TimeUnit.SECONDS)
                .retryOnConnectionFailure(config.isRetryOnFail());
        if (config.isDebugMode()) {
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            builder.addInterceptor(loggingInterceptor);
        }
        List<Interceptor> interceptors = config.getInterceptors();
        if (interceptors != null) {
            for (Interceptor interceptor : interceptors) {
                builder.addInterceptor(interceptor);
            }
        }
        List<Interceptor> networkInterceptors = config.getNetworkInterceptors();
        if (networkInterceptors != null) {
            for (Interceptor interceptor : networkInterceptors) {
                builder.addNetworkInterceptor(interceptor);
            }
        }
        // add progress loading event interceptor
        ProgressHelper.getInstance().addProgressInterceptor(builder);
        okHttpClient = builder.build();

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
                .baseUrl(config.getBaseUrl())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(okHttpClient);
        if (config.isNeedHandleTokenException()) {
            // handle token in ResponseGsonConverter
            retrofitBuilder.addConverterFactory(ResponseGsonConverterFactory.create(config.getTokenStatusCodeConfig()));
        } else {
            retrofitBuilder.addConverterFactory(GsonConverterFactory.create());
        }
        retrofit = retrofitBuilder.build();
    }

    /**
     * 创建动态代理服务 (new and uncached, without the token proxy)
     */
    public <T> T create(Class<T> service) {
        return retrofit.create(service);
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
        T serviceInstance = retrofit.create(service);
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
        this.okHttpClient = okHttpClient;
    }

    public String getGlobalTokenParameterName() {
        if (networkConfig == null || networkConfig.getTokenStatusCodeConfig() == null || TextUtils.isEmpty(networkConfig.getTokenStatusCodeConfig().getGlobalTokenParameterName())) {
            throw new IllegalArgumentException("you hadn't init the TokenStatusCodeConfig instance");
        }
        return networkConfig.getTokenStatusCodeConfig().getGlobalTokenParameterName();
    }

    public String getGlobalAccessTokenParameterName() {
        if (networkConfig == null || networkConfig.getTokenStatusCodeConfig() == null || TextUtils.isEmpty(networkConfig.getTokenStatusCodeConfig().getGlobalAccessTokenParameterName())) {
            throw new IllegalArgumentException("you hadn't init the TokenStatusCodeConfig instance");
        }
        return networkConfig.getTokenStatusCodeConfig().getGlobalAccessTokenParameterName();
    }
}
