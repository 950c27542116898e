package jp.co.calnetro.aigala.billing

/**
 * custom billing related exception
 * @param msg error description
 */
class BillingException(private val msg: String) : Exception(msg)
