package app.bridge

/**
 * The long-press timer of one pointer. Armed on touch-down (kind 1), it sends the key's lp:
 * value, or the second letter of the half of a two-letter cell, and drops the pointer, so the
 * lift sends nothing; on a key with neither it turns shift on while the finger is held, so the
 * lift sends its value in upper case. Re-armed after the finger moved to another key (kind 0), it
 * drops the resting swipe the same way, so its lift sends nothing.
 */
class DeferredCall(val view: KeyboardView, val pointerId: Int, val kind: Int) : Runnable {
    override fun run() {
        val finger = view.pointers[pointerId] ?: return
        finger.runnable = null
        val button = LayoutRegistry.layout.buttons[finger.path[0]]
        if (kind == 1 && button.longPress == null && button.left2 == null && button.right2 == null) {
            view.isLongPress = true
            view.invalidate()
        } else {
            view.releaseTouch(pointerId)
        }
    }
}
