package es.zalleno.mygamingdice.android

import android.content.pm.ActivityInfo
import android.graphics.PointF
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import es.zalleno.mygamingdice.android.helpers.Almacen
import es.zalleno.mygamingdice.android.helpers.Animaciones
import es.zalleno.mygamingdice.android.helpers.Anuncios
import es.zalleno.mygamingdice.android.helpers.Entorno
import es.zalleno.mygamingdice.android.helpers.Eventos
import es.zalleno.mygamingdice.android.helpers.Sonido

private const val TAG = "YourGameDice"

class MainActivity : AppCompatActivity() {
    private lateinit var tapete: ConstraintLayout  // tablero
    private lateinit var mano: ImageView
    private lateinit var dado: ImageView
    private lateinit var dado1: ImageView
    private lateinit var dado2: ImageView
    private lateinit var info: TextView
    private lateinit var info2: TextView
    private lateinit var sonido: ImageView
    private lateinit var numdados: ImageView
    private lateinit var eventos: Eventos

    var isShaking = false      // ¿está el cubilete agitándose?
    var diceMode = false       // ¿Se arojan los dados? ¿O se agita el cubilete?
    var shakingMode = false    // ¿En modo agitar cubilete?
    var twoDice = false        // Se lanzan dos dados (por defecto va con uno)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Almacen.start(this)
        Entorno.start(this)
        Sonido.start(this)
        setContentView(R.layout.activity_main)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        tapete = findViewById(R.id.tapete)
        mano = findViewById(R.id.mano)
        dado = findViewById(R.id.dado)
        dado1 = findViewById(R.id.dado1)
        dado2 = findViewById(R.id.dado2)
        info = findViewById(R.id.info)
        info2 = findViewById(R.id.info2)
        sonido = findViewById(R.id.sonido)
        numdados = findViewById(R.id.numdados)
        dado.setBackgroundColor(getColor(R.color.transparente))
        dado1.setBackgroundColor(getColor(R.color.transparente))
        dado2.setBackgroundColor(getColor(R.color.transparente))

        // Posting defers these until after layout, so the views have their measured sizes.
        // centrarMano needs the board's width and height, which are zero before then.
        sonido.post { rellenarBotonSonido() }
        numdados.post { rellenarBotonDados() }
        mano.post { modoCubilete() }

        eventos = Eventos(this)
        eventos.configurarEventos()

        tapete.setOnClickListener { newCast() }
        sonido.setOnClickListener { clickSound() }
        numdados.setOnClickListener { clickDicenum() }

