/*
 * Carries one totalCount integer for an unread message count.
 */
package jp.co.calnetro.aigala.api

data class ResponseQueryUnreadMsgCount(
        var totalCount: Int
)
