/*
 * Builds a request that carries a single string body. Because the constructor is private, callers
 * must use one of the two factory methods, and each one fixes the suffix flag. contentType
 * defaults to 0, and queries and headers default to null.
 */
package com.cyvazo.sdk.smartlook.http.request

import com.cyvazo.sdk.smartlook.http.model.NameValuePair
import com.cyvazo.sdk.smartlook.http.model.Query

class BodyRequest private constructor(url: String, internal val body: String, contentType: Int = 0, queries: List<Query>? = null, headers: List<NameValuePair>? = null, hasUrlSuffix: Boolean) : Request(url, contentType, queries, headers, hasUrlSuffix) {

    companion object BodyRequestFactory {

        /**
         * Passes hasUrlSuffix as true and forwards every other argument unchanged.
         */
        fun createWithUrlSuffix(url: String, body: String, contentType: Int = 0, queries: List<Query>? = null, headers: List<NameValuePair>? = null): BodyRequest {
            return BodyRequest(url, body, contentType, queries, headers, true)
        }

        /**
         * Same as createWithUrlSuffix, except that hasUrlSuffix is false.
         */
        fun createWithoutUrlSuffix(url: String, body: String, contentType: Int = 0, queries: List<Query>? = null, headers: List<NameValuePair>? = null): BodyRequest {
            return BodyRequest(url, body, contentType, queries, headers, false)
        }

    }

}