        // Inicia los anuncios
        val banner = findViewById<RelativeLayout>(R.id.banner)
        // The banner is likewise set up only after it has been laid out.
        banner.post { Anuncios.iniciarAnuncios(this, banner, resources.displayMetrics) }
    }

    // Cuando la vista se hace visible
    override fun onStart() {
        super.onStart()
        // Event listening runs only while the screen is visible. It is paired with pararEventos in
        // onStop.
        eventos.iniciarEventos()
    }

    // Cuando la vista se hace invisible
    override fun onStop() {
        super.onStop()
        eventos.pararEventos()
    }

    // Botón de dos o un dado activo
    private fun rellenarBotonDados() {
        if (twoDice)
            // The button shows the mode a tap will switch to, not the current one.
            Entorno.rellenaElemento(numdados, Entorno.bUnDado())
        else
            Entorno.rellenaElemento(numdados, Entorno.bDosDados())
    }

    // Botón de volumen activo
    private fun rellenarBotonSonido() {
        if (Sonido.activeSound())
            Entorno.rellenaElemento(sonido, Entorno.bSonidoOn())
        else
            Entorno.rellenaElemento(sonido, Entorno.bSonidoOff())
    }

    // Pulsado botón de sonido
    private fun clickSound() {
        Sonido.pulsadoBoton()
        Sonido.switchEfectos()
        rellenarBotonSonido()
    }

    // Pulsado botón de número de dados
    private fun clickDicenum() {
        Sonido.pulsadoBoton()
        twoDice = !twoDice
        rellenarBotonDados()
    }

    // Hay nueva tirada - Pulsando el tapete, en modo de arrojar los dados.
    private fun newCast() {
        // A tap on the board only acts while the dice are shown. It returns to cup mode.
        if (diceMode) {
            Sonido.nuevaTirada()
            modoCubilete()
        }
    }

    // Empezar a mover el cubilete
    fun eventoInicioShake() {
        if (!diceMode) agitarCubilete()
    }

    // Sigue el movimiento del cubilete
    fun eventoShake() {
        if (shakingMode) Sonido.agitadoDado()
    }

    // ¿Parar movimiento del cubilete?
    fun eventoFinShake() { pararCubilete() }

    // ¿Lanzar el cubilete? (el teléfono está boca abajo)
    fun eventoVolcado() {
        // Turning the phone face down throws the dice only after shaking has started.
        if (shakingMode) lanzarDados()
    }

    private fun modoCubilete() {
        diceMode = false
        mano.visibility = View.VISIBLE
        centrarMano()
        dado.visibility = View.INVISIBLE
        dado1.visibility = View.INVISIBLE
        dado2.visibility = View.INVISIBLE
        info.text = getString(R.string.jugar)
        info2.text = getString(R.string.jugar2)
    }

    private fun modoDados(valor1: Int, valor2: Int) {
        mano.visibility = View.INVISIBLE
        // The hidden hand is re-centred so the next cup mode starts from the middle.
        centrarMano()
        if (twoDice) {
            Entorno.rellenaElemento(dado1, Entorno.bmpValorDado(valor1))
            Entorno.rellenaElemento(dado2, Entorno.bmpValorDado(valor2))
            dado.visibility = View.INVISIBLE
            dado1.visibility = View.VISIBLE
            dado2.visibility = View.VISIBLE
        } else {
            Entorno.rellenaElemento(dado, Entorno.bmpValorDado(valor1))
            dado.visibility = View.VISIBLE
            dado1.visibility = View.INVISIBLE
            dado2.visibility = View.INVISIBLE
        }
        info.text = getString(R.string.dados)
        info2.text = getString(R.string.dados2)
    }

    private fun agitarCubilete() {
        shakingMode = true
        isShaking = true
        verticalMoveHand()
    }

    /**
     * This only clears the flag. The hand stops at the next check in verticalMoveHand.
     */
    private fun pararCubilete() { isShaking = false }

    private fun lanzarDados() {
        Sonido.pararSonidos()
        // Shaking mode is cleared before diceMode is set. Because of this, a later face-down event
        // cannot throw again, and a shake start is ignored while the dice are shown.
        shakingMode = false
        pararCubilete()
        diceMode = true
        Sonido.lanzadoDado()
        // Both values are in 1..6 inclusive. With one die, the second value is ignored.
        modoDados((1..6).random(), (1..6).random())
    }

    // Mueve la imagen al punto central (es un PointF)
    fun moverCentro(iv: ImageView, destCentro:PointF) {
        // This converts a centre point to a top-left position, so it needs the view's measured
        // size.
        iv.x = destCentro.x - (iv.width / 2f)
        iv.y = destCentro.y - (iv.height / 2f)
    }

    // Centro de la mano (es un PointF)
    fun centroMano():PointF = PointF(mano.x + (mano.width / 2f),
                                     mano.y + (mano.height / 2f) )

    // Mover la mano hasta el punto central
    private fun centrarMano() { moverCentro(mano, PointF(tapete.width / 2f, tapete.height / 2f)) }

    // Mover la mano con una animación hasta un determinado punto central, con un bloque al final
    private fun moverManoAnimada(destCentro:PointF,
                                 duracion: Double = 0.2,
                                 retraso: Double = -1.0,
                                 bloqueFin: (()->Unit)? = null) {
        // The current centre is read inside the post, so the offset is measured from where the
        // hand is at that moment.
        tapete.post {
            val centroManoActual = centroMano()
            val difX = destCentro.x - centroManoActual.x
            val difY = destCentro.y - centroManoActual.y
            // The animation moves the hand by a relative offset. When it ends, the hand is snapped
            // to the exact target so small rounding errors do not build up over repeated cycles.
            Animaciones.mover(mano, difX, difY, duracion, retraso) {
                moverCentro(mano, destCentro)
                bloqueFin?.invoke()
            }
        }
    }

    // Formar un movimiento que ser repite recursivamente
    fun verticalMoveHand(retraso: Double = -1.0) {
        // Clearing isShaking stops the loop. Each leg checks it again, so the hand finishes only
        // its current leg.
        if (!isShaking) return      // Sale del movimiento recursivo
        // Calcular el ancho y el alto del tablero
        val anchoT = tapete.width
        val altoT = tapete.height
        val centroT = PointF(anchoT / 2f, altoT / 2f)   // El cntro del tablero es el centro de la mano
        // The swing is 80% of the hand's top offset. For example, a top of 500 px gives 400 px
        // above and below the centre.
        val altoManoArriba = mano.top * 0.8f            // Desplazamiento vertical de la mano
        moverManoAnimada(PointF(centroT.x, centroT.y + altoManoArriba),
                    0.1, retraso) {
            if (isShaking) {
                // This leg crosses twice the offset, from below the centre to above it, so it
                // takes twice as long and keeps the same speed.
                moverManoAnimada(PointF(centroT.x, centroT.y - altoManoArriba),
                    0.1 * 2) {      // Duplico la duración
                    if (isShaking) {
                        moverManoAnimada(PointF(centroT.x, centroT.y),
                            0.1) {
                            // Termina el movimiento completo al centro de la mano
                            verticalMoveHand(0.1)
                        }
                    }
                }
            }
        }
    }

    private fun informar(msg: String) { Log.i(TAG, msg) }
}
