package app.vpn

import kotlin.jvm.internal.Ref

/** Accepts a response whose body parses as a valid config and stores the config and body. */
internal class ConfigResponseMatcher(
    private val owner: ConfigRepository,
    private val parsed: Ref.ObjectRef<ConfigSnapshot?>,
    private val body: Ref.ObjectRef<String?>,
) : Function1<ProtectedApiResponse, Boolean> {
    override fun invoke(candidate: ProtectedApiResponse): Boolean {
        if (candidate.code != 200) return false
        val respText = candidate.bodyText().trim()
        if (respText.isEmpty()) return false
        val outcome: ValidationResult = try {
            // Any Throwable from decoding or parsing counts as a malformed root, so the candidate
            // is rejected.
            TunnelConfigs.parseConfig(owner.decryptor(respText))
        } catch (_: Throwable) {
            RootRejected(ConfigError.MALFORMED_ROOT)
        }
        if (outcome !is Accepted) return false
        // The refs are written only on acceptance. A rejected candidate leaves earlier values
        // untouched.
        parsed.element = outcome.snapshot
        // The trimmed raw text is stored, not the output of decryptor.
        body.element = respText
        return true
    }
}
