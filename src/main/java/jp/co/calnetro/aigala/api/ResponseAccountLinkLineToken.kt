/*
 * Holds the redirect URI string for an account-link token response.
 */
package jp.co.calnetro.aigala.api

data class ResponseAccountLinkLineToken(
        var redirectUri: String
)
