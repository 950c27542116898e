package jp.co.calnetro.aigala.billing

/**
 * Reconnect delay starts at one second and is capped at two minutes.
 */
private const val RECONNECT_TIMER_START_MILLISECONDS = 1000L
private const val RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 120000L
