/*
 * Checks SumupCheckoutOutcome.classify on pairs of a result code and a status text; the status
 * wins when it is readable, is trimmed and ignores case.
 */
package com.jalriza.cashbox

import org.junit.Assert.assertEquals
import org.junit.Test

class SumupCheckoutOutcomeTest {
  @Test
  fun classifyAppliesItsRulesInOrder() {
    // Code 2 alone gives failed, yet code 2 with pending gives unknown; an empty status with 11
    // gives unknown.
    assertEquals("failed", SumupCheckoutOutcome.classify(2, null))
    assertEquals("unknown", SumupCheckoutOutcome.classify(2, "pending"))
    assertEquals("unknown", SumupCheckoutOutcome.classify(1, "FAILED"))
    assertEquals("cancelled", SumupCheckoutOutcome.classify(5, " canceled "))
    assertEquals("failed", SumupCheckoutOutcome.classify(11, "failed"))
    assertEquals("unknown", SumupCheckoutOutcome.classify(3, "DECLINED"))
    assertEquals("unknown", SumupCheckoutOutcome.classify(11, ""))
  }
}
