// Stand-in for Google's User Messaging Platform (com.google.android.ump), which no registry here
// serves: only the members that Anuncios calls. By default no consent is needed and there is no form;
// only a test's own call sets consentRequired or updateError.
package com.google.android.ump

import android.app.Activity
import android.content.Context

class FormError(val errorCode: Int, val message: String)

class ConsentRequestParameters private constructor() {
    class Builder {
        /**
         * The under-age tag is ignored here. The real library sends it with the consent request.
         */
        fun setTagForUnderAgeOfConsent(underAge: Boolean) = this
        fun build() = ConsentRequestParameters()
    }
}

class ConsentInformation internal constructor() {
    object ConsentStatus {
        const val UNKNOWN = 0
        const val NOT_REQUIRED = 1
        const val REQUIRED = 2
        const val OBTAINED = 3
    }

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(error: FormError)
    }

    var consentStatus = ConsentStatus.UNKNOWN
        internal set

    val isConsentFormAvailable get() = UserMessagingPlatform.consentRequired

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener
    ) {
        UserMessagingPlatform.updateError?.let { return onFailure.onConsentInfoUpdateFailure(it) }
        if (consentStatus != ConsentStatus.OBTAINED) {
            consentStatus = if (UserMessagingPlatform.consentRequired) ConsentStatus.REQUIRED else ConsentStatus.NOT_REQUIRED
        }
        onSuccess.onConsentInfoUpdateSuccess()
    }
}

class ConsentForm internal constructor(private val information: ConsentInformation) {
    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(error: FormError?)
    }

    /** The user is taken to consent at once: the form records it and is dismissed. */
    fun show(activity: Activity, onDismissed: OnConsentFormDismissedListener) {
        // No form is shown: consent is recorded as obtained at once, whereas the real form waits
        // for the user's choice.
        information.consentStatus = ConsentInformation.ConsentStatus.OBTAINED
        onDismissed.onConsentFormDismissed(null)
    }
}

object UserMessagingPlatform {
    var consentRequired = false
    var updateError: FormError? = null
    private val information = ConsentInformation()

    fun interface OnConsentFormLoadSuccessListener {
        fun onConsentFormLoadSuccess(form: ConsentForm)
    }

    fun interface OnConsentFormLoadFailureListener {
        fun onConsentFormLoadFailure(error: FormError)
    }

    fun getConsentInformation(context: Context) = information

    fun loadConsentForm(
        context: Context,
        onLoaded: OnConsentFormLoadSuccessListener,
        onFailure: OnConsentFormLoadFailureListener
    ) {
        if (information.isConsentFormAvailable) onLoaded.onConsentFormLoadSuccess(ConsentForm(information))
        else onFailure.onConsentFormLoadFailure(FormError(3, "No consent form is available"))
    }
}
