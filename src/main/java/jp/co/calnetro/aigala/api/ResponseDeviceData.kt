/*
 * Carries a single device registration ID string as a data class.
 */
package jp.co.calnetro.aigala.api

data class ResponseDeviceData(
        var deviceRegistrationId: String
)
