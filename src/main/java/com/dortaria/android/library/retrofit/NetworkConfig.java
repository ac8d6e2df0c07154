/*
 * Holds the Retrofit and OkHttp settings that RetrofitManager.init reads: base URL, timeouts,
 * success code, retry, logging, token checking, converter choice and interceptor lists. Both
 * constructors are private, so instances come only from Builder.build(), which validates the base
 * URL and token settings before copying every builder field. toBuilder() copies each field back
 * into a fresh builder so a config can be changed and rebuilt. The interceptor lists and the
 * TokenStatusCodeConfig object are passed by reference, so a builder from toBuilder() and the
 * config it came from share them.
 */
package com.dortaria.android.library.retrofit;

import android.text.TextUtils;

import com.dortaria.android.library.retrofit.token.TokenHandleCallback;
import com.dortaria.android.library.retrofit.token.TokenStatusCodeConfig;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;

/**
 * 网络配置信息对象，包含retrofit/okhttp相关配置
 * 使用builder的模式来初始化整个NetworkConfig
 */
public class NetworkConfig {
	private String baseUrl;//baseUrl
	private int connectTimeout = 15;//连接超时时间(秒)
	private int readTimeout = 20;//读取超时时间(秒)
	private int writeTimeout = 50;//写入超时时间(秒)
	/**
	 * RetrofitManager.init writes this into BaseResponse.SUCCESS_CODE, which isSuccessful()
	 * compares against alongside 10000.
	 */
	private int successCode = 0;//接口返回结果的成功标示
	private boolean retryOnConnectionFailure = true;//连接失败时是否重试
	/**
	 * When true, build() also requires a non-empty access-token parameter name or a
	 * TokenHandleCallback.
	 */
	private boolean tokenCheckEnabled = false;//token的检查是否开启，如果开启，那么apiService会被动态代理，并使用自定义转换器
	/**
	 * RetrofitManager.init uses ResponseGsonConverterFactory when this or tokenCheckEnabled is
	 * true, and plain GsonConverterFactory only when both are false.
	 */
	private boolean customConverterEnabled = false;//是否启用自定义转换器

	/**
	 * When true, init adds a BODY-level HttpLoggingInterceptor as an application interceptor and a
	 * StethoInterceptor as a network interceptor.
	 */
	private boolean loggingEnabled = true;//是否开启HttpLoggingInterceptor

	private TokenStatusCodeConfig tokenStatusCodeConfig;//token相关的状态码配置

	private TokenHandleCallback tokenHandleCallback;//token相关的回调

	/**
	 * May be null; init skips a null or empty list and otherwise adds each entry in list order.
	 */
	private List<Interceptor> applicationInterceptors;//应用拦截器

	private List<Interceptor> networkInterceptors;//网络拦截器

