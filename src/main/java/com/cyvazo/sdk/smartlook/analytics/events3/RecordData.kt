/*
 * Holds one recording's index with formatted start and close times. It can be built from an order
 * string plus a start and a duration, and it writes itself out under the same three keys.
 */
package com.cyvazo.sdk.smartlook.analytics.events3

import com.cyvazo.sdk.smartlook.c.JsonSerializable
import com.cyvazo.sdk.smartlook.util.DateFormatter
import org.json.JSONObject

data class RecordData(val index: Int, val timeStart: String, val timeClose: String) : JsonSerializable {
  /**
   * recordingOrder must parse as an Int or toInt throws NumberFormatException. The close time is
   * start plus duration, so a start of 1_000 with a duration of 500 formats 1_500.
   */
  constructor(recordingOrder: String, recordingStart: Long, recordingDuration: Long) :
      this(recordingOrder.toInt(),
          DateFormatter.formatTimestamp(recordingStart),
          DateFormatter.formatTimestamp(recordingStart + recordingDuration))

  override fun toJson() = JSONObject().apply {
    put("index", index)
    put("timeStart", timeStart)
    put("timeClose", timeClose)
  }

  companion object {
    /**
     * Reads the session_start and session_duration keys that SessionRecord.toJson writes; getLong
     * throws JSONException if either is absent.
     */
    fun fromRecordJSON(recordingOrder: String, jsonObject: JSONObject): RecordData =
        RecordData(recordingOrder, jsonObject.getLong("session_start"), jsonObject.getLong("session_duration"))
  }
}
