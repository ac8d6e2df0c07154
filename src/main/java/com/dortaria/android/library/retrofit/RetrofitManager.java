/*
 * Process-wide singleton that turns a NetworkConfig into one OkHttpClient and one Retrofit
 * instance, then hands out API service implementations. init must run first: it sets
 * BaseResponse.SUCCESS_CODE, assembles the interceptors, picks the converter and builds Retrofit,
 * and getService and createService depend on the fields it fills. getService caches one
 * implementation per interface and, when token checking is on, caches a dynamic proxy driven by
 * TokenProxyHandler instead. The token getters read the config's TokenStatusCodeConfig and throw
 * IllegalArgumentException when it is absent.
 */
package com.dortaria.android.library.retrofit;

import android.text.TextUtils;

import com.dortaria.android.library.retrofit.listener.ProgressHelper;
import com.dortaria.android.library.retrofit.token.ResponseGsonConverterFactory;
import com.dortaria.android.library.retrofit.token.TokenHandleCallback;
import com.dortaria.android.library.retrofit.token.TokenProxyHandler;
import com.facebook.stetho.okhttp3.StethoInterceptor;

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
 * retrofit统一管理类
 * 缓存创建好的apiService实例，开启token检查时返回经过动态代理的apiService
 */
public class RetrofitManager {


	/**
	 * Keyed by the interface's fully qualified name; the value is either the plain Retrofit
	 * implementation or its token proxy, depending on tokenCheckEnabled when it was first
	 * requested.
	 */
	private final ConcurrentMap<String, Object> serviceCache = new ConcurrentHashMap<>();

	private OkHttpClient okHttpClient;//用于实现retrofit请求的okHttpClient

	private Retrofit retrofit;

	private NetworkConfig networkConfig;//网络相关的配置信息(是否检测token、是否开启日志、超时参数等)

	private RetrofitManager(){

	}
	/**
	 * 应用内单例
	 */
	private static RetrofitManager instance;

	/**
	 * Creates the instance lazily; the second null check inside the lock stops a thread that
	 * waited on the lock from constructing a second instance.
	 */
	public static RetrofitManager getInstance(){
		if(instance == null){
			synchronized(RetrofitManager.class) {
				if (instance == null) {
					instance = new RetrofitManager();
				}
			}
		}
		return instance;
	}

	/**
	 * 初始化网络模块
	 */
	public void init(NetworkConfig networkConfig){
		// Stored first because getService and the token getters read this config later.
		this.networkConfig = networkConfig;
		// 设置BaseResponse的静态成功标识码
		BaseResponse.SUCCESS_CODE = networkConfig.getSuccessCode();

		// Config values are plain integers that are interpreted here as seconds.
		OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder()
				.connectTimeout(networkConfig.getConnectTimeout(), TimeUnit.SECONDS)
				.readTimeout(networkConfig.getReadTimeout(), TimeUnit.SECONDS)
				.writeTimeout(networkConfig.getWriteTimeout(), TimeUnit.SECONDS)
				.retryOnConnectionFailure(networkConfig.getRetryOnConnectionFailure());

		// Level.BODY logs full request and response bodies, and this interceptor is added before
		// the configured application interceptors, so it sits outside them in the chain.
		if(networkConfig.getLoggingEnabled()){
			HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
			logging.setLevel(HttpLoggingInterceptor.Level.BODY);
			okHttpClientBuilder.addInterceptor(logging);
			okHttpClientBuilder.addNetworkInterceptor(new StethoInterceptor());
		}
		// Configured network interceptors come after the Stetho interceptor, when logging added
		// it, and keep their list order.
		List<Interceptor> networkInterceptors =  networkConfig.getNetworkInterceptors();
		if(networkInterceptors != null && !networkInterceptors.isEmpty()){
			for(Interceptor interceptor: networkInterceptors){
				okHttpClientBuilder.addNetworkInterceptor(interceptor);
			}
		}

		List<Interceptor> applicationInterceptors = networkConfig.getApplicationInterceptors();
		if(applicationInterceptors != null && !applicationInterceptors.isEmpty()){
			for(Interceptor interceptor: applicationInterceptors){
				okHttpClientBuilder.addInterceptor(interceptor);
			}
		}

		//use okhttp3 interceptor for progress
		ProgressHelper.getInstance().attach(okHttpClientBuilder);

		// After this point, changing the config's interceptor lists no longer affects the client.
		okHttpClient = okHttpClientBuilder.build();

		Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
				.baseUrl(networkConfig.getBaseUrl())
				.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
				.client(okHttpClient);

		// Plain Gson only when both flags are off; for example, tokenCheck off with
		// customConverter on still uses ResponseGsonConverterFactory, given the token config,
		// which is null if no token setter was called.
		if(!networkConfig.getTokenCheckEnabled() && !networkConfig.getCustomConverterEnabled()){
			retrofitBuilder.addConverterFactory(GsonConverterFactory.create());
		}else{
			retrofitBuilder.addConverterFactory(ResponseGsonConverterFactory.create(networkConfig.getTokenStatusCodeConfig()));
		}

		retrofit = retrofitBuilder.build();


	}

