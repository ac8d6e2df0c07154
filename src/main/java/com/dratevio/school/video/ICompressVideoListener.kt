/*
 * Callbacks for a video compression job: progress as a percentage, success with the output path,
 * or failed and noBuy with the source path.
 */
package com.dratevio.school.video

interface ICompressVideoListener {
    fun onProgress(percentage: Float)

    fun success(compressedFilePath: String)

    fun failed(sourceFilePath: String)

    fun noBuy(sourceFilePath: String)
}
