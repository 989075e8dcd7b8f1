// Stand-in for Readium 2.x LCP (org.readium.r2.lcp): a loan's licence, whose return and renewal ask
// the licence's status server. No licence server can be had here, and this one always refuses.
package org.readium.r2.lcp

import org.readium.r2.shared.R
import org.readium.r2.shared.UserException
import org.readium.r2.shared.util.Try
import java.util.Date

class LcpException(userMessageId: Int) : UserException(userMessageId)

class LcpLicense(val identifier: String?) {

    suspend fun returnPublication(): Try<Unit, LcpException> =
        Try.failure(LcpException(R.string.r2_lcp_return_refused))

    /** The new end of the loan, when granted. */
    suspend fun renewLoan(): Try<Date?, LcpException> =
        Try.failure(LcpException(R.string.r2_lcp_renew_refused))
}
