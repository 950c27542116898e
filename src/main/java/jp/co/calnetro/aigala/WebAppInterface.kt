/*
 * Exposes native Android features to JavaScript running in a WebView, with arguments and results
 * passed as plain strings, often JSON. Many methods read or write named entries through
 * LocalStorage, and many others cast the context to MainActivity and hand the work to it, so those
 * calls depend on that context being a MainActivity. Billing calls go through a billingCore looked
 * up lazily on first use. Several methods catch RuntimeException or BillingException and return an
 * empty JSON object, an empty string or null instead. The internet check runs on a new thread and
 * reports back by evaluating script on the WebView's thread.
 */
package jp.co.calnetro.aigala

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.webkit.JavascriptInterface
import androidx.core.content.edit
import jp.co.calnetro.aigala.billing.BillingCore
import jp.co.calnetro.aigala.billing.BillingException
import jp.co.calnetro.aigala.billing.BillingManager
import jp.co.calnetro.aigala.billing.ObfuscatedInfo
import jp.co.calnetro.aigala.cache.SharedCacheUtil
import jp.co.calnetro.aigala.util.JwtUtil
import jp.co.calnetro.aigala.util.Reachability
import jp.co.calnetro.aigala.util.ScreenShot
import jp.co.calnetro.aigala.util.SharingChooser
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * [@JavascriptInterface]から呼び出す関数をまとめたクラス
 */
class WebAppInterface(private val mContext: Context) {
    /**
     * 課金処理を担当するクラス
     */
    private val billingCore: BillingCore? by lazy {
        // The lazy block runs once per instance, so if no manager or core is available,
        // billingCore stays null and every billing call below becomes a silent no-op through the
        // safe call.
        val billingManager = BillingManager.getInstance(mContext)
        billingManager?.billingCore
    }

    /**
     * プッシュ通知の設定画面を開く
     */
    @Suppress("unused")
    @JavascriptInterface
    fun openPushSetting() {
        // The package name is supplied under the two literal extra keys and also under
        // EXTRA_APP_PACKAGE, and the uid is taken from the app's ApplicationInfo.
        val intent = Intent().apply {
            action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            putExtra("app_package", mContext.packageName)
            putExtra("app_uid", mContext.applicationInfo.uid)
            putExtra(
                Settings.EXTRA_APP_PACKAGE,
                mContext.packageName
            )
        }
        mContext.startActivity(intent)
    }

    /**
     * 認証用の鍵を保存
     * @param key 保存する鍵の文字列
     */
    @Suppress("unused")
    @JavascriptInterface
    fun registerAuthKeys(key: String) {
        LocalStorage.saveFile(LocalStorageKeys.APP_KEYS.key, key)
    }

    /**
     * 認証用の鍵を取得
     */
    @Suppress("unused")
    @JavascriptInterface
    fun requestAuthKeys(): String {
        // A missing entry is mapped to an empty string, so the page always receives a string.
        return LocalStorage.readFiles(LocalStorageKeys.APP_KEYS.key) ?: ""
    }

    /**
     * 起動時させないといけないロジックに使用する情報を取得
     */
    @Suppress("unused")
    @JavascriptInterface
    fun requestAppStorageInBulk(): String? {
        // Unlike the other readers here, this returns null when nothing is stored, and the page
        // must handle that.
        return LocalStorage.readFiles(LocalStorageKeys.APP_STARTUP_VAULT.key)
    }

    /**
     * 起動時させないといけないロジックに使用する情報を更新
     */
    @Suppress("unused")
    @JavascriptInterface
    @Throws(JSONException::class)
    fun registerAppStorageInBulk(jsonString: String) {
        // The input is parsed first, so malformed JSON throws JSONException before anything is
        // read or written.
        val jsonObject = JSONObject(jsonString)

        var beforeJsonObject = JSONObject()
        // The stored vault is the base of the merge; if its text is not valid JSON, the
        // constructor throws and nothing is saved.
        LocalStorage.readFiles(LocalStorageKeys.APP_STARTUP_VAULT.key)?.let { s ->
            beforeJsonObject = JSONObject(s)
        }

        // The merge is shallow. Stored {"a":1,"b":2} plus input {"b":3,"c":4} gives
        // {"a":1,"b":3,"c":4}, and a nested object in the input replaces the stored one whole.
        for (key in jsonObject.keys()) {
            beforeJsonObject.put(key, jsonObject.get(key))
        }

        LocalStorage.saveFile(LocalStorageKeys.APP_STARTUP_VAULT.key, beforeJsonObject.toString())
    }

