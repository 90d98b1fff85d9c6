package co.rendania.translation.enums

/** How translations are delivered; [value] is sent to the service. */
enum class TmkTranslateDeliveryMode(val value: String) {
    DEFAULT("default"),
}
