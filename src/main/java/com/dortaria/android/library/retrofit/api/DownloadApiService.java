package com.dortaria.android.library.retrofit.api;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * 默认的下载apiService
 */
public interface DownloadApiService {

	/**
	 * 以流的方式下载指定地址的文件
	 * @param uri 下载地址
	 */
	@Streaming
	@GET
	Observable<ResponseBody> download(@Url String uri);
}
