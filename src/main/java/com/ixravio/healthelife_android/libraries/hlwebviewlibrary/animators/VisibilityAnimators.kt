package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.animators

import android.view.View

/** Base length of the animations; show/hide take a factor of it (1 animated, 0 at once). */
private const val DURATION_MS = 250L

/** Fades a view in to VISIBLE or out to GONE. */
class FadeVisibilityAnimator(private val view: View) {
    fun show(durationFactor: Int) {
        // Cancelling first stops a running hide, whose end action would otherwise make the view
        // GONE after this show.
        view.animate().cancel()
        view.alpha = 0f
        view.visibility = View.VISIBLE
        // A factor of 1 takes 250 ms; 0 shows at once.
        view.animate().alpha(1f).setDuration(DURATION_MS * durationFactor).start()
    }

    fun hide(durationFactor: Int) {
        view.animate().cancel()
        view.animate().alpha(0f).setDuration(DURATION_MS * durationFactor).withEndAction {
            view.visibility = View.GONE
            // Alpha goes back to 1 so a later plain visibility change shows the view opaque.
            view.alpha = 1f
        }.start()
    }
}

/** Slides a view (the bottom bar) down out of sight to GONE, or back up to VISIBLE. */
class SlideVisibilityAnimator(private val view: View) {
    fun show(durationFactor: Int) {
        view.animate().cancel()
        view.visibility = View.VISIBLE
        view.animate().translationY(0f).setDuration(DURATION_MS * durationFactor).start()
    }

    fun hide(durationFactor: Int) {
        view.animate().cancel()
        // Slides down by its own height; a view not yet laid out has height 0 and does not move.
        view.animate().translationY(view.height.toFloat()).setDuration(DURATION_MS * durationFactor).withEndAction {
            view.visibility = View.GONE
        }.start()
    }
}

/** One turn around the vertical axis (the Home tab's icon). */
class FlippingViewAnimator(private val view: View) {
    fun animate() {
        view.rotationY = 0f
        // Starting from 0 each time makes every call a full 360° turn.
        view.animate().rotationY(360f).setDuration(DURATION_MS * 2).start()
    }
}

/** A jump up and back (the Downloads tab's icon). */
class BouncingViewAnimator(private val view: View) {
    fun animate() {
        // Up a third of the height in 125 ms, back in 125 ms.
        view.animate().translationY(-view.height / 3f).setDuration(DURATION_MS / 2).withEndAction {
            view.animate().translationY(0f).setDuration(DURATION_MS / 2).start()
        }.start()
    }
}

/** A short swing left and right, like a bell (the Notifications tab's icon and badge). */
class RingingViewAnimator(private val view: View) {
    fun animate() {
        // 62 ms to 20°, 125 ms to -20°, 62 ms back to 0.
        view.animate().rotation(20f).setDuration(DURATION_MS / 4).withEndAction {
            view.animate().rotation(-20f).setDuration(DURATION_MS / 2).withEndAction {
                view.animate().rotation(0f).setDuration(DURATION_MS / 4).start()
            }.start()
        }.start()
    }
}
