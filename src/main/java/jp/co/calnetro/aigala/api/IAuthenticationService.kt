package jp.co.calnetro.aigala.api

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The app's client id at the sign-in provider.
 */
const val CLIENT_ID = "00000000-0000-0000-0000-000000000000"

/**
 * The sign-in provider's token endpoint, on R.string.auth_provider.
 */
interface IAuthenticationService {
    /**
     * The OAuth refresh_token grant, form-posted to the token endpoint of [policy].
     */
    @FormUrlEncoded
    @POST("{policy}/oauth2/v2.0/token")
    fun refreshToken(
        @Path("policy") policy: String,
        @Field("client_id") clientId: String,
        @Field("scope") scope: String,
        @Field("grant_type") grantType: String,
        @Field("refresh_token") refreshToken: String,
    ): Call<ResponseRefreshToken>
}
