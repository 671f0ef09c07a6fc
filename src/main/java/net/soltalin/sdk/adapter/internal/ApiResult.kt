package net.soltalin.sdk.adapter.internal

/**
 * Outcome of one config request: status "success" with [data], or "error" with [error].
 */
class ApiResult(val status: String, val data: AdConfig? = null, val error: String? = null)
