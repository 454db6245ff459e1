package es.zalleno.mygamingdice.android.helpers

import android.util.DisplayMetrics
import android.util.Log
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

private const val ADUNIT_TEST="ca-app-pub-3940256099942544/6300978111"
private const val TAG="Anuncios"

object Anuncios {
    /**
     * Being a const false, iniciarAnuncios always assigns the second unit id, never ADUNIT_TEST.
     */
    private const val testMode=false
    private var ADUNIT_BANNER = ADUNIT_TEST
    private lateinit var anuncioBanner: AdView

    // consentimientos rgpd
    private var consentInformation: ConsentInformation? = null
    private var consentForm: ConsentForm? = null

    internal fun informar(msg:String){
        Log.i(TAG,msg)
    }

    /**
     * Si hay que poner anuncios reales, haz testMode=false. No debes hacer publicidad de tus propios elementos. Mostrarías anuncios de tipo PROHIBIDO
     */
    fun iniciarAnuncios(actividad: AppCompatActivity, banner: RelativeLayout, metrics: DisplayMetrics){
        ADUNIT_BANNER = if(testMode) ADUNIT_TEST else "ca-app-pub-0000000000000000/0000000000"

        // Loading waits for the MobileAds initialization callback, so no request is made before
        // the SDK is ready.
        MobileAds.initialize(actividad) {
            cargaAnuncio(actividad,banner,metrics)
        }
    }

    internal fun cargaAnuncio(actividad: AppCompatActivity, banner: RelativeLayout, metrics: DisplayMetrics){
        // Determine the screen width (less decorations) to use for the ad width.
        var adWidthPixels = banner.width.toFloat()
        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0f) adWidthPixels = metrics.widthPixels.toFloat()
        // Adaptive banner sizes take a width in dp, not pixels; e.g. 1080 px at density 2.75 gives
        // 392 dp.
        val adWidth = (adWidthPixels / metrics.density).toInt()
        val adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(actividad,adWidth)


        // Every call builds and adds a new AdView to banner; anuncioBanner only keeps the latest
        // one.
        anuncioBanner = AdView(actividad)
        anuncioBanner.adUnitId = ADUNIT_BANNER
        anuncioBanner.setAdSize(adSize)
        banner.addView(anuncioBanner)

        // The listener is attached before loadAd so the outcome of this request is logged too.
        anuncioBanner.adListener = object: AdListener() {
            override fun onAdLoaded() {
                informar("banner cargado")
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                informar("banner falla carga")
            }

            override fun onAdOpened() {
                informar("banner abierto")
            }

            override fun onAdClicked() {
                informar("banner pinchado")
            }

            override fun onAdLeftApplication() {
                informar("banner detecta que la app se cierra")
            }

            override fun onAdClosed() {
                informar("banner cerrado")
            }
        }

        val adRequest = AdRequest.Builder().build()
        anuncioBanner.loadAd(adRequest)
    }

    fun iniciarConsentimiento(
        actividad: AppCompatActivity,
        bloqueFinal: (Boolean, String) -> Unit
    ) {
        val params = ConsentRequestParameters
            .Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()
        consentInformation = UserMessagingPlatform.getConsentInformation(actividad)
        // bloqueFinal gets true only when a consent form was loaded; every other outcome,
        // including errors, reports false with a label.
        consentInformation?.let { ci ->
            ci.requestConsentInfoUpdate(
                actividad, params,
                {
                    if (ci.isConsentFormAvailable) {
                        cargarFormulario(actividad,bloqueFinal)
                    }// CargarFormulario
                    else {
                        bloqueFinal(false,"no consent request needed")
                    }
                },{ e: FormError ->
                    Log.e(TAG, "ERROR no se puede conseguir información de consentimiento $e")
                    bloqueFinal(false, "error in consent information")
                })// requestConsentInfoUpdate
        }
    }// iniciarConsentimiento

    internal fun cargarFormulario(
        actividad: AppCompatActivity,
        bloqueFinal: (Boolean, String) -> Unit
    ) {
        UserMessagingPlatform.loadConsentForm(actividad, {
            // The loaded form is kept so actualizarConsentimientoAnuncios can show it later.
            consentForm = it
            bloqueFinal(true,"consent form loaded")
        },{ e ->
            Log.e(TAG,"ERROR no se puede cargar formulario de consentimiento $e")
            bloqueFinal(false,"error in consent form load")
        })
    }// cargarFormulario

    /**
     * Returns -1 while iniciarConsentimiento has not yet stored a ConsentInformation, which no
     * consent status uses.
     */
    fun tipodeConsentimiento(): Int {
        if (consentInformation != null) {
            return consentInformation!!.consentStatus
        }
        return -1
    }// tipodeConsentimiento

    /**
     * Show the consent form.
     */
    fun actualizarConsentimientoAnuncios(
        actividad: AppCompatActivity,
        bloqueFinal: ((String)->Unit)?=null
    ) {
        // show returns Unit, so the run branch only executes when consentForm is null. The show
        // callback fires once the form is dismissed.
        consentForm?.show(actividad) {
            bloqueFinal?.invoke("consent request ended")
        } ?: run {
            Log.e(TAG, "ERROR RARO el formulario debería estar cargado")
            bloqueFinal?.invoke("no consent form available")
        }
    }// actualizarConsentimientoAnuncios

    fun solicitarConsentimientoAnuncios(
        actividad: AppCompatActivity,
        bloqueFinal: (String) -> Unit
    ) {
        // iniciarConsentimiento revisa si hay que pedir actualización de consentimiento.
        //  No iremos a los anuncios si hay algún error en el consentimiento.
        iniciarConsentimiento(actividad) { RequerirConsentimiento, infoLabel ->
            if (RequerirConsentimiento) { // se ha cargado el formulario de consentimiento
                // dice el tipo de consentimiento que tenemos del usuario en el momento de lanzar la app
                // tenemos constantes
                //       CONSENT_STATUS_NOT_REQUIRED    = 1
                //       CONSENT_STATUS_OBTAINED        = 3
                //       CONSENT_STATUS_REQUIRED        = 2
                //       CONSENT_STATUS_UNKNOWN         = 0
                // Si el consentimiento es requerido, se hace una petición de consentimiento.
                if (tipodeConsentimiento() == ConsentInformation.ConsentStatus.REQUIRED) {
                    // consentimiento requerido y no se tiene
                    actualizarConsentimientoAnuncios(actividad, bloqueFinal)
                } else {
                    // The form was loaded but the status is not REQUIRED, so nothing is shown and
                    // the caller continues.
                    bloqueFinal("consent is solved")
                }
            } else {  // no hay formulario de consentimiento o ha habido algún error
                // Passes on the label from iniciarConsentimiento, so the caller can tell "not
                // needed" from an error.
                bloqueFinal(infoLabel)
            }
        }
    }// solicitarConsentimientoAnuncios

}// Object Anuncios