	public String getBaseUrl() {
		return baseUrl;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public List<Interceptor> getNetworkInterceptors() {
		return networkInterceptors;
	}

	public List<Interceptor> getApplicationInterceptors() {
		return applicationInterceptors;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public int getSuccessCode() {
		return successCode;
	}

	public TokenHandleCallback getTokenHandleCallback() {
		return tokenHandleCallback;
	}

	public TokenStatusCodeConfig getTokenStatusCodeConfig() {
		return tokenStatusCodeConfig;
	}

	public int getWriteTimeout() {
		return writeTimeout;
	}

	public boolean getLoggingEnabled() {
		return loggingEnabled;
	}

	public boolean getCustomConverterEnabled() {
		return customConverterEnabled;
	}

	public boolean getTokenCheckEnabled() {
		return tokenCheckEnabled;
	}

	public boolean getRetryOnConnectionFailure() {
		return retryOnConnectionFailure;
	}

	/**
	 * Copies field by field, so the interceptor lists and token config are the same objects;
	 * adding an interceptor through the returned builder also changes this config's list.
	 */
	public Builder toBuilder(){
		NetworkConfig.Builder builder = new NetworkConfig.Builder();
		builder.baseUrl = baseUrl;
		builder.connectTimeout = connectTimeout;
		builder.readTimeout = readTimeout;
		builder.writeTimeout = writeTimeout;
		builder.successCode = successCode;
		builder.retryOnConnectionFailure = retryOnConnectionFailure;
		builder.tokenCheckEnabled = tokenCheckEnabled;
		builder.customConverterEnabled = customConverterEnabled;
		builder.tokenStatusCodeConfig = tokenStatusCodeConfig;
		builder.tokenHandleCallback = tokenHandleCallback;
		builder.loggingEnabled = loggingEnabled;
		builder.applicationInterceptors = applicationInterceptors;
		builder.networkInterceptors = networkInterceptors;

		return builder;
	}

	/**
	 * The defaults here are what build() produces for any setter that is never called; for
	 * example, an untouched builder yields timeouts of 15, 20 and 50 seconds.
	 */
	public static class Builder{

		private String baseUrl;//baseUrl
		private int connectTimeout = 15;//连接超时时间(秒)
		private int readTimeout = 20;//读取超时时间(秒)
		private int writeTimeout = 50;//写入超时时间(秒)
		private int successCode = 0;//接口返回结果的成功标示
		private boolean retryOnConnectionFailure = true;//连接失败时是否重试
		private boolean tokenCheckEnabled = false;//token的检查是否开启，如果开启，那么apiService会被动态代理，并使用自定义转换器
		private boolean customConverterEnabled = false;//是否启用自定义转换器

		private boolean loggingEnabled = true;//是否开启HttpLoggingInterceptor

		private TokenStatusCodeConfig tokenStatusCodeConfig;//token相关的状态码配置

		private TokenHandleCallback tokenHandleCallback;//token相关的回调

		private List<Interceptor> applicationInterceptors;//应用拦截器

		private List<Interceptor> networkInterceptors;//网络拦截器


		public Builder(){
		}

		/**
		 * Stores the code as the out-of-date code, which
		 * RetrofitManager.getTokenOutOfDateStatusCode reads back.
		 */
		public Builder setTokenOutOfDateStatusCode2(int code){
			// The token config is created lazily, so the token setters can be called in any order
			// and all write into one shared object.
			if(tokenStatusCodeConfig == null){
				tokenStatusCodeConfig = new TokenStatusCodeConfig();
			}
			tokenStatusCodeConfig.setTokenOutOfDateCode(code);
			return this;
		}

		/**
		 * Stores the code as the token invalid code, which RetrofitManager.getTokenInvalidStatusCode
		 * reads back.
		 */
		public Builder setTokenInvalidStatusCode2(int code){
			if(tokenStatusCodeConfig == null){
				tokenStatusCodeConfig = new TokenStatusCodeConfig();
			}
			tokenStatusCodeConfig.setTokenInvalidCode(code);
			return this;
		}

		public Builder setWriteTimeout(int writeTimeout) {
			this.writeTimeout = writeTimeout;
			return this;
		}

		public Builder setReadTimeout(int readTimeout) {
			this.readTimeout = readTimeout;
			return this;
		}

		public Builder setSuccessCode(int successCode) {
			this.successCode = successCode;
			return this;
		}

		public Builder setConnectTimeout(int connectTimeout) {
			this.connectTimeout = connectTimeout;
			return this;
		}

		public Builder setTokenCheckEnabled(boolean tokenCheckEnabled){
			this.tokenCheckEnabled = tokenCheckEnabled;
			return this;
		}

		public Builder setRetryOnConnectionFailure(boolean retryOnConnectionFailure){
			this.retryOnConnectionFailure = retryOnConnectionFailure;
			return this;
		}

		public Builder setCustomConverterEnabled(boolean customConverterEnabled){
			this.customConverterEnabled = customConverterEnabled;
			return this;
		}

		/**
		 * Stores the name as the access-token message; build() checks it when token checking is
		 * on, and RetrofitManager.getGlobalTokenParameterName returns it.
		 */
		public Builder setGlobalTokenParameterName2(String name){
			if(tokenStatusCodeConfig == null){
				tokenStatusCodeConfig = new TokenStatusCodeConfig();
			}
			tokenStatusCodeConfig.setAccessTokenMessage(name);
			return this;
		}

		/**
		 * Stores the name as the out-of-date message, which RetrofitManager.getTokenParameterName
		 * returns; an empty value makes that getter throw.
		 */
		public Builder setTokenParameterName(String name){
			if(tokenStatusCodeConfig == null){
				tokenStatusCodeConfig = new TokenStatusCodeConfig();
			}
			tokenStatusCodeConfig.setOutOfDateMessage(name);
			return this;
		}

		public Builder setBaseUrl(String baseUrl){
			this.baseUrl = baseUrl;
			return this;
		}

		public Builder setLoggingEnabled(boolean loggingEnabled) {
			this.loggingEnabled = loggingEnabled;
			return this;
		}

		/**
		 * Stores the code as the access-token invalid code, which
		 * RetrofitManager.getTokenStatusCode reads back.
		 */
		public Builder setTokenStatusCode(int code){
			if(tokenStatusCodeConfig == null){
				tokenStatusCodeConfig = new TokenStatusCodeConfig();
			}
			tokenStatusCodeConfig.setAccessTokenInvalidCode(code);
			return this;
		}

		/**
		 * Keeps the caller's list object itself, so later addApplicationInterceptor calls add into
		 * that same list.
		 */
		public Builder setApplicationInterceptors(List<Interceptor> applicationInterceptors) {
			this.applicationInterceptors = applicationInterceptors;
			return this;
		}

		/**
		 * A null interceptor is ignored; the list is created on the first add, and insertion order
		 * is the order init adds them to OkHttp.
		 */
		public Builder addApplicationInterceptor(Interceptor applicationInterceptor){
			if(applicationInterceptor == null){
				return this;
			}
			if(applicationInterceptors == null){
				applicationInterceptors = new ArrayList<>();
			}
			applicationInterceptors.add(applicationInterceptor);
			return this;
		}

		public Builder setTokenHandleCallback2(TokenHandleCallback tokenHandleCallback) {
			this.tokenHandleCallback = tokenHandleCallback;
			return this;
		}

		public Builder setNetworkInterceptors(List<Interceptor> networkInterceptors) {
			this.networkInterceptors = networkInterceptors;
			return this;
		}

		/**
		 * Same rules as addApplicationInterceptor: null is ignored, the list is created on demand
		 * and order is kept.
		 */
		public Builder addNetworkInterceptor(Interceptor networkInterceptor){
			if(networkInterceptor == null){
				return this;
			}
			if(networkInterceptors == null){
				networkInterceptors = new ArrayList<>();
			}

			networkInterceptors.add(networkInterceptor);
			return this;
		}

		/**
		 * Fails fast instead of letting RetrofitManager.init run with an unusable setup; an empty
		 * or null base URL always throws IllegalStateException.
		 */
		public NetworkConfig build(){
			if(TextUtils.isEmpty(baseUrl)){
				throw new IllegalStateException("the BASE_URL in class NetworkConfig had not been initialized");
			}
			if(tokenCheckEnabled){
				// The check passes if either a name or a callback is present; for example, only
				// setTokenHandleCallback2 passes, while neither throws NullPointerException, and
				// with token checking off this is skipped entirely.
				if((tokenStatusCodeConfig == null || TextUtils.isEmpty(tokenStatusCodeConfig.getAccessTokenMessage())) && tokenHandleCallback == null){
					throw new NullPointerException("when you want to handle the exception causing by the token," +
							" you must call the following methods setTokenOutOfDateStatusCode(), setTokenInvalidStatusCode()" +
							" and setGlobalTokenParameterName() and setTokenHandleCallback()");
				}
			}
			return new NetworkConfig(this);
		}
	}

	/**
	 * Copies references only, so lists and token config stay shared with the builder.
	 */
	private NetworkConfig(Builder builder){
		this.baseUrl = builder.baseUrl;
		this.connectTimeout = builder.connectTimeout;
		this.readTimeout = builder.readTimeout;
		this.writeTimeout = builder.writeTimeout;
		this.successCode = builder.successCode;
		this.retryOnConnectionFailure = builder.retryOnConnectionFailure;
		this.tokenCheckEnabled = builder.tokenCheckEnabled;
		this.customConverterEnabled = builder.customConverterEnabled;
		this.tokenStatusCodeConfig = builder.tokenStatusCodeConfig;
		this.tokenHandleCallback = builder.tokenHandleCallback;
		this.loggingEnabled = builder.loggingEnabled;
		this.applicationInterceptors = builder.applicationInterceptors;
		this.networkInterceptors = builder.networkInterceptors;
	}

	private NetworkConfig(){
	}
}
