/*
 * Loads one sprite sheet into the shared elementos bitmap and crops cells from a 4 by 4 grid of it
 * for dice faces and buttons. start must run before any crop, because elementos is lateinit and
 * reading it earlier throws.
 */
package es.zalleno.mygamingdice.android.helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import es.zalleno.mygamingdice.android.R

object Entorno {
    lateinit var elementos: Bitmap

    var useAccelerometer: Boolean = true

    var useCompass: Boolean = true

    fun start(context: Context) {
        elementos = BitmapFactory.decodeResource(context.resources, R.drawable.ygdelementos)
    }

    fun bUnDado() = recorteElemento(1, 3)
    fun bDosDados() = recorteElemento(0, 3)
    fun bSonidoOn() = recorteElemento(2, 0)
    fun bSonidoOff() = recorteElemento(3, 0)

    fun bV1() = recorteElemento(0, 0)
    fun bV2() = recorteElemento(0, 1)
    fun bV3() = recorteElemento(1, 0)
    fun bV4() = recorteElemento(1, 1)
    fun bV5() = recorteElemento(0, 2)
    fun bV6() = recorteElemento(1, 2)

    /**
     * Values outside 1 to 6 fall back to the face-one cell.
     */
    fun bmpValorDado(valor: Int) = when (valor) {
        1 -> bV1()
        2 -> bV2()
        3 -> bV3()
        4 -> bV4()
        5 -> bV5()
        6 -> bV6()
        else -> bV1()
    }

    fun recorteElemento(fila: Int, columna: Int) = piezaB(elementos, fila, columna)

    fun rellenaElemento(iv: ImageView, img: Bitmap) {
        iv.setImageBitmap(img)
    }

    fun rellenaElemento(iv: ImageView, row: Int, col: Int) {
        iv.setImageBitmap(piezaB(elementos, row, col))
    }

    /**
     * Each cell is width/numcols by height/numrows, and integer division drops leftover pixels; on
     * a 400 by 400 sheet, row 1 col 2 starts at x 200, y 100, size 100 by 100.
     */
    private fun piezaB(bitmap: Bitmap, row: Int, col: Int, numrows: Int = 4, numcols: Int = 4, spanrows: Int = 1, spancols: Int = 1): Bitmap {
        val w: Int = bitmap.width / numcols
        val h: Int = bitmap.height / numrows
        return Bitmap.createBitmap(bitmap,col*w,row*h,spancols*w,spanrows*h)
    }
}