    /**
     * Androidの情報を取得する
     * @return モデル名、プロダクト名、デバイス名を文字列の配列として返す
     */
    @Suppress("unused", "SpellCheckingInspection")
    @JavascriptInterface
    @Throws(JSONException::class)
    fun requestOsInfo(): String {
        // Produces a three-element JSON array of strings, in the order model, product, device.
        return JSONArray(
            arrayOf(
                Build.MODEL,
                Build.PRODUCT,
                Build.DEVICE,
            )
        ).toString()
    }

    /**
     * アクセストークンを登録
     * @param value 保存したい値を文字列を渡す
     */
    @Suppress("unused")
    @JavascriptInterface
    fun registerAccessToken(value: String) {
        LocalStorage.saveFile(LocalStorageKeys.ACCESS_TOKEN.key, value)
    }

    /**
     * ブラウザで開くリンク
     * @param uri 外部で開きたいリンク
     */
    @Suppress("unused")
    @JavascriptInterface
    fun openExternalLinks(uri: String) {
        // Uri.parse does not validate the string, so any scheme is passed on. If no installed app
        // handles the URI, startActivity throws ActivityNotFoundException.
        val httpIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(uri)
        )
        mContext.startActivity(httpIntent)
    }

    /**
     * アプリ本来のユーザーエージェントを返す
     */
    @Suppress("unused")
    @JavascriptInterface
    fun requestOriginalUserAgent(): String {
        return LocalStorage.readFiles(LocalStorageKeys.ORIGINAL_UA.key) ?: ""
    }

    /**
     * Androidの通知許可を求めるダイアログを表示する
     */
    @Suppress("unused")
    @JavascriptInterface
    fun requestNotificationPermission() {
        (mContext as MainActivity).requestNotificationPermission()
    }

    /**
     * クリップボードに貼り付ける
     * @return 貼り付けられた文字列を返す。取得できない場合は文字列"null"を返す
     */
    @Suppress("unused")
    @JavascriptInterface
    fun requestPasteString(): String {
        // Only the first item of the primary clip is read.
        val clipboard = mContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val item = clipboard
            .primaryClip
            ?.getItemAt(0)
        // Calling toString on a null CharSequence yields the text "null", so an empty clipboard,
        // or a first item with no text, returns "null" rather than an empty string.
        return item?.text.toString()
    }

    /**
     * シェアアプリケーションを選択するダイアログを表示
     */
    @Suppress("unused")
    @JavascriptInterface
    @Throws(JSONException::class)
    fun shareContentToOtherPlatform(value: String) {
        // The JSON must contain "title", or getString throws JSONException; "subject" is optional.
        // If the context is not an Activity, the safe cast gives null and nothing is shown.
        val info = JSONObject(value)
        (mContext as? Activity)?.apply {
            SharingChooser.openSharingChooser(this, info.getString("title"),
                if (info.has("subject")) info.getString("subject") else null
            )
        }
    }

    /**
     * アカウント移行とは関係のないアプリのUI機能に関する情報を登録
     * @param value JSONの設定値が含まれる
     */
    @Suppress("unused")
    @JavascriptInterface
    fun registerBackupData(value: String) {
        // This uses a literal file name instead of a LocalStorageKeys entry, so requestBackupData
        // must use the same literal to read the value back.
        LocalStorage.saveFile("account_backup_data", value)
    }

    /**
     * アカウント移行とは関係のないアプリのUI機能に関する情報を取得する
     */
    @Suppress("unused")
    @JavascriptInterface
    fun requestBackupData(): String {
        return LocalStorage.readFiles("account_backup_data") ?: ""
    }

    /**
     * プッシュ通知用のトークンを取得する
     * @return トークンの文字列を返す。まだ生成されていない場合は空文字を返す
     */
    @Suppress("unused")
    @JavascriptInterface
    fun requestDeviceToken(): String {
        return LocalStorage.readFiles(LocalStorageKeys.DEVICE_TOKEN.key) ?: ""
    }

    /**
     * ディープリンクを取得する
     * \param token ログイン情報が入ったJWTを渡す
     */
    @Suppress("unused")
    @JavascriptInterface
    fun requestDeepLink(token: String): String {
        // Any RuntimeException, including a ClassCastException when the context is not a
        // MainActivity, turns the whole result into "{}".
        return try {
            val mainActivity = mContext as MainActivity
            val firebaseAnalytics = mainActivity.firebaseAnalytics

            // ログイン情報の情報を有効化
            if (token.isNotBlank()) {
                // If the account id cannot be taken from the JWT, no analytics parameters are set
                // and no id is stored.
                val calnetroId: String? = JwtUtil.getAccountId(token)
                calnetroId?.let { id ->
                    val params = Bundle()
                    params.putString("account_id", id)
                    firebaseAnalytics.setDefaultEventParameters(params)
                    firebaseAnalytics.setUserProperty("auth_id", id)
                    // 端末に保持
                    LocalStorage.saveFile(LocalStorageKeys.CALNETRO_ID.key, id)
                }
            }

            // The connection channel is read and then deleted, so it is reported to analytics and
            // returned to the page only once. Later calls find nothing stored.
            val connectChanel = LocalStorage.readFiles(LocalStorageKeys.USER_CONNECT_CHANEL.key)
            if (!connectChanel.isNullOrEmpty()) {
                val params = Bundle()
                params.putString("account_channel", connectChanel)
                firebaseAnalytics.setDefaultEventParameters(params)
                firebaseAnalytics.setUserProperty("auth_channel", connectChanel)
                // 一度だけ送信
                LocalStorage.deleteFile(LocalStorageKeys.USER_CONNECT_CHANEL.key)
            }

            // The deep link is consumed by overwriting it with an empty string. The first call
            // returns the stored link and the next returns "", until something stores a new one.
            val deeplink = LocalStorage.readFiles(LocalStorageKeys.APP_DEEP_LINK.key) ?: ""
            if (deeplink.isNotEmpty()) {
                // 一度だけ送信
                LocalStorage.saveFile(LocalStorageKeys.APP_DEEP_LINK.key, "")
            }

            // The install referrer is not cleared, unlike the channel and deep link, so it is
            // returned on every call.
            JSONObject(
                mapOf(
                    "channel" to connectChanel,
                    "deepLink" to deeplink,
                    "installReferer" to (LocalStorage.readFiles(LocalStorageKeys.APP_INSTALL_REFERER.key)
                        ?: ""),
                    "isGrantedNotification" to mainActivity.checkNotificationPermission(),
                )
            ).toString()
        } catch (err: RuntimeException) {
            JSONObject().toString()
        }
    }

    /**
     * 認証用のウェブビューへリダイレクトする
     * @param key redirectAuthWebviewに渡す値
     * @param visible 未使用
     */
    @Suppress("unused")
    @JavascriptInterface
    fun requestRedirectToAuth(key: String, visible: Boolean) {
        (mContext as MainActivity).redirectAuthWebview(key)
    }

    /**
     * 画像をプレビューで表示する
     * @param urls URLをカンマ区切りの文字列
     */
    @Suppress("unused")
    @JavascriptInterface
    fun requestPreviewImages(urls: String) {
        val imagePaths = urls.split(",")
        val protocolFilteredPaths = arrayListOf<String>()
        for (path in imagePaths) {
            when {
                path.startsWith("http://") -> protocolFilteredPaths.add(path)
                path.startsWith("https://") -> protocolFilteredPaths.add(path)
                else -> continue
            }
        }
        (mContext as MainActivity).previewImages(protocolFilteredPaths)
    }

    /**
     * アナリティクスイベント
     * @param value イベント情報の文字列
     */
    @Suppress("unused")
    @JavascriptInterface
    fun requestAnalyticsEvent(value: String) {
        (mContext as MainActivity).analyticsEvent(value)
    }

    /**
     * 引数に指定された URL にアクセスして成功するか否かを判定する
     * @param url 指定した URL
     * 結果は window.onInternetCheckResult に true / false で渡す
     */
    @Suppress("unused")
    @JavascriptInterface
    fun requestCheckInternet(url: String) {
        // The check runs on a new thread, so this method returns before the result is known. The
        // page gets the outcome only through a global window.onInternetCheckResult function, which
        // it must define.
        Thread {
            val result: Boolean = Reachability.hasServerConnected(mContext, url)
            val js = "window.onInternetCheckResult($result);"
            (mContext as MainActivity).webView.apply {
                // WebView methods must run on the view's thread, so the script is queued with post
                // instead of being evaluated from the worker thread.
                post {
                    evaluateJavascript(js, null);
                }
            }
        }.start()
    }

    /**
     * キャッシュクリアするイベント
     */
    @Suppress("unused")
    @JavascriptInterface
    fun requestClearCache() {
        // A failure, including a non-MainActivity context, is swallowed, and the page gets no sign
        // of it.
        try {
            (mContext as MainActivity).imageCacheManager.clearCacheDir()
            
        } catch (err: RuntimeException) {}
    }

    /**
     * システムテーマを取得するイベント
     * @return 現在のテーマをStringで返す
     */
    @Suppress("unused")
    @JavascriptInterface
    fun requestSystemTheme(): String {
        // Returns the enum constant's name, which is the same form that registerSystemTheme
        // accepts, so a value read here can be written back unchanged.
        return ThemeManager.getThemeColor().name
    }

    /**
     * システムテーマを変更するイベント
     */
    @Suppress("unused")
    @JavascriptInterface
    fun registerSystemTheme(value: String) {
        // An unknown name makes valueOf throw IllegalArgumentException, which is a
        // RuntimeException; it is swallowed and the theme stays as it was.
        try {
            (mContext as MainActivity).changeThemeColor(ThemeColor.valueOf(value))
        } catch (err: RuntimeException) {
        }
    }

    /**
     * UI表示を一旦全て破壊して、新しい状態を構築する
     * @param refresh clearWebviewCacheにそのまま渡す
     */
    @Suppress("unused")
    @JavascriptInterface
    fun requestClearWebview(refresh: Boolean) {
        try {
            (mContext as MainActivity).clearWebviewCache(refresh)
        } catch (err: RuntimeException) {
        }
    }

    /**
     * 現在の画面のスクリーンショットを取得する
     * @return 取得結果の文字列。失敗した場合はnull
     */
    @Suppress("unused")
    @JavascriptInterface
    fun requestScreenShot(): String? {
        return try {
            // Returns null on any RuntimeException, including when the context is not a
            // MainActivity.
            ScreenShot.takeScreenShot((mContext as MainActivity).window)
        } catch (err: RuntimeException) {
            null
        }
    }

    /**
     * アプリレビューの表示を求める
     * @param callback 完了後に IN-APP Review API の結果をコールバック関数で呼び出す
     */
    @Suppress("unused")
    @JavascriptInterface
    fun requestReviewApp(callback: String?) {
        try {
            (mContext as MainActivity).requestReviewApp(callback)
        } catch (err: RuntimeException) {
        }
    }

    /**
     * 決済環境を初期化する
     * @param productId 購入する商品IDを配列形式で渡し、決済環境に問い合わせる
     * @param productType 問い合わせする決済商品の種別を渡す
     */
    @Suppress("unused")
    @JavascriptInterface
    @Throws(JSONException::class)
    fun requestInitBilling(productId: String, productType: String) {
        try {
            // Expects a JSON array string. For ["a","b"] the list becomes [a, b]. Malformed JSON
            // throws JSONException, which this catch does not cover and which propagates as
            // declared.
            val array = JSONArray(productId)
            val productIds = arrayListOf<String>()
            for (i in 0 until array.length()) {
                productIds.add(array.getString(i))
            }
            // When billingCore is null, nothing is queried and no error reaches the page.
            billingCore?.getProductDetails(productIds, productType)
        }
        catch (_: BillingException) {
        }
    }

    /**
     * 購入処理を実行する
     * @param requestString 内部にproductId、accountId、orderIdを含むJSON形式
     */
    @Suppress("unused")
    @JavascriptInterface
    @Throws(JSONException::class)
    fun requestPayment(requestString: String) {
        try {
            // productId, accountId and orderId are all required. If any is missing, getString
            // throws JSONException before buyProduct runs.
            val json = JSONObject(requestString)
            billingCore?.buyProduct(
                mContext as MainActivity,
                json.getString("productId"),
                ObfuscatedInfo(
                    json.getString("accountId"),
                    json.getString("orderId")
                )
            )
        }
        catch (_: BillingException) {
        }
    }

    /**
     * 消費を行う
     * [{token: "hogehoge"}, ...]
     */
    @Suppress("unused")
    @JavascriptInterface
    @Throws(JSONException::class)
    fun requestConsume(value: String) {
        try {
            // The input must be an array of objects. [{"token":"t1"},{"token":"t2"}] gives [t1,
            // t2]; an element without "token" throws before anything is consumed.
            val tokensJson = JSONArray(value)
            val tokensList = arrayListOf<String>()
            for (i in 0 until tokensJson.length()) {
                tokensList.add(tokensJson.getJSONObject(i).getString("token"))
            }
            billingCore?.consumePurchaseList(tokensList)
        }
        catch (_: BillingException) {
        }
    }

    /**
     * Stores the value under the given key in the preferences returned by SharedCacheUtil, where
     * requestAppSharedCache with the same key can read it.
     */
    @Suppress("unused")
    @JavascriptInterface
    fun registerAppSharedCache(key: String, value: String) {
        try {
            SharedCacheUtil.instance().edit {
                putString(key, value)
                apply()
            }
        }
        catch (_: BillingException) {
        }
    }

    /**
     * An absent key yields the default empty string, so the page cannot tell a missing key from a
     * stored empty value.
     */
    @Suppress("unused")
    @JavascriptInterface
    fun requestAppSharedCache(key: String) : String? {
        try {
            return SharedCacheUtil.instance().getString(key, "")
        }
        catch (_: BillingException) {
        }
        return ""
    }

    /**
     * Returns a literal written in this code, not a value read from the installed package.
     */
    @Suppress("unused")
    @JavascriptInterface
    fun requestNativeAppVersion() : String {
        return "1.4.0"
    }
}
