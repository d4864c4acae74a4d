/*
 * Turns picked image URIs into compressed JPEG copies in a cache folder and routes picker results
 * to ChooserLauncher. compressFiles wraps prepareSources in a Single on the IO scheduler.
 * prepareSources resolves each URI to a local file, copying content URIs first, and compressImage
 * then writes the downsampled JPEG. getChooseDir picks the folder once through getCacheFile and
 * keeps it in chooseDir for later calls.
 */
package app.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import app.core2.MainThreadHandler
import app.core2.UriNames
import app.jsbridge.ChooserLauncher
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import okio.BufferedSink
import okio.Okio
import okio.Source

/**
 * 文件选择与图像压缩逻辑。
 */
object FileChooser : AppHook {

    /**
     * Set on the first getChooseDir call and reused afterwards; null until then.
     */
    private var chooseDir: File? = null

    /**
     * 对选中的图片进行压缩并写入缓存目录。
     */
    fun compressFiles(ctx: Activity, uris: List<Uri>, maxSize: Int): Observable<List<String>> {
        // Emits exactly one list, so the Observable completes after a single item.
        return Single.create<List<String>> { emitter ->
            prepareSources(uris, maxSize, ctx, emitter)
        }.subscribeOn(Schedulers.io()).toObservable()
    }

    private fun prepareSources(
        uris: List<Uri>,
        maxSize: Int,
        ctx: Context,
        emitter: SingleEmitter<in List<String>>,
    ) {
        val result = ArrayList<String>()
        // URIs with any other scheme fall through the when and add nothing, so the result can be
        // shorter than the input.
        for (uri in uris) {
            try {
                when (uri.scheme) {
                    "file" -> {
                        // 缓存文件名由 URI 派生的名称加上 maxSize 组成
                        val cacheFile = File(getChooseDir(ctx), "${UriNames.toFileName(uri.toString())}_$maxSize")
                        val srcFile = File(uri.path!!)
                        val compressed = compressImage(srcFile, cacheFile, maxSize)
                        result.add(compressed.absolutePath)
                    }
                    "content" -> {
                        val cacheFile = File(getChooseDir(ctx), "${UriNames.toFileName(uri.toString())}_$maxSize")
                        copyUriToFile(ctx, uri, cacheFile)
                        // The copied file is both source and destination, but its name ends in the
                        // maxSize digits rather than .jpg, so the JPEG lands in a sibling file
                        // such as name_100000.jpg.
                        val compressed = compressImage(cacheFile, cacheFile, maxSize)
                        result.add(compressed.absolutePath)
                    }
                }
            } catch (e: Exception) {
                // Skip files that fail to process
            }
        }
        // Called even when every URI failed or was skipped, giving an empty list rather than an
        // error.
        emitter.onSuccess(result)
    }

    fun getCacheFile(context: Context, name: String): File {
        // 外部存储不可用且可移除时退回内部缓存目录
        val dir = if ("mounted" != Environment.getExternalStorageState()
            && Environment.isExternalStorageRemovable()
        ) {
            null
        } else {
            context.externalCacheDir
        }
        // If externalCacheDir is null, the Elvis here also falls back to the internal cacheDir.
        return File(dir ?: context.cacheDir, name)
    }

    fun getChooseDir(ctx: Context): File {
        // The folder is stored before ensureDirExists is scheduled, because that method reads
        // chooseDir rather than taking the folder as an argument; the mkdirs goes through
        // MainThreadHandler.execute, not inline.
        return chooseDir ?: getCacheFile(ctx, "ChooseFiles").also {
            chooseDir = it
            MainThreadHandler.execute { ensureDirExists() }
        }
    }

    private fun ensureDirExists() {
        chooseDir?.mkdirs()
    }

    fun compressImage(sourceFile: File, destFile: File, maxSize: Int): File {
        // A non-positive limit disables compression and hands back the untouched source.
        if (maxSize <= 0) return sourceFile

        val options = BitmapFactory.Options()
        val size = sourceFile.length()
        options.inScaled = false
        // Sampling is chosen from the byte size on disk. With maxSize 100000, a 900000-byte file
        // decodes at 1/4 scale, a 300000-byte file at 1/2, and an 80000-byte file at full size.
        when {
            size > 8 * maxSize -> options.inSampleSize = 4
            size > maxSize -> options.inSampleSize = 2
        }

        val bitmap = BitmapFactory.decodeFile(sourceFile.absolutePath, options)
        // Stays the source file whenever decoding or writing fails, including a null bitmap, whose
        // compress call throws inside the try.
        var result = sourceFile
        try {
            val outFile = if (destFile.name.endsWith(".jpg")) destFile
            else File(destFile.parentFile, destFile.name + ".jpg")
            FileOutputStream(outFile).use { fos ->
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)) {
                    result = outFile
                }
            }
        } catch (e: Exception) {
        }
        return result
    }

    @Throws(IOException::class)
    fun copyUriToFile(context: Context, uri: Uri, destFile: File) {
        // A null stream leaves destFile unwritten without throwing; use closes both Okio ends.
        val stream: InputStream? = context.contentResolver.openInputStream(uri)
        if (stream != null) {
            Okio.source(stream).use { source: Source ->
                Okio.buffer(Okio.sink(destFile)).use { sink: BufferedSink -> sink.writeAll(source) }
            }
        }
    }

    /**
     * Exposes the object through a static accessor for Java callers.
     */
    @JvmStatic
    fun getInstance(): FileChooser = this

    override fun onAppCreate(ctx: Context?) {}

    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        // Passes every result on, with no request-code filter, unlike ActivityResultHandler.
        ChooserLauncher.onActivityResult(requestCode, resultCode, data)
    }
}
