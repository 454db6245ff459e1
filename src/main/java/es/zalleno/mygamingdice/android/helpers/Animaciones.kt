package es.zalleno.mygamingdice.android.helpers

import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView

/**
 * This is file-private, so it does not clash with the TAG in Almacen.kt.
 */
private const val TAG = "Animaciones"

class Animaciones {
    companion object {
        /**
         * Pone un callback en caso de que la animación tenga fin
         * @param an Animación sobre la que actuar
         * @param bloqueFin Bloque que se ejecuta al finalizar
         */
        private fun ponerBloqueFin(an: Animation, bloqueFin: (() -> Unit)?) {
            an.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(p0: Animation?) {}
                override fun onAnimationRepeat(p0: Animation?) {}
                override fun onAnimationEnd(animation: Animation) {
                    // With a null block, the end of the animation runs nothing.
                    bloqueFin?.invoke()
                }
            })
        }

        /**
         * Inicia la animación pedida
         */
        private fun ejecutar(vista: View, an: Animation, retraso: Double) {
            // A zero or negative delay, such as the default -1.0, starts at once without a timer.
            if (retraso > 0) {
                // The timer block runs on the Timer's thread; the animation starts on the view's own.
                Utiles.ponerTimer(retraso, {
                    vista.post { vista.startAnimation(an) }
                })
            } else {
                vista.startAnimation(an)
            }
        }

        /**
         * Función para aplicar una animación de desplazamiento a un widget
         * @param img ImageView que se animará
         * @param xDelta Cuanto se mueve en horizontal el elemento
         * @param yDelta Cuanto se mueve en vertical el elemento
         * @param duracion Duración en segundos de la animación
         * @param retraso Tiempo que se espera antes de lanzar la transición
         * @param permanente Indica si desea que el widget se quede en la posición final o no, por defecto se mantiene
         * @param bloqueFin Bloque que se ejecuta cuando acaba la animación
         */
        fun mover(img: ImageView, xDelta: Float, yDelta: Float, duracion: Double, retraso: Double = -1.0, permanente: Boolean = true, bloqueFin: (() -> Unit)? = null) {
            // Desplazamiento
            val anim = TranslateAnimation(0f, xDelta, 0f, yDelta)
            anim.fillAfter = permanente;
            // Seconds become milliseconds, so 0.5 gives 500 ms.
            anim.duration = (1000*duracion).toLong();
            anim.interpolator = AccelerateDecelerateInterpolator()
            ponerBloqueFin(anim, {
                // Clearing drops the transform at the end, so the view returns to its layout
                // position even when permanente is true.
                img.clearAnimation()
                bloqueFin?.invoke()
            })
            ejecutar(img, anim, retraso = retraso)
        }
    }
}
