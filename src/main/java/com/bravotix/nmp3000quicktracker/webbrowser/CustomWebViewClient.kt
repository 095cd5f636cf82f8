/*
 * Routes WebView navigations and answers its GET sub-requests. handleUri keeps http(s) pages in
 * the WebView, hands other schemes to outside activities, and turns links to .apk files into a
 * DownloadManager download whose completion opens the package installer. shouldInterceptRequest
 * sends GETs through getContent, which fetches with OkHttp and stores each body in a file cache
 * under filesDir/browsercache, keyed by host, port, path and query. HTTP redirects are served as
 * small meta-refresh pages, so the WebView performs the navigation itself. After each page load,
 * onPageFinished copies two preference flags into the page's window object.
 */
package com.bravotix.nmp3000quicktracker.webbrowser

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.webkit.SafeBrowsingResponseCompat
import androidx.webkit.WebResourceErrorCompat
import androidx.webkit.WebViewClientCompat

import com.bravotix.nmp3000quicktracker.R
import com.bravotix.nmp3000quicktracker.general.QuickTracker
import com.bravotix.nmp3000quicktracker.settings.PreferenceSettings

import java.io.ByteArrayInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The context is cast to Activity when requesting permissions, and its applicationContext is cast
 * to QuickTracker for the shared client, so both casts must hold for the context passed in.
 */
