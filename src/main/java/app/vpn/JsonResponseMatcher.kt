package app.vpn

import kotlin.jvm.internal.Ref

/** Accepts a response whose body parses as a valid config and stores the config and body. */
class JsonResponseMatcher(
    private val owner: ConfigRepository,
    private val parsed: Ref.ObjectRef<ConfigSnapshot?>,
    private val body: Ref.ObjectRef<String?>,
) : Function1<ProtectedApiResponse, Boolean> {
    override fun invoke(candidate: ProtectedApiResponse): Boolean {
        if (candidate.code != 200) return false
        val respText = candidate.bodyText().trim()
        if (respText.isEmpty()) return false
        val outcome: ParseOutcome = try {
            // Any Throwable from decoding or parsing counts as a malformed root, so the candidate
            // is rejected.
            TunnelConfigs.parsePlainConfig(owner.bodyDecoder(respText))
        } catch (_: Throwable) {
            Rejected(RejectReason.MALFORMED_ROOT)
        }
        if (outcome !is Accepted) return false
        // The refs are written only on acceptance. A rejected candidate leaves earlier values
        // untouched.
        parsed.element = outcome.config
        // The trimmed raw text is stored, not the output of bodyDecoder.
        body.element = respText
        return true
    }
}
