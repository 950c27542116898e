package jp.co.calnetro.aigala.api

import android.content.Context
import jp.co.calnetro.aigala.LocalStorage
import jp.co.calnetro.aigala.LocalStorageKeys
import jp.co.calnetro.aigala.R
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit clients of the service's API and of the sign-in provider.
 */
object ApiClient {
    /**
     * The message API. Calls carry the stored access token; a 401 answer makes TokenAuthenticator
     * refresh the tokens and the call is retried with the new one.
     */
    fun messageService(context: Context): IMessageService {
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val accessToken = LocalStorage.readFiles(LocalStorageKeys.ACCESS_TOKEN.key, context) ?: ""
                chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $accessToken").build())
            }
            .authenticator(TokenAuthenticator(retrofit(context.getString(R.string.auth_provider), OkHttpClient())
                .create(IAuthenticationService::class.java)))
            .build()
        return retrofit(context.getString(R.string.api_end_point), client).create(IMessageService::class.java)
    }

    private fun retrofit(baseUrl: String, client: OkHttpClient): Retrofit {
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
}
