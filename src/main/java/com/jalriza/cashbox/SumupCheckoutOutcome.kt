/*
 * Maps a checkout's SDK result code and transaction status to one outcome string: unknown,
 * cancelled or failed.
 */
package com.jalriza.cashbox

object SumupCheckoutOutcome {
  private val unknownSdkResultCodes = setOf(1, 6, 9, 15)
  private val unknownTransactionStatuses = setOf("SUCCESSFUL", "PENDING")
  private val cancelledStatuses = setOf("CANCELLED", "CANCELED")
  private val failedSdkResultCodes = setOf(2, 3, 4, 5, 7, 8, 10, 12, 13, 14)

  /**
   * Order matters: code 6 with status failed gives unknown, code 3 with DECLINED gives unknown
   * because any unmatched non-empty status wins, and code 3 with null gives failed.
   */
  fun classify(resultCode: Int, transactionStatus: String?): String {
    val normalizedStatus = transactionStatus?.trim()?.uppercase().orEmpty()

    if (resultCode in unknownSdkResultCodes || normalizedStatus in unknownTransactionStatuses) {
      return "unknown"
    }

    if (normalizedStatus in cancelledStatuses) {
      return "cancelled"
    }

    if (normalizedStatus == "FAILED") {
      return "failed"
    }

    if (normalizedStatus.isNotEmpty()) {
      return "unknown"
    }

    if (resultCode in failedSdkResultCodes) {
      return "failed"
    }

    return "unknown"
  }
}
