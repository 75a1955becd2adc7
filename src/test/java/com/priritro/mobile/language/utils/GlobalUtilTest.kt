/*
 * Checks the phone and password patterns GlobalUtil applies to login input, with passing and
 * failing cases on each side of the length limits.
 */
package com.priritro.mobile.language.utils

import com.priritro.mobile.language.device.AppTestRunner
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class GlobalUtilTest {

    @Test
    fun phoneNumbersAndPasswordsFollowTheLoginRules() {
        // Eleven digits starting 13 or 19 pass; the last phone case fails on its leading 2.
        assertTrue(GlobalUtil.isPhone("13800000000"))
        assertTrue(GlobalUtil.isPhone("19912345678"))
        assertFalse(GlobalUtil.isPhone("12800000000"))   // no 12x numbers
        assertFalse(GlobalUtil.isPhone("1380000000"))    // ten digits
        assertFalse(GlobalUtil.isPhone("138000000001"))  // twelve digits
        assertFalse(GlobalUtil.isPhone("23800000000"))

        // Six word characters is the shortest password accepted; the space and the hyphen below
        // fail because they are not word characters.
        assertTrue(GlobalUtil.isPass("abc123"))
        assertTrue(GlobalUtil.isPass("a_b_c_d_e_f_g_h_"))  // 16 word characters
        assertFalse(GlobalUtil.isPass("abc12"))             // too short
        assertFalse(GlobalUtil.isPass("a_b_c_d_e_f_g_h_i"))  // 17
        assertFalse(GlobalUtil.isPass("abc 123"))
        assertFalse(GlobalUtil.isPass("abc-123"))
    }
}
