/*
 * Persists SDK state in one private SharedPreferences file, which is looked up again from the
 * application context on every access. Scalars go through small put/get helpers, and each write
 * commits its own editor with apply(). Objects are turned into JSON strings by NetworkLocator's
 * converter in putObject and parsed back in getObject, so every stored model round-trips through
 * that one converter. isConsistent validates the stored JSON of each model against its expected
 * field list, and a separate CONSISTENCY_CHECKED flag is stored by markConsistencyChecked.
 */
package com.cyvazo.sdk.smartlook.util

import android.content.Context
import android.content.SharedPreferences
import com.cyvazo.sdk.smartlook.analytics.capture.mask.VideoSize
import com.cyvazo.sdk.smartlook.api.model.CheckResponse
import com.cyvazo.sdk.smartlook.api.model.InitResponse
import com.cyvazo.sdk.smartlook.c.JsonName
import com.cyvazo.sdk.smartlook.c.JsonValidator
import com.cyvazo.sdk.smartlook.locator.NetworkLocator

internal object SdkPreferences {

    /**
     * Not cached, so every read and write needs ApplicationHolder to already hold a context.
     */
    private val prefs: SharedPreferences
        get() = ApplicationHolder.getApplicationContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE)

    /**
     * The && chain stops at the first key whose stored JSON fails validation, so later keys are
     * not read at all.
     */
    val isConsistent: Boolean
        get() = "FOLDER_SIZE".checkConsistency(Logger.StorageSettings.CONSISTENCY_LIST) &&
                "SDK_VIDEO_SIZE".checkConsistency(VideoSize.fields) &&
                "SDK_INIT_RESPONSE".checkConsistency(InitResponse.CONSISTENCY_LIST) &&
                "SDK_ANALYTICS_SETTINGS".checkConsistency(CheckResponse.AnalyticsSettings.CONSISTENCY_LIST) &&
                "SDK_RECORDING_SETTINGS".checkConsistency(CheckResponse.RecordingSettings.CONSISTENCY_LIST) &&
                "SDK_OPTIONS".checkConsistency(CheckResponse.SDKOptions.CONSISTENCY_LIST) &&
                "SDK_CONSENT".checkConsistency(CheckResponse.Consent.CONSISTENCY_LIST)

    private fun String.checkConsistency(list: List<JsonName>): Boolean {
        // The receiver string is the preference key, and an absent key is handed to the validator
        // as the getString default.
        return JsonValidator.validate(prefs.getString(this, ""), list)
    }

    fun isConsistencyChecked(): Boolean {
        return getBoolean("CONSISTENCY_CHECKED", false)
    }

    /**
     * Only stores the flag; isConsistent neither reads nor changes it.
     */
    fun markConsistencyChecked() {
        return putBoolean(true, "CONSISTENCY_CHECKED")
    }

    // storage - folder size
    @JvmStatic
    fun setFolderSize(value: Logger.StorageSettings) {
        return putObject(value, "FOLDER_SIZE")
    }

    @JvmStatic
    val folderSize: Logger.StorageSettings?
        get() = getObject("FOLDER_SIZE", Logger.StorageSettings::class.java)

    // sdk setting key
    @JvmStatic
    fun setSdkSettingKey(value: String) {
        return putString(value, "SDK_SETTING_KEY")
    }

    @JvmStatic
    val sdkSettingKey: String
        get() = getRequiredString("SDK_SETTING_KEY")

    // setting - store
    @JvmStatic
    fun setSdkSettings(settings: CheckResponse) {
        // ok is always written, but vid only when present, so a null vid keeps any earlier stored
        // vid.
        putBoolean(settings.ok, "SDK_SETTING_ENABLED")
        settings.vid?.let { putString(it, "SDK_SETTING_VID") }
        // Null analytics, recording or options are skipped by their setters, which keeps earlier
        // stored values; consent is non-null and is always overwritten.
        setAnalyticsSettings(settings.analytics)
        setRecordingSettings(settings.recording)
        setSdkOptions(settings.options)
        setConsent(settings.consent)
    }

    /**
     * Reads false until setSdkSettings has stored a response's ok value.
     */
    @JvmStatic
    val isSdkSettingEnabled: Boolean
        get() = getBoolean("SDK_SETTING_ENABLED", false)

    @JvmStatic
    val sdkSettingVid: String?
        get() = getNullableString("SDK_SETTING_VID")

    @JvmStatic
    fun setAnalyticsSettings(value: CheckResponse.AnalyticsSettings?) {
        value ?: return
        putObject(value, "SDK_ANALYTICS_SETTINGS")
    }

    @JvmStatic
    val analyticsSettings: CheckResponse.AnalyticsSettings?
        get() = getObject("SDK_ANALYTICS_SETTINGS", CheckResponse.AnalyticsSettings::class.java)

    /**
     * Being private, it is reached only through setSdkSettings here.
     */
    @JvmStatic
    private fun setRecordingSettings(value: CheckResponse.RecordingSettings?) {
        value ?: return
        putObject(value, "SDK_RECORDING_SETTINGS")
    }

    @JvmStatic
    val recordingSettings: CheckResponse.RecordingSettings?
        get() = getObject("SDK_RECORDING_SETTINGS", CheckResponse.RecordingSettings::class.java)

    @JvmStatic
    fun setSdkOptions(value: CheckResponse.SDKOptions?) {
        value ?: return
        putObject(value, "SDK_OPTIONS")
    }

    @JvmStatic
    val sdkOptions: CheckResponse.SDKOptions?
        get() = getObject("SDK_OPTIONS", CheckResponse.SDKOptions::class.java)

    @JvmStatic
    fun setConsent(value: CheckResponse.Consent) {
        return putObject(value, "SDK_CONSENT")
    }

    @JvmStatic
    val consent: CheckResponse.Consent?
        get() = getObject("SDK_CONSENT", CheckResponse.Consent::class.java)

    @JvmStatic
    fun setSdkInitResponse(value: InitResponse) {
        return putObject(value, "SDK_INIT_RESPONSE")
    }

    @JvmStatic
    val sdkInitResponse: InitResponse?
        get() = getObject("SDK_INIT_RESPONSE", InitResponse::class.java)

    // referrer - source and value
    // referrer - update force
    @JvmStatic
    fun setReferrer(value: String, source: String) {
        // The force flag is written first, then value and source, each in its own apply(), so the
        // three keys are not updated as one atomic edit.
        setReferrerUpdateForce(true)
        setReferrerValue(value)
        setReferrerSource(source)
    }

    @JvmStatic
    fun setReferrerUpdateForce(value: Boolean) {
        return putBoolean(value, "REFERRER_UPDATE_FORCE")
    }

    @JvmStatic
    val isReferrerUpdateForce: Boolean
        get() = getBoolean("REFERRER_UPDATE_FORCE", false)

    @JvmStatic
    fun setReferrerValue(value: String) {
        return putString(value, "REFERRER_VALUE")
    }

    @JvmStatic
    val referrerValue: String?
        get() = getNullableString("REFERRER_VALUE")

    @JvmStatic
    fun setReferrerSource(value: String) {
        return putString(value, "REFERRER_SOURCE")
    }

    @JvmStatic
    val referrerSource: String?
        get() = getNullableString("REFERRER_SOURCE")

    @JvmStatic
    fun setEndpointScreensEnabled(value: Boolean) {
        return putBoolean(value, "ENDPOINT_SCREENS_ENABLED")
    }

    @JvmStatic
    val isEndpointScreensEnabled: Boolean
        get() = getBoolean("ENDPOINT_SCREENS_ENABLED", false)

    @JvmStatic
    fun setSessionCustomUserId(value: String) {
        return putString(value, "SESSION_CUSTOM_USER_ID")
    }

    @JvmStatic
    fun getSessionCustomUserId(): String? {
        return prefs.getString("SESSION_CUSTOM_USER_ID", null)
    }

    @JvmStatic
    fun setSessionCustomUserProps(value: String?) {
        // SharedPreferences treats putString with null as removing the key, so passing null clears
        // the props, and the getter then returns null.
        return putString(value, "SESSION_CUSTOM_USER_PROPS")
    }

    @JvmStatic
    fun getSessionCustomUserProps(): String? {
        return prefs.getString("SESSION_CUSTOM_USER_PROPS", null)
    }

    @JvmStatic
    fun setIdentifyAlreadyDone(value: Boolean) {
        return putBoolean(value, "IDENTIFY_ALREADY_DONE")
    }

    @JvmStatic
    val isIdentifyAlreadyDone: Boolean
        get() = getBoolean("IDENTIFY_ALREADY_DONE", false)

    @JvmStatic
    fun setIdentifySent(value: Boolean) {
        return putBoolean(value, "IDENTIFY_SENT")
    }

    @JvmStatic
    val isIdentifySent: Boolean
        get() = getBoolean("IDENTIFY_SENT", false)

    @JvmStatic
    fun setAnalyticsGlobalProps(value: String) {
        return putString(value, "ANALYTICS_GLOBAL_PROPS")
    }

    @JvmStatic
    fun getAnalyticsGlobalProps(): String? {
        return prefs.getString("ANALYTICS_GLOBAL_PROPS", null)
    }

    @JvmStatic
    fun setAnalyticsGlobalImmutableProps(value: String) {
        return putString(value, "ANALYTICS_GLOBAL_IMMUTABLE_PROPS")
    }

    @JvmStatic
    fun getAnalyticsGlobalImmutableProps(): String? {
        return prefs.getString("ANALYTICS_GLOBAL_IMMUTABLE_PROPS", null)
    }

    @JvmStatic
    fun clearAnalyticsGlobalProps() {
        // Both keys are removed in one editor so they disappear together.
        prefs
            .edit()
            .remove("ANALYTICS_GLOBAL_PROPS")
            .remove("ANALYTICS_GLOBAL_IMMUTABLE_PROPS")
            .apply()
    }

    @JvmStatic
    fun setSdkExperimental(value: Boolean) {
        return putBoolean(value, "SDK_EXPERIMENTAL")
    }

    @JvmStatic
    fun isSdkExperimental(): Boolean {
        return getBoolean("SDK_EXPERIMENTAL", false)
    }

    @JvmStatic
    fun setGlSurfaceCapture(value: Boolean) {
        return putBoolean(value, "GL_SURFACE_CAPTURE")
    }

    @JvmStatic
    fun isGlSurfaceCapture(): Boolean {
        return getBoolean("GL_SURFACE_CAPTURE", false)
    }

    @JvmStatic
    fun setVideoSize(value: VideoSize) {
        return putObject(value, "SDK_VIDEO_SIZE")
    }

    @JvmStatic
    val videoSize: VideoSize?
        get() = getObject("SDK_VIDEO_SIZE", VideoSize::class.java)

    @JvmStatic
    fun setCrashlyticsEnabled(value: Boolean) {
        return putBoolean(value, "CRASHLYTICS_ENABLED")
    }

    @JvmStatic
    fun isCrashlyticsEnabled(): Boolean {
        return getBoolean("CRASHLYTICS_ENABLED", false)
    }

    @JvmStatic
    fun setSdkFrameRate(value: Int) {
        return putInt(value, "SDK_FRAME_RATE")
    }

    @JvmStatic
    fun getSdkFrameRate(): Int {
        // Reads 2 when no frame rate has been stored.
        return getInt("SDK_FRAME_RATE", 2)
    }

    // last check - framerate
    @JvmStatic
    fun setLastCheckFramerate(value: Int) {
        return putInt(value, "LAST_CHECK_FRAMERATE")
    }

    @JvmStatic
    fun getLastCheckFramerate(): Int? {
        // A null default becomes -1 in getInt, and takeIf turns -1 into null. For example, an
        // unset key gives -1 and then null, a stored 30 gives 30, and a stored -1 is also reported
        // as null.
        return getInt("LAST_CHECK_FRAMERATE", null).takeIf { it != -1 }
    }

    // last check - bitrate
    @JvmStatic
    fun setLastCheckBitrate(value: Int) {
        return putInt(value, "LAST_CHECK_BITRATE")
    }

    @JvmStatic
    fun getLastCheckBitrate(): Int? {
        return getInt("LAST_CHECK_BITRATE", null).takeIf { it != -1 }
    }

    // last known sdk version
    fun setLastKnownSdkVersion(value: String) {
        return putString(value, "LAST_KNOWN_SDK_VERSION")
    }

    fun getLastKnownSdkVersion(defaultValue: String): String? {
        // The fallback means this returns defaultValue rather than null when the key is absent.
        return getNullableString("LAST_KNOWN_SDK_VERSION") ?: defaultValue
    }

    fun clearAll() {
        // Wipes every key in the file, including settings, referrer data and the
        // CONSISTENCY_CHECKED flag; apply() persists asynchronously.
        return prefs
            .edit()
            .clear()
            .apply()
    }

    private fun putString(value: String?, key: String) {
        prefs
            .edit()
            .putString(key, value)
            .apply()
    }

    /**
     * Falls back to the literal NOT_DEFINED instead of null for an absent key, so the !! does not
     * throw in that case.
     */
    private fun getRequiredString(key: String) = prefs.getString(key, "NOT_DEFINED")!!

    private fun getNullableString(key: String) = prefs.getString(key, null)

    private fun putBoolean(value: Boolean, key: String) {
        prefs
            .edit()
            .putBoolean(key, value)
            .apply()
    }

    private fun getBoolean(key: String, defaultValue: Boolean) = prefs.getBoolean(key, defaultValue)

    private fun putInt(value: Int, key: String) {
        prefs
            .edit()
            .putInt(key, value)
            .apply()
    }

    /**
     * SharedPreferences.getInt cannot return null, so a null default is encoded as -1, which
     * callers then map back.
     */
    private fun getInt(key: String, defaultValue: Int?) = prefs.getInt(key, defaultValue ?: -1)

    private fun putFloat(value: Float, key: String) {
        prefs
            .edit()
            .putFloat(key, value)
            .apply()
    }

    /**
     * Reads 0.0f when the caller supplies no fallback.
     */
    private fun getFloat(key: String, defaultValue: Float = 0.0f) = prefs.getFloat(key, defaultValue)

    private fun putLong(value: Long, key: String) {
        prefs
            .edit()
            .putLong(key, value)
            .apply()
    }

    /**
     * An unset key reads as -1.
     */
    private fun getLong(key: String) = prefs.getLong(key, -1L)

    /**
     * getObject parses with the same jsonConversionHandler, so a model written here must be
     * readable by that converter as the class asked for there.
     */
    fun putObject(value: Any, key: String) {
        return prefs
            .edit()
            .putString(key, value.let(NetworkLocator.jsonConversionHandler::toJson))
            .apply()
    }

    fun <T> getObject(key: String, clazz: Class<T>): T? {
        // An absent key is handed to fromJson as an empty string. The result for that case is
        // whatever the converter returns.
        return prefs.getString(key, "").let { NetworkLocator.jsonConversionHandler.fromJson(it, clazz) }
    }
}
