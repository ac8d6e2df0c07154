/*
 * Lazily created singleton that builds one OkHttpClient and one Retrofit from a NetworkConfig and
 * hands out service implementations. init must run before create, get or getProxy, since those
 * read the retrofit and networkConfig fields that init sets. The client gets timeouts, optional
 * body logging, the config's application and network interceptors and then the progress
 * interceptor. The Retrofit uses RxJava2 call adapters and either a token-aware or a plain Gson
 * converter. get caches one service per interface and wraps it in a TokenProxyHandler proxy when
 * token handling is on.
 */
package com.dratevio.school.retrofit.base;

import android.text.TextUtils;

import com.dratevio.school.retrofit.listener.ProgressHelper;
import com.dratevio.school.retrofit.token.ResponseGsonConverterFactory;
import com.dratevio.school.retrofit.token.TokenHandleCallback;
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
 * Retrofit实例创建工厂
 * </p>
 * <p>
 * 使用：
 * * 1、在启动时初始化{@link NetworkConfig}
 * * RetrofitManager.getInstance().init(config);
 * * 2、获取service实例
 * * ApiService api = RetrofitManager.getInstance().create(ApiService.class);
 * * 或通过get(ApiService.class)获取缓存的service实例
 *
 */
@Deprecated
public class RetrofitManager {

    private static RetrofitManager instance;
    /**
     * Service cache keyed by the interface's fully qualified name; each value is whatever get
     * built for that name, raw or proxied.
     */
    private final ConcurrentMap<String, Object> serviceMap = new ConcurrentHashMap<>();
    private Retrofit retrofit;
    private NetworkConfig networkConfig;
    private OkHttpClient okHttpClient;

    private RetrofitManager() {
    }

    /**
     * Creates the instance on the first call, taking the class lock only while instance is still
     * null.
     */
    public static RetrofitManager getInstance() {
        if (instance == null) {
            synchronized (RetrofitManager.class) {
                if (instance == null) {
                    instance = new RetrofitManager();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化NetworkConfig
     *
     * @param config 网络配置
     */
    public void init(NetworkConfig config) {
        // Kept so that get and the token getters can read the flags and token codes after init
        // returns.
        this.networkConfig = config;
        // Writes a static field, so the success code applies to the whole process and the last
        // init call wins.
        BaseResponse.SUCCESS_CODE = config.getSuccessStatusCode();
        // Timeout values are read as seconds, so a config value of 30 means 30 s.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(config.getConnectionTimeout(), TimeUnit.SECONDS)
                .readTimeout(config.getReadTimeout(), TimeUnit.SECONDS)
                .writeTimeout(config.getWriteTimeout(), TimeUnit.SECONDS)
                .retryOnConnectionFailure(config.isRetryOnFail());

        // Body-level logging prints full request and response bodies, and only when debug mode is
        // on.
        if (config.isDebugMode()) {
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            builder.addInterceptor(loggingInterceptor);
        }
        // Application interceptors are added in list order after the logging interceptor; a null
        // or empty list adds nothing.
        List<Interceptor> interceptors = config.getInterceptors();
        if (interceptors != null && !interceptors.isEmpty()) {
            for (Interceptor interceptor : interceptors) {
                builder.addInterceptor(interceptor);
            }
        }

        // Network interceptors run for each network request and are added in list order.
        List<Interceptor> networkInterceptors = config.getNetworkInterceptors();
        if (networkInterceptors != null && !networkInterceptors.isEmpty()) {
            for (Interceptor interceptor : networkInterceptors) {
                builder.addNetworkInterceptor(interceptor);
            }
        }
        // add progress loading event interceptor
        ProgressHelper.getInstance().addProgressInterceptor(builder);

        // Built only after every interceptor, including the progress one, is registered; later
        // changes to the builder do not reach this client.
        okHttpClient = builder.build();

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
                .baseUrl(config.getBaseUrl())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(okHttpClient);
        // The converter choice is fixed here, so changing the token flag after init does not
        // change how responses are converted.
        if (config.isNeedHandleTokenException()) {
            // handle token in ResponseGsonConverter
            retrofit = retrofitBuilder
                    .addConverterFactory(ResponseGsonConverterFactory.create(config.getTokenStatusCodeConfig()))
                    .build();
        } else {
            retrofit = retrofitBuilder
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
    }

    /**
     * 创建动态代理服务
     */
    public <T> T create(Class<T> service) {
        // Builds a new, uncached Retrofit implementation on each call, without the token proxy.
        return retrofit.create(service);
    }

    /**
     * 根据service类获取缓存的动态代理对象，如果缓存不存在则新建
     */
    @SuppressWarnings("unchecked")
    public <T> T get(Class<T> service) {
        String name = service.getName();
        T serviceInstance;
        // The flag is read from the config at call time, but both branches share one cache, so an
        // entry keeps the form it was first created in.
        if (networkConfig.isNeedHandleTokenException()) {
            if (serviceMap.containsKey(name)) {
                return (T) serviceMap.get(name);
            }
            final T instance = retrofit.create(service);
            // The JDK proxy implements only the service interface and routes each call through
            // TokenProxyHandler, which holds the real Retrofit instance and the config's token
            // callback.
            serviceInstance = (T) Proxy.newProxyInstance(service.getClassLoader(), new Class[]{service}, new TokenProxyHandler(instance, networkConfig.getTokenHandleCallback()));
            serviceMap.put(name, serviceInstance);
            return serviceInstance;
        } else {
            if (serviceMap.containsKey(name)) {
                return (T) serviceMap.get(name);
            }
            serviceInstance = retrofit.create(service);
            serviceMap.put(name, serviceInstance);
            return serviceInstance;
        }
    }

    /**
     * 用指定的TokenHandleCallback包装service实例
     *
     * @param service service接口
     */
    public <T> T getProxy(final Class<T> service, TokenHandleCallback callback) {
        // Starts from the cached instance from get, which may already be token-wrapped, and adds
        // another proxy with the given callback; the result is rebuilt on every call and is not
        // cached.
        T retrofitInstance = get(service);
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class[]{service}, new TokenProxyHandler(retrofitInstance, callback));
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    /**
     * Only the field changes; the Retrofit built in init keeps the client it was built with.
     */
    public void setOkHttpClient(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
    }

    /**
     * Throws IllegalArgumentException if init has not run or the config has no token status code
     * config.
     */
    public int getTokenInvalidStatusCode() {
        if (networkConfig == null || networkConfig.getTokenStatusCodeConfig() == null) {
            throw new IllegalArgumentException("you hadn't init the TokenStatusCodeConfig instance");
        }
        return networkConfig.getTokenStatusCodeConfig().getTokenInvalidCode();
    }

    public int getTokenOutOfDateStatusCode() {
        if (networkConfig == null || networkConfig.getTokenStatusCodeConfig() == null) {
            throw new IllegalArgumentException("you hadn't init the TokenStatusCodeConfig instance");
        }
        return networkConfig.getTokenStatusCodeConfig().getTokenOutOfDateCode();
    }

    /**
     * Also throws when the global token parameter name is null or empty.
     */
    public String getGlobalTokenParameterName() {
        if (networkConfig == null || networkConfig.getTokenStatusCodeConfig() == null || TextUtils.isEmpty(networkConfig.getTokenStatusCodeConfig().getGlobalTokenParameterName())) {
            throw new IllegalArgumentException("you hadn't init the TokenStatusCodeConfig instance");
        }
        return networkConfig.getTokenStatusCodeConfig().getGlobalTokenParameterName();
    }

}
