/*
 * Builds a request made of parts, with contentType fixed at 1 instead of chosen by the caller,
 * unlike BodyRequest's default of 0. As with BodyRequest, only the two factories can create it,
 * and each one sets the suffix flag.
 */
package com.cyvazo.sdk.smartlook.http.request

import com.cyvazo.sdk.smartlook.http.model.NameValuePair
import com.cyvazo.sdk.smartlook.http.model.Query
import com.cyvazo.sdk.smartlook.http.part.Part

class MultipartRequest private constructor(url: String, internal val parts: List<Part>, queries: List<Query>? = null, headers: List<NameValuePair>? = null, hasUrlSuffix: Boolean) : Request(url, 1, queries, headers, hasUrlSuffix) {

    companion object MultipartRequestFactory {

        /**
         * Sets hasUrlSuffix to true and passes the parts list through.
         */
        fun createWithUrlSuffix(url: String, parts: List<Part>, queries: List<Query>? = null, headers: List<NameValuePair>? = null): MultipartRequest {
            return MultipartRequest(url, parts, queries, headers, true)
        }

        /**
         * Same as createWithUrlSuffix, except that hasUrlSuffix is false.
         */
        fun createWithoutUrlSuffix(url: String, parts: List<Part>, queries: List<Query>? = null, headers: List<NameValuePair>? = null): MultipartRequest {
            return MultipartRequest(url, parts, queries, headers, false)
        }

    }

}
