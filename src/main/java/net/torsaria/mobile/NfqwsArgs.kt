/*
 * Checks a list of nfqws command-line arguments against fixed whitelists. valid walks the
 * arguments once, and any bad one ends the check with false. Each argument must be printable ASCII
 * with a known option name, plus either a non-empty value of an allowed form or no value for an
 * option in VALUELESS. The list passes only if it also gives --dpi-desync a value.
 */
package net.torsaria.mobile

object NfqwsArgs {

	fun valid(args: List<String>): Boolean {

		// An empty list or one with more than 32 arguments fails at once.
		if (args.size !in 1..32) return false
		var hasDesync = false

		for (arg in args) {
			// Characters below '!' (space and control codes) and from DEL upward are rejected, so
			// "--wsize=1 2" fails.
			if ((arg.isEmpty() || arg.length > 512) || arg.any { it < '!' || it >= '\u007f' }) return false
			// With no '=' this returns the whole argument, so "--hostcase" is its own option name.
			val opt = arg.substringBefore('=')
			if (opt !in OPTIONS)
				return false
			if ('=' in arg) {
				// This splits at the first '=', so "--wsize=a=b" yields "a=b".
				val param = arg.substringAfter('=', arg)
				if (param.isEmpty())
					return false
				// This is set before the value check, but a later rejection still returns false.
				if (opt == "--dpi-desync") hasDesync = true
				// Payload options take only a .bin name, a hex literal or, for fake TLS, "!".
				// Other values may not contain '@' or '/'.
				if (!when {
					/* File or hex data only */
					opt in PAYLOAD -> (param matches FAKE || param matches HEX
						|| param == "!" && opt == "--dpi-desync-fake-tls")
					else -> '@' !in param && '/' !in param
				}) return false
			} else if (opt !in VALUELESS) return false
		}
		return hasDesync
	}

	private val OPTIONS = setOf("--ctrack-disable", "--ctrack-timeouts", "--domcase", "--dpi-desync",
		"--dpi-desync-any-protocol", "--dpi-desync-autottl", "--dpi-desync-autottl6", "--dpi-desync-badack-increment",
		"--dpi-desync-badseq-increment", "--dpi-desync-cutoff", "--dpi-desync-fake-http", "--dpi-desync-fake-syndata",
		"--dpi-desync-fake-tcp-mod", "--dpi-desync-fake-tls", "--dpi-desync-fake-tls-mod",
		"--dpi-desync-fake-unknown", "--dpi-desync-fakedsplit-mod", "--dpi-desync-fakedsplit-pattern",
		"--dpi-desync-fooling", "--dpi-desync-hostfakesplit-midhost", "--dpi-desync-hostfakesplit-mod",
		"--dpi-desync-ipfrag-pos-tcp", "--dpi-desync-repeats", "--dpi-desync-skip-nosni", "--dpi-desync-split-pos",
		"--dpi-desync-split-seqovl", "--dpi-desync-split-seqovl-pattern", "--dpi-desync-start",
		"--dpi-desync-tcp-flags-set", "--dpi-desync-tcp-flags-unset", "--dpi-desync-ts-increment",
		"--dpi-desync-ttl", "--dpi-desync-ttl6", "--dup", "--dup-autottl", "--dup-autottl6",
		"--dup-badack-increment", "--dup-badseq-increment", "--dup-cutoff", "--dup-fooling", "--dup-ip-id",
		"--dup-replace", "--dup-start", "--dup-tcp-flags-set", "--dup-tcp-flags-unset", "--dup-ts-increment",
		"--dup-ttl", "--dup-ttl6", "--hostcase", "--hostnospace", "--hostspell", "--ip-id", "--methodeol",
		"--orig-autottl", "--orig-autottl6", "--orig-mod-cutoff", "--orig-mod-start", "--orig-tcp-flags-set",
		"--orig-tcp-flags-unset", "--orig-ttl", "--orig-ttl6", "--synack-split", "--wsize", "--wssize",
		"--wssize-cutoff", "--wssize-forced-cutoff")

	private val PAYLOAD = setOf("--dpi-desync-fake-http", "--dpi-desync-fake-syndata",
		"--dpi-desync-fake-tls", "--dpi-desync-fake-unknown", "--dpi-desync-fakedsplit-pattern",
		"--dpi-desync-split-seqovl-pattern")

	private val VALUELESS = setOf("--ctrack-disable", "--domcase", "--dpi-desync-any-protocol",
		"--dpi-desync-autottl", "--dpi-desync-autottl6", "--dpi-desync-skip-nosni",
		"--dpi-desync-tcp-flags-set", "--dpi-desync-tcp-flags-unset",
		"--dup-autottl", "--dup-autottl6", "--dup-replace", "--dup-tcp-flags-set", "--dup-tcp-flags-unset",
		"--hostcase", "--hostnospace", "--methodeol", "--orig-autottl", "--orig-autottl6",
		"--orig-tcp-flags-set", "--orig-tcp-flags-unset", "--synack-split")

	/* Starts with @, lowercase letters, digits, dots, underscores and dashes, ends with ".bin" */
	private val FAKE = Regex("^@[a-z0-9_.-]{1,64}\\.bin$")
	/**
	 * This allows 2 to 480 hex digits after "0x", so an odd count such as "0xabc" also matches.
	 */
	private val HEX = Regex("^0x[0-9a-fA-F]{2,480}$")
}