open class CustomWebViewClient(
    private val context: Context
) : WebViewClientCompat() {

    /**
     * getFileFromServer never changes this shared client: it builds a separate client with
     * newBuilder that has redirects turned off.
     */
    private var client: OkHttpClient = (context.applicationContext as QuickTracker).client


    override fun onPageCommitVisible(view: WebView, url: String) {
        super.onPageCommitVisible(view, url)
    }


    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceErrorCompat
    ) {
        super.onReceivedError(view, request, error)
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse
    ) {
        super.onReceivedHttpError(view, request, errorResponse)
    }

    override fun onSafeBrowsingHit(
        view: WebView,
        request: WebResourceRequest,
        threatType: Int,
        callback: SafeBrowsingResponseCompat
    ) {
        super.onSafeBrowsingHit(view, request, threatType, callback)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        return handleUri(uri)
    }

    /**
     * This older String overload parses the URL so both overloads go through the same handleUri
     * decision.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
        val uri = Uri.parse(url)
        return handleUri(uri)
    }

    open fun handleUri(uri: Uri): Boolean {
        val scheme = uri.scheme
        // Kotlin's String?.equals is false for a null scheme, so a scheme-less URI skips every
        // branch and reaches the generic intent at the end.
        if (scheme.equals("http", ignoreCase = true) || scheme.equals(
                "https",
                ignoreCase = true
            )
        ) {
            val last = uri.lastPathSegment
            if (last != null && last.endsWith(".apk", ignoreCase = true)) {

                downloadAndInstallApk(uri)

                return true
            }
            return false // let the WebView load the page
        } else if (scheme.equals("quicktracker", ignoreCase = true)) {
            // No try here, so an ActivityNotFoundException propagates if nothing handles this
            // scheme.
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            return true
        } else if (scheme.equals("geo", ignoreCase = true)) {
            // Only geo URIs ending in ",garmin" are bound to the fixed package here. Example:
            // geo:52.1,4.3,garmin goes to that app, while geo:52.1,4.3 drops through to the
            // generic intent below.
            if (uri.toString().endsWith(",garmin", ignoreCase = true)) {
                try {
                    val intentGarmin = Intent(Intent.ACTION_VIEW, uri)
                    intentGarmin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intentGarmin.setPackage("com.garmin.pnd.hydra")
                    context.startActivity(intentGarmin)
                } catch (ignore: java.lang.Exception) {}
                // True is returned even when the package is missing and the exception is
                // swallowed, so the WebView never tries to load the geo URI.
                return true
            }
        } else if (scheme.equals("google.navigation", ignoreCase = true)) {
            try {
                val intentGoogle = Intent(Intent.ACTION_VIEW, uri)
                intentGoogle.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intentGoogle.setPackage("com.google.android.apps.maps")
                context.startActivity(intentGoogle)
            } catch (ignore: java.lang.Exception) {
            }
            return true
        }
        // Generic hand-off for any other scheme, and for geo URIs without the suffix. True is
        // returned whether or not some activity accepted the intent.
        try {
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (ignore: java.lang.Exception) {
        }
        return true
    }

    /**
     * Each missing storage permission triggers a request with code 0 and then returns without
     * downloading, so the link has to be followed again after the user grants it. On API 26 and
     * up, the settings screen for unknown sources is opened when installs aren't allowed, but the
     * download still goes ahead.
     */
    private fun downloadAndInstallApk(uri: Uri) {

        if (ContextCompat.checkSelfPermission(
                context.applicationContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                context as Activity,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                0
            )
            return
        }
        if (ContextCompat.checkSelfPermission(
                context.applicationContext,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                context as Activity,
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                0
            )
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!context.packageManager.canRequestPackageInstalls()) {
                context.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse(String.format("package:%s", context.packageName))
                    )
                )
            }
        }

        // The destination is the public Downloads folder plus the URL's last segment, such as
        // .../Download/update.apk.
        val ROOT_DIR = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS
        ).toString() + "/"

        val destination = ROOT_DIR + uri.lastPathSegment
        val fileuri = Uri.parse("file://$destination")

        //Delete update file if exists
        val file = File(destination)
        // A leftover file with the same name is deleted first, because the install step opens
        // exactly this path.
        if (file.exists())
            file.delete()


        val request = DownloadManager.Request(uri)
        request.setDescription(context.getString(R.string.app_name))
        request.setVisibleInDownloadsUi(true)
        request.setTitle(uri.lastPathSegment)
        request.setDestinationUri(fileuri)
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

        // get download service and enqueue file
        val manager =
            context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The completion receiver is registered before enqueue, so the completion event can't be
        // missed. The captured downloadId lets it ignore every other download.
        var downloadId = -1L
        val onComplete: BroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctxt: Context, intent: Intent) {
                // Other downloads finishing meanwhile are not this APK.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != downloadId) return
                val PROVIDER_PATH = ".provider"
                val APK_MIME_TYPE = "application/vnd.android.package-archive"

                // From API 24 on, the installer gets a FileProvider content URI whose authority is
                // the fixed package string plus ".provider", together with a read grant. Older
                // versions get the raw file URI with the APK MIME type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val data = FileProvider.getUriForFile(
                        context, "com.bravotix.nmp3000quicktracker" + PROVIDER_PATH,
                        File(destination)
                    )
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                    intent.data = data
                    context.startActivity(intent)
                    // The receiver unregisters itself after the first matching completion in both
                    // branches, so it installs only one file.
                    context.unregisterReceiver(this)
                } else {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    intent.setDataAndType(fileuri, APK_MIME_TYPE)
                    try {
                        context.startActivity(intent)
                    } catch (a: ActivityNotFoundException) {
                        Toast.makeText(
                            context.applicationContext, context.getText(R.string.installapk),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    context.unregisterReceiver(this)
                }
            }
        }
        //register receiver for when .apk download is complete
        context.registerReceiver(onComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        downloadId = manager.enqueue(request)
    }

    /**
     * Tries the API 33 PackageInfoFlags overload first and falls back to the int-flags overload.
     * The result is null when the archive can't be parsed.
     */
    open fun getPackageNameFromApk(apkFilePath: String): String? {
        val packageManager = context.packageManager
        return try {
            packageManager.getPackageArchiveInfo(
                apkFilePath,
                PackageManager.PackageInfoFlags.of(PackageManager.GET_ACTIVITIES.toLong())
            )
        } catch (ex: LinkageError) {
            // Before Android 13 both PackageInfoFlags and this method are missing.
            packageManager.getPackageArchiveInfo(apkFilePath, PackageManager.GET_ACTIVITIES)
        }?.packageName
    }


    /**
     * Only GET requests are served from here, and everything else keeps the WebView's default
     * handling.
     */
    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {

        val url = URL(request!!.url.toString());

        if (request.method != "GET") {
            return super.shouldInterceptRequest(view, request);
        }

        // The pattern must match the whole last path segment. Example: AjaxData.ashx matches and
        // myajax.aspx doesn't.
        val ajax = Regex("ajax.*\\.((aspx)|(ashx))", RegexOption.IGNORE_CASE)

        // A matching ajax request is left to the WebView unless its query contains "cache=1" as a
        // substring, case-insensitively. Example: ajax.aspx?id=3 goes to the default, while
        // ajax.aspx?cache=1 goes through the file cache.
        val reduceCaching =
            ajax.matches(
                (if (url.path == null)
                    ""
                else url.path)
                    .split("/")
                    .last())
                    && !(url.query != null && url.query.contains("cache=1", true))
        if (reduceCaching)
            return super.shouldInterceptRequest(view, request) // let the default handled.

        // A null result means the network failed and no cached copy exists, so the WebView loads
        // the URL itself.
        val wrr: WebResourceResponse? = getResponse(url, request.method!!, view!!)
        return wrr ?: return super.shouldInterceptRequest(view, request)
    }


    /**
     * Every served body is labelled 200 OK with a UTF-8 charset, whatever the server sent. Its
     * MIME type comes only from the URL's extension.
     */
    fun getResponse(url: URL, method: String, view: WebView): WebResourceResponse? {
        val content = getContent(url, method, view) ?: return null

        val wrr = WebResourceResponse(getMimeType(url), "UTF-8", ByteArrayInputStream(content))
        wrr.setStatusCodeAndReasonPhrase(200, "OK");
        return wrr;
    }

    /**
     * deletecache handling runs first, so a wipe happens before the lookup. Pages counted as
     * "aspx" go network-first: a success is cached, and a failure falls back to any copy in the
     * same folder. Everything else goes cache-first and fetches only on a miss.
     */
    private fun getContent(url: URL, method: String, view: WebView): ByteArray? {
        var ret: ByteArray? = null

        val extention = getFileExtention(url)

        clearCacheLogic(url)

        if (method == "GET") {
            if (extention == "aspx") {
                ret = getFileFromServer(url)
                if (ret != null)
                    writeToCache(url, ret)
                else
                    ret = readFromCache(url, true)
            } else {
                ret = readFromCache(url, false)
                if (ret == null) {
                    ret = getFileFromServer(url)
                    if (ret != null)
                        writeToCache(url, ret)
                    else
                        ret = readFromCache(url, true)
                }
            }
        }
        return ret;
    }

    /**
     * Root paths count as "aspx". A path with no extension, such as /page, gives "" and so takes
     * the cache-first route. Example: /Default.ASPX gives "aspx".
     */
    fun getFileExtention(url: URL): String {
        val extension: String =
            if (url.path == "/" || url.path == "") "aspx" else MimeTypeMap.getFileExtensionFromUrl(
                url.toString()
            ).lowercase();
        return extension;
    }

    /**
     * Among "aspx" pages, only a last segment of ajax.aspx, in any case, is typed as JSON. Unknown
     * extensions get an empty MIME type.
     */
    fun getMimeType(url: URL): String {
        val mimeType = when (getFileExtention(url)) {
            "css" -> "text/css"
            "png" -> "image/png"
            "js" -> "application/javascript"
            "gif" -> "image/gif"
            "jpg" -> "image/jpeg"
            "jpeg" -> "image/jpeg"
            "bmp" -> "image/bmp"
            "aspx" -> if ("ajax.aspx".equals(url.path.split("/").last(), true)) "application/json" else "text/html"
            else -> ""
        }
        return mimeType;
    }


    fun getFileFromServer(url: URL): ByteArray? {
        try {
            // The JVM-wide HttpURLConnection default is turned off for this call and turned back
            // on after a response arrives.
            HttpURLConnection.setFollowRedirects(false)

            val request = Request.Builder()
                .url(url)
                .addHeader(
                    "Cookie",
                    SetGetCookie(context.applicationContext).get(url.toString()) ?: ""
                )
                .build()
            val response = client.newBuilder().followRedirects(false).build().newCall(request).execute()
            val responseHeaders = response.headers
            val responseCode = response.code

            HttpURLConnection.setFollowRedirects(true);
            when (responseCode) {
                HttpURLConnection.HTTP_MOVED_TEMP, HttpURLConnection.HTTP_MOVED_PERM, HttpURLConnection.HTTP_SEE_OTHER -> {
                    // A redirect without a Location header throws here. The outer catch then turns
                    // that into a null result.
                    val relativeUrl = responseHeaders["Location"]!!

                    /* expand relative url */
                    val mergedURL = URL(url, relativeUrl)
                    val returnString = "<head>\n" +
                            "  <meta http-equiv=\"refresh\" content=\"0; URL=" + mergedURL + "\" />\n" +
                            "</head>\n" +
                            "<body>\n" +
                            "  <p>If you are not redirected, <a href=\"" + mergedURL + "\">click here</a>.</p>\n" +
                            "</body>"

                    return returnString.toByteArray();
                }
                else -> {
                    // An error page is neither cached nor served as the content: the cache or the
                    // WebView itself answers instead.
                    return if (response.isSuccessful) response.body?.bytes() else { response.close(); null }
                }
            }

        } catch (e: Exception) {
            // Any failure, from the network or from parsing a URL, gives null, which getContent
            // treats as "not fetched".
            return null;
        }
    }

    fun readFromCache(url: URL, offline: Boolean): ByteArray? {
        val f = getFile(url)
        createCacheFolder(f)
        return readFile(f, offline);
    }

    fun getFile(url: URL): File {
        val filename = if (url.path == null || url.path == "" || url.path == "/") "_" else url.path
        var newFilename =
            if (url.query != null && url.query.length > 0) filename + File.separator + url.query else filename + File.separator + '_'
        if (newFilename.startsWith("/"))
            newFilename = newFilename.substring(1)
        if (newFilename.startsWith("/"))
            newFilename = newFilename.substring(1)

        // A ".." segment of the path or query is kept as a name, so the file stays in the cache.
        newFilename = newFilename.split(File.separator).joinToString(File.separator) { if (it == "..") "%2E%2E" else it }
        newFilename = url.host + "__" + url.port + File.separator + newFilename

        val filePath =
            context.applicationContext.filesDir.absolutePath + File.separator + "browsercache" + File.separator + newFilename

        return File(filePath);
    }

    fun createCacheFolder(file: File) {
        file.parentFile.mkdirs()
    }

    /**
     * With alternativeFile set, a missing exact file is replaced by whichever entry listFiles
     * returns first in the same folder, which is the copy stored for the same path under another
     * query.
     */
    fun readFile(file: File, alternativeFile: Boolean): ByteArray? {
        return if (file.exists()) file.readBytes() else if (alternativeFile) {

            val filesArray = file.parentFile.listFiles()
            if (filesArray.size > 0) {
                filesArray[0].readBytes()
            } else null
        } else null;
    }

    /**
     * deleteOldCache clears the folder before each write, so a path's folder keeps only its newest
     * response. That is the copy the offline fallback in readFile finds.
     */
    fun writeToCache(url: URL, content: ByteArray) {
        val f = getFile(url)

        createCacheFolder(f)

        deleteOldCache(f)

        writeFile(f, content);
    }

    fun writeFile(file: File, content: ByteArray) {
        file.createNewFile()
        file.writeBytes(content)
    }

    private fun clearCacheLogic(url: URL) {
        //read querystring parameters
        val getQueryParam = Uri.parse(url.toString()).getQueryParameters("deletecache")
        // Any deletecache parameter, even an empty one, wipes everything cached for this host and
        // port before the request goes on. The host folder itself is kept.
        if (getQueryParam.any()) {
            val dir =
                File(
                    context.applicationContext.filesDir.absolutePath
                            + File.separator + "browsercache" + File.separator
                            + url.host
                            + "__"
                            + url.port
                )
            val listOfFiles = dir.listFiles()
            if (listOfFiles != null) {
                for (
                f in listOfFiles
                ) {
                    if (f.exists()) {
                        deleteRecursive(f)
                    }
                }
            }
        }
    }

    /**
     * Children are removed before their parent because File.delete only removes empty directories.
     */
    private fun deleteRecursive(f: File) {
        if (f.isFile) {
            f.delete()
        } else if (f.isDirectory) {
            val listOfFiles = f.listFiles()
            if (listOfFiles != null) {
                for (
                file in listOfFiles
                ) {
                    deleteRecursive(file)
                }
            }
            f.delete()
        }
    }

    private fun deleteOldCache(
        file: File
    ) {
        val dir =
            file.parentFile
        // Only plain files are deleted. Subfolders that hold deeper paths are left alone.
        dir?.listFiles()?.let {
            for (
            f in it
            ) {
                if (f.exists()
                    && !(f.isDirectory)
                    && f.isFile
                ) {
                    f.delete()
                }
            }
        }
    }


    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
    }

    /**
     * The preferences are read again after every page finishes, so a changed setting shows up on
     * the next load. isGarmin is only ever set to true, while isNotificationEnabled is always
     * written as true or false.
     */
    override fun onPageFinished(view: WebView, url: String) {
        // pass local status to webbrowser
        if (PreferenceSettings(context.applicationContext).isGarmin) {
            view.evaluateJavascript("window.isGarmin=true;") {
            }
        }

        view.evaluateJavascript(
            "window.isNotificationEnabled=" +
                    (if (PreferenceSettings(context.applicationContext).isNotificationEnabled)
                        "true"
                    else "false") +
                    ";"
        ) {
        }
    }
}
