package ad.simula.ad.sdk

/**
 * Constants only; const vals are inlined into callers at compile time.
 */
object SimulaAdSdkInfo {
    /**
     * Human-readable SDK version.
     */
    const val VERSION = "1.0.4"

    /**
     * Stable SDK identifier.
     */
    const val SDK_NAME = "simula-ad-sdk-kotlin"
}
