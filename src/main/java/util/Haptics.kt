/*
 * tick slides the view 12 pixels right, 12 left and back over the given milliseconds, while pulse
 * vibrates for the same time through the deprecated one-argument Vibrator call.
 */
package util

import android.animation.ObjectAnimator
import android.content.Context
import android.os.Vibrator
import android.view.View

/**
 * Feedback for a refused or failed action: a vibration, with a short shake of the view it concerns.
 */
class Haptics {
    fun tick(view: View, context: Context, ms: Long) {
        ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, 12f, -12f, 0f).setDuration(ms).start()
        pulse(context, ms)
    }

    @Suppress("DEPRECATION")
    fun pulse(context: Context, ms: Long) {
        (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(ms)
    }
}
