/*
 * Checks how TmkTranslationException turns an error code into a descriptor (category, constant
 * name, two descriptions) and how wrapBackend moves backend codes into the SDK range. wrapBackend
 * keeps the backend code and message in actualErrorCode and actualErrorMessage. A code already in
 * the SDK range passes through unchanged and keeps neither. The constructor and wrap go straight
 * to the descriptor lookup, and an unmapped code falls back to a DEFAULT-category entry.
 */
package co.rendania.translation

import app.registry.SdkErrorCategory
import co.rendania.translation.TmkTranslationException.ErrorCodes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TmkTranslationExceptionTest {

    @Test
    fun knownCodeGivesItsDescriptorAndUnknownCodeTheFallback() {
        val known = TmkTranslationException.wrap(ErrorCodes.NETWORK_INVALID_URL, "bad url", null)
        assertEquals(SdkErrorCategory.NETWORK, known.getCategory())
        assertEquals("NETWORK_INVALID_URL", known.getConstantName())
        assertEquals("网络 URL 无效", known.getChineseDescription())
        assertEquals("Network invalid url", known.getEnglishDescription())

        // Backend 1003 reaches AUTHENTICATION_FAILED's own descriptor, which has no comment.
        val backend = TmkTranslationException.wrapBackend(1003, "denied", ErrorCodes.UNKNOWN_ERROR)
        assertEquals("AUTHENTICATION_FAILED", backend.getConstantName())
        assertEquals("", backend.getChineseDescription())

        // An unknown code gets the fallback the code builds (its texts stay hidden).
        val unknown = TmkTranslationException(404, "not found")
        assertEquals(SdkErrorCategory.DEFAULT, unknown.getCategory())
        assertTrue(unknown.getConstantName().isNotEmpty())
        // The fallback must not reuse a real constant's name, so an unknown code cannot pass for a
        // known one.
        assertNotEquals(known.getConstantName(), unknown.getConstantName())
        assertTrue(unknown.getEnglishDescription().isNotEmpty())
    }

    @Test
    fun backendCodesMapIntoTheSdkRange() {
        // Each thousand of backend codes maps to its own SDK thousand with the offset kept: 1001 →
        // 2005001, 2014 → 2006014, 3002 → 2007002. The exceptions are 1002, 1003 and 1005, which
        // go to AUTHENTICATION_FAILED, and 1004, which goes to SESSION_EXPIRED.
        val cases = mapOf(
            1000 to 2005000, 1001 to 2005001,
            1002 to ErrorCodes.AUTHENTICATION_FAILED, 1003 to ErrorCodes.AUTHENTICATION_FAILED,
            1005 to ErrorCodes.AUTHENTICATION_FAILED, 1004 to ErrorCodes.SESSION_EXPIRED,
            2000 to 2006000, 2012 to 2006012, 2014 to 2006014, 2021 to 2006021,
            3000 to 2007000, 3002 to 2007002,
            9999 to ErrorCodes.INVALID_STATE
        )
        for ((backend, expected) in cases) {
            // INVALID_STATE is passed as the default, so an unmapped code such as 9999 must come
            // out as exactly that value.
            val e = TmkTranslationException.wrapBackend(backend, "m$backend", ErrorCodes.INVALID_STATE)
            // The backend code in the message names the failing case inside the loop.
            assertEquals("backend $backend", expected, e.errorCode)
            assertEquals(backend, e.actualErrorCode)
            assertEquals("m$backend", e.actualErrorMessage)
        }
        // Codes already in the SDK range pass through and keep no actual details.
        val sdk = TmkTranslationException.wrapBackend(ErrorCodes.NETWORK_UNAVAILABLE, "m", ErrorCodes.INVALID_STATE)
        assertEquals(ErrorCodes.NETWORK_UNAVAILABLE, sdk.errorCode)
        assertNull(sdk.actualErrorCode)
        // Both ends of the SDK range, 2001000 and 2007999, are inclusive, and the values one step
        // outside are rejected.
        assertTrue(TmkTranslationException.isSdkErrorCode(2001000))
        assertTrue(TmkTranslationException.isSdkErrorCode(2007999))
        assertFalse(TmkTranslationException.isSdkErrorCode(2000999))
        assertFalse(TmkTranslationException.isSdkErrorCode(2008000))
    }

    @Test
    fun aCodeTakesTheCategoryOfItsSection() {
        // Each code stands for one section of the code table, and its category comes from that
        // section rather than from the single code.
        val cases = mapOf(
            ErrorCodes.UNKNOWN_ERROR to SdkErrorCategory.DEFAULT,
            ErrorCodes.OFFLINE_MODEL_NOT_READY to SdkErrorCategory.SDK,
            ErrorCodes.REQUEST_CANCELLED to SdkErrorCategory.NETWORK,
            ErrorCodes.RTC_OPERATION_FAILED to SdkErrorCategory.GENERAL,
            ErrorCodes.RTC_USER_BANNED to SdkErrorCategory.RTC
        )
        for ((code, category) in cases) {
            assertEquals("code $code", category, TmkTranslationException(code, "m").getCategory())
        }
        // TOKEN_EXPIRED shares its value with SESSION_EXPIRED, whose entry answers for both.
        assertEquals("SESSION_EXPIRED", TmkTranslationException(ErrorCodes.TOKEN_EXPIRED, "m").getConstantName())
    }
}
