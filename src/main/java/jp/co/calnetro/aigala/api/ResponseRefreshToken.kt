/*
 * Holds the access_token and refresh_token pair a token refresh returns.
 */
package jp.co.calnetro.aigala.api

data class ResponseRefreshToken(
        var access_token: String,
        var refresh_token: String
)
