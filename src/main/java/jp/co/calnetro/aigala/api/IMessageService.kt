package jp.co.calnetro.aigala.api

import retrofit2.Call
import retrofit2.http.GET

/**
 * The service's message API, on R.string.api_end_point.
 */
interface IMessageService {
    /**
     * The number of the user's unread messages.
     */
    @GET("messages/unread/count")
    fun queryUnreadMsgCount(): Call<ResponseQueryUnreadMsgCount>
}
