package jp.co.calnetro.aigala.util

import android.util.Base64
import org.json.JSONObject

/**
 * Reads the claims of a JSON Web Token.
 */
object JwtUtil {
    /**
     * The account id in the payload of [token], its "sub" claim; null when the token is not a JWT
     * or has none.
     */
    fun getAccountId(token: String): String? {
        val parts = token.split(".")
        if (parts.size != 3) {
            return null
        }
        return try {
            val payload = String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
            JSONObject(payload).optString("sub").ifEmpty { null }
        } catch (e: Exception) {
            null
        }
    }
}
