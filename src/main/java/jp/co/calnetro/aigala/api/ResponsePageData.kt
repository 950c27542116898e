/*
 * Pairs an aiBeingId with its count of timeline feed items.
 */
package jp.co.calnetro.aigala.api

data class ResponsePageData(
        var aiBeingId: String,
        var timelineFeedItemsCount: Int
)
