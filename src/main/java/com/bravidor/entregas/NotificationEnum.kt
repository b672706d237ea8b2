package com.bravidor.entregas

/**
 * Extras of the alert that a push message shows in the open screen.
 */
enum class NotificationEnum(val value: String) {
    /**
     * value is the key of the intent extra. BaseActivity reads the alert's title and message under
     * these keys.
     */
    Title("Title"),
    Message("Message")
}
