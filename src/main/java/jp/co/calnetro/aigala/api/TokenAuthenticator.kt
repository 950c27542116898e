/*
 * Answers an HTTP authentication challenge by trading the stored refresh token for new tokens
 * through the authentication service, then retrying the failed request with a Bearer header. Both
 * new tokens are written to LocalStorage before the retry, so later reads see them.
 */
package jp.co.calnetro.aigala.api

import android.util.Log

import com.microsoft.appcenter.crashes.Crashes

import java.io.IOException

import jp.co.calnetro.aigala.LocalStorage
import jp.co.calnetro.aigala.LocalStorageKeys

import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

class TokenAuthenticator(private val service: IAuthenticationService) : Authenticator {
    override fun authenticate(route: Route?, response: Response): Request? {

        // Stored policy and scope override the defaults, and a missing scope is sent as empty.
        val policy = LocalStorage.readFiles("authPolicy")
                ?: "B2C_1A_AppCertSignUp"
        val scope = LocalStorage.readFiles("authScope") ?: ""
        var accessToken = ""
        val refreshToken = LocalStorage.readFiles("refreshToken") ?: ""

        try {
            val refreshResponse = service.refreshToken(policy, CLIENT_ID, scope, "refresh_token", refreshToken).execute()

            if (refreshResponse.isSuccessful) {
                // A successful response must carry a body, or the !! throws.
                accessToken = refreshResponse.body()!!.access_token
                val newRefreshToken = refreshResponse.body()!!.refresh_token
                LocalStorage.saveFile(LocalStorageKeys.ACCESS_TOKEN.key, accessToken)
                // The refresh token is replaced too, so the next refresh uses the newest one.
                LocalStorage.saveFile("refreshToken", newRefreshToken)
            } else {
                Log.e("authenticate", refreshResponse.errorBody().toString())
            }
        } catch (e: IOException) {
            Crashes.trackError(e)
        }

        // When the refresh fails or throws, accessToken is still empty: no retry, the 401 stands.
        if (accessToken.isEmpty()) return null
        // The retried request keeps the original except for the Authorization header.
        return response.request().newBuilder()
                .header("Authorization", "Bearer $accessToken")
                .build()
    }

}
