/*
 * Base for API responses, with an ok flag that defaults to false.
 */
package com.cyvazo.sdk.smartlook.api.model

open class ApiResponse {
    var ok: Boolean = false
}