	/**
	 * 该方法会调用 {@link RetrofitManager#createService(Class)} 方法创建对应的apiservice实体类
	 * 可以多次调用，但是保证对应apiservice为单例
	 * @param apiService
	 */
	public <T> T getService(Class<T> apiService){
		// Uses the class name, so the same interface always maps to one cached entry.
		String key = apiService.getName();
		// 如果需要检测token是否过期
		if(networkConfig.getTokenCheckEnabled()){
			if(serviceCache.containsKey(key)){
				return (T)serviceCache.get(key);
			}

			// The real Retrofit implementation is wrapped, not cached, so calls go through
			// TokenProxyHandler with the globally configured callback.
			T apiServiceInterface = createService(apiService);

			//采用动态代理做网络结果的拦截
			T proxyInstance = (T)Proxy.newProxyInstance(apiService.getClassLoader(), new Class<?>[] {apiService}, new TokenProxyHandler(apiServiceInterface, networkConfig.getTokenHandleCallback()));

			serviceCache.put(key, proxyInstance);

			return proxyInstance;

		}
		// With token checking off, the raw Retrofit implementation is cached and returned
		// directly.
		if(serviceCache.containsKey(key)){
			return (T)serviceCache.get(key);
		}

		T apiServiceInterface = createService(apiService);
		serviceCache.put(key, apiServiceInterface);
		return apiServiceInterface;
	}

	/**
	 * 返回retrofit全局使用的token参数名，如果token检测器不存在，则抛{@link IllegalArgumentException}
	 */
	public String getGlobalTokenParameterName(){
		// Requires both a token config and a non-empty access-token name; otherwise it throws,
		// including before init.
		if(this.networkConfig != null && this.networkConfig.getTokenStatusCodeConfig() != null &&!TextUtils.isEmpty(this.networkConfig.getTokenStatusCodeConfig().getAccessTokenMessage())){
			return this.networkConfig.getTokenStatusCodeConfig().getAccessTokenMessage();
		}else{
			throw new IllegalArgumentException("you hadn't init the TokenStatusCodeConfig instance");
		}
	}

	/**
	 * 返回整个网络初始化中初始化的OkHttpClient实例
	 */
	public OkHttpClient getOkHttpClient(){
		return this.okHttpClient;
	}

	/**
	 * 返回初始化网络模块时的retrofit实例
	 */
	public Retrofit getRetrofit(){
		return this.retrofit;
	}

	/**
	 * 获取全局默认的token检测失效时候的返回状态码
	 */
	public int getTokenOutOfDateStatusCode(){
		// Only the presence of the token config is checked; the returned code is whatever was
		// stored, whether or not setTokenOutOfDateStatusCode2 was called.
		if(this.networkConfig != null && this.networkConfig.getTokenStatusCodeConfig() != null){
			return this.networkConfig.getTokenStatusCodeConfig().getTokenOutOfDateCode();
		}else{
			throw new IllegalArgumentException("you hadn't init the TokenStatusCodeConfig instance");
		}
	}

	/**
	 * 获取全局默认的token检测不合法时候的返回状态码
	 */
	public int getTokenInvalidStatusCode(){
		if(this.networkConfig != null && this.networkConfig.getTokenStatusCodeConfig() != null){
			return this.networkConfig.getTokenStatusCodeConfig().getTokenInvalidCode();
		}else{
			throw new IllegalArgumentException("you hadn't init the TokenStatusCodeConfig instance");
		}
	}


	/**
	 * 返回token检测需要传递的参数名称
	 */
	public String getTokenParameterName(){
		if(this.networkConfig != null && this.networkConfig.getTokenStatusCodeConfig() != null && !TextUtils.isEmpty(this.networkConfig.getTokenStatusCodeConfig().getOutOfDateMessage())){
			return this.networkConfig.getTokenStatusCodeConfig().getOutOfDateMessage();
		}else{
			throw new IllegalArgumentException("you hadn't init the TokenStatusCodeConfig instance");
		}
	}

	/**
	 * 该方法会调用Retrofit的{@link Retrofit#create(Class)}方法创建对应的ApiService实体类
	 * 每次调用都会创建一个新的对象
	 * @param apiService
	 */
	public <T> T createService(Class<T> apiService) {

		// Skips the cache, so each call yields a new Retrofit implementation; calling it before
		// init fails because retrofit is still null.
		T apiServiceInterface = retrofit.create(apiService);

		return apiServiceInterface;

	}

	/**
	 * 使用自定义token回调创建代理的apiService
	 * @param apiService
	 * @param tokenHandleCallback
	 */
	public <T> T createServiceWithCallback(Class<T> apiService, TokenHandleCallback tokenHandleCallback){
		// Goes through getService, so when token checking is on the wrapped target is already the
		// cached global proxy; the new proxy itself is not cached.
		T apiServiceInterface = getService(apiService);

		T proxyInstance = (T)Proxy.newProxyInstance(apiService.getClassLoader(), new Class<?>[] {apiService}, new TokenProxyHandler(apiServiceInterface, tokenHandleCallback));

		return proxyInstance;
	}

	/**
	 * 返回token检测失败的时候，返回提示信息的状态码
	 */
	public int getTokenStatusCode() {
		if(this.networkConfig != null && this.networkConfig.getTokenStatusCodeConfig() != null){
			return this.networkConfig.getTokenStatusCodeConfig().getAccessTokenInvalidCode();
		}else{
			throw new IllegalArgumentException("you hadn't init the TokenStatusCodeConfig instance");
		}
	}


	/**
	 * Only replaces this field; the Retrofit built in init keeps the client it was built with.
	 */
	public void setOkHttpClient(OkHttpClient okHttpClient) {
		this.okHttpClient = okHttpClient;
	}
}
