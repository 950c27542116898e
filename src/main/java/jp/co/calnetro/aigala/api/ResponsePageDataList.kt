/*
 * Wraps a list of ResponsePageData entries in the aiBeings field.
 */
package jp.co.calnetro.aigala.api

data class ResponsePageDataList(
        var aiBeings: List<ResponsePageData>
)
