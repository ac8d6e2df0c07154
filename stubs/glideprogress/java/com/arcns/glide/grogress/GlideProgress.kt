// Stand-in for the arcns glide-progress extension (com.arcns.glide.grogress): loadWithProgress lets
// Glide fetch http(s) urls through a loader that counts the bytes read and shows the percentage of
// the download under `key` in a progress bar and a text until the load ends.
package com.arcns.glide.grogress

import android.app.Activity
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

private val listeners = ConcurrentHashMap<String, (Int) -> Unit>()

/** The Glide instance the progress loader was put into (a new instance needs it again). */
private var registeredIn: Glide? = null

fun <T : Any> RequestBuilder<T>.loadWithProgress(
    activity: Activity,
    key: String,
    lifecycle: LifecycleOwner,
    progressBar: ProgressBar?,
    text: TextView?
): RequestBuilder<T> {
    val glide = Glide.get(activity)
    if (registeredIn !== glide) {
        registeredIn = glide
        glide.registry.replace(GlideUrl::class.java, InputStream::class.java, ProgressLoader.Factory())
    }
    listeners[key] = { percent ->
        activity.runOnUiThread {
            progressBar?.visibility = View.VISIBLE
            progressBar?.progress = percent
            text?.visibility = View.VISIBLE
            text?.text = "$percent%"
        }
    }
    lifecycle.lifecycle.addObserver(LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY) listeners.remove(key)
    })
    val done = {
        listeners.remove(key)
        progressBar?.visibility = View.GONE
        text?.visibility = View.GONE
    }
    return addListener(object : RequestListener<T> {
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<T>, isFirstResource: Boolean): Boolean {
            done()
            return false
        }

        override fun onResourceReady(resource: T, model: Any, target: Target<T>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
            done()
            return false
        }
    })
}

private class ProgressLoader : ModelLoader<GlideUrl, InputStream> {

    override fun buildLoadData(model: GlideUrl, width: Int, height: Int, options: Options) =
        ModelLoader.LoadData(model, ProgressFetcher(model))

    override fun handles(model: GlideUrl) = true

    class Factory : ModelLoaderFactory<GlideUrl, InputStream> {
        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<GlideUrl, InputStream> = ProgressLoader()

        override fun teardown() {}
    }
}

private class ProgressFetcher(private val url: GlideUrl) : DataFetcher<InputStream> {

    private var connection: HttpURLConnection? = null
    private var stream: InputStream? = null

    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
        try {
            val c = URL(url.toStringUrl()).openConnection() as HttpURLConnection
            connection = c
            c.connectTimeout = 15000
            c.readTimeout = 15000
            url.headers.forEach { (name, value) -> c.setRequestProperty(name, value) }
            if (c.responseCode / 100 != 2) throw IOException("HTTP ${c.responseCode} for $url")
            val total = c.contentLengthLong
            val key = url.toStringUrl()
            stream = object : FilterInputStream(c.inputStream) {
                var read = 0L
                var percent = -1

                override fun read(): Int = super.read().also { if (it >= 0) count(1) }

                override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { if (it > 0) count(it) }

                private fun count(bytes: Int) {
                    read += bytes
                    val now = if (total > 0) (read * 100 / total).toInt() else 0
                    if (now != percent) {
                        percent = now
                        listeners[key]?.invoke(now)
                    }
                }
            }
            callback.onDataReady(stream)
        } catch (e: IOException) {
            callback.onLoadFailed(e)
        }
    }

    override fun cleanup() {
        try {
            stream?.close()
        } catch (ignored: IOException) {
        }
        connection?.disconnect()
    }

    override fun cancel() {}

    override fun getDataClass() = InputStream::class.java

    override fun getDataSource() = DataSource.REMOTE
}
