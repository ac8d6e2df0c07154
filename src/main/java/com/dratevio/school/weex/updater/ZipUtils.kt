/*
 * Unpacks ZIP archives into a target directory, from a stream, a File or a path. Every entry name
 * is resolved under the target and passed to checkInsideBaseDir, which throws ZipException when
 * the canonical path leaves the target, before any directory or file is created. File entries are
 * copied in 4096-byte chunks through FileOutputStream, which overwrites existing files. Each
 * public entry point asserts that it is not running on the main thread.
 */
package com.dratevio.school.weex.updater

import com.dratevio.school.common.utils.ThreadChecker

import timber.log.Timber

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

object ZipUtils {

    private const val TAG = "ZIP"
    /**
     * Copy buffer size in bytes; one buffer is reused for every entry of an archive.
     */
    private const val BUFFER_SIZE = 4096

    /**
     * 解压zip到指定的路径
     *
     * @param inputStream   ZIP的输入流
     * @param outPath    要解压缩路径
     * @throws IOException          IO错误时抛出
     * @throws ZipException 压缩格式有误时抛出
     */
    @Throws(IOException::class, ZipException::class)
    fun unZipFile(inputStream: InputStream, outPath: String) {
        ThreadChecker.assertNotOnMainThread()

        val zipIn = ZipInputStream(BufferedInputStream(inputStream))
        var zippedFile: ZipEntry? = null
        val buffer = ByteArray(BUFFER_SIZE)
        // In this do-while loop, the pass after nextEntry returns null is skipped by the let, and
        // then the loop ends.
        do {
            zippedFile = zipIn.nextEntry
            zippedFile?.let {
                if (it.isDirectory) {
                    val temp = "$outPath/${it.name}"
                    Timber.tag(TAG).e("目录：%s", temp)
                    // The containment check runs before mkdirs, so a directory entry such as
                    // "../x/" throws instead of creating a folder outside outPath.
                    checkInsideBaseDir(outPath, File(temp)).mkdirs()
                } else {
                    Timber.tag(TAG).e("文件：%s", it.name)
                    val realFileName = getRealFileName(outPath, it.name)
                    Timber.tag(TAG).e("realFileName: %s", realFileName.absolutePath)
                    val fos = BufferedOutputStream(FileOutputStream(realFileName))
                    try {
                        // read returns -1 at the end of the current entry, not of the whole
                        // archive, so each file receives only its own bytes.
                        var size = zipIn.read(buffer)
                        while (true) {
                            if (size != -1) {
                                fos.write(buffer, 0, size)
                                size = zipIn.read(buffer)
                            } else {
                                break
                            }
                        }
                    } finally {
                        // Only the output file is closed here; zipIn has to stay open so nextEntry
                        // can continue with the next entry.
                        fos.close()
                    }
                }
            }
        } while (zippedFile != null)
    }


    /**
     * 解压zip到指定的路径
     *
     * @param file  ZIP的文件
     * @param outPath    要解压缩路径
     * @throws IOException          IO错误时抛出
     * @throws ZipException 压缩格式有误时抛出
     */
    @Throws(IOException::class, ZipException::class)
    fun unZipFile(file: File, outPath: String) {
        ThreadChecker.assertNotOnMainThread()

        // ZipFile reads the entries from the archive's index; the finally block closes it even
        // when one entry fails partway.
        val zFile = ZipFile(file)
        try {
            val zipSrcFiles = zFile.entries()
            var zipFile: ZipEntry?
            var temp: String
            val buffer = ByteArray(BUFFER_SIZE)
            while (zipSrcFiles.hasMoreElements()) {
                zipFile = zipSrcFiles.nextElement()
                if (zipFile.isDirectory) {
                    temp = "$outPath/${zipFile.name}"
                    Timber.tag(TAG).d("目录：%s", temp)
                    checkInsideBaseDir(outPath, File(temp)).mkdirs()
                } else {
                    Timber.tag(TAG).d("文件：%s", zipFile.name)
                    val realFileName = getRealFileName(outPath, zipFile.name)
                    Timber.tag(TAG).d("realFileName: %s", realFileName.absolutePath)
                    // use closes both the output and the entry stream for each entry, even if
                    // copying throws.
                    BufferedOutputStream(FileOutputStream(realFileName)).use { fos ->
                        BufferedInputStream(zFile.getInputStream(zipFile)).use { inStream ->
                            var size = inStream.read(buffer)
                            while (true) {
                                if (size != -1) {
                                    fos.write(buffer, 0, size)
                                    size = inStream.read(buffer)
                                } else {
                                    break
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            zFile.close()
        }
    }

    /**
     * 解压zip到指定的路径
     *
     * @param zipFilePath  ZIP的文件路径
     * @param outPath    要解压缩路径
     * @throws IOException          IO错误时抛出
     * @throws ZipException 压缩格式有误时抛出
     */
    @Throws(IOException::class, ZipException::class)
    fun unZipFile(zipFilePath: String, outPath: String) {
        // Path convenience overload that delegates to the File version.
        unZipFile(File(zipFilePath), outPath)
    }

    /**
     * 根据压缩包内的相对路径得到目标文件，并创建其上级目录
     */
    private fun getRealFileName(baseDir: String, fileName: String): File {
        // Example: baseDir "/data/w" and name "js/app/main.js" split into three parts; directory
        // becomes /data/w/js/app and the target is /data/w/js/app/main.js. A name without "/" maps
        // directly under baseDir.
        var directory = File(baseDir)
        var name = ""

        val list = fileName.split("/")
        if (list.size > 1) {
            // Walks every segment except the last, which is the file name.
            for (i in 0..(list.size - 1 - 1)) {
                directory = File(directory, list[i])
            }
            name = list.last()
            // The target is checked before mkdirs, so no parent directories are created outside
            // baseDir.
            val target = checkInsideBaseDir(baseDir, File(directory, name))
            if (!directory.exists()) {
                directory.mkdirs()
            }
            return target
        } else {
            name = list.last()
        }
        return checkInsideBaseDir(baseDir, File(directory, name))
    }

    /**
     * 确认目标文件位于解压目录之内
     */
    @Throws(IOException::class)
    private fun checkInsideBaseDir(baseDir: String, target: File): File {
        // The separator is appended to the prefix so that "/data/w2/a" does not pass as being
        // inside "/data/w".
        val basePath = File(File(baseDir), "").canonicalPath
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        val targetPath = target.canonicalPath
        // Equality admits the base directory itself, for example an entry that resolves to
        // outPath.
        if (targetPath != basePath && !targetPath.startsWith(prefix)) {
            throw ZipException("Entry is outside of the target dir: ${target.path}")
        }
        return target
    }

}
