/*
 * Checks IdCardValidator's static rules as plain JUnit with no Android runtime. The rules cover ID
 * numbers (check digit, calendar date, area code, the 15-digit form), names, mobile numbers, and a
 * four-digit string.
 */
package com.tencent.authsdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules manual ID entry rests on, as the screens call them. */
public class IdCardValidatorTest {

    @Test
    public void idNumbers() {
        // The check character X is accepted in upper and lower case.
        assertTrue(IdCardValidator.isValidIdCard("11010519491231002X"));
        assertTrue(IdCardValidator.isValidIdCard("11010519491231002x"));
        assertFalse("wrong check digit", IdCardValidator.isValidIdCard("110105194912310021"));
        assertFalse("30 February", IdCardValidator.isValidIdCard("110105194902300020"));
        assertFalse("unknown area", IdCardValidator.isValidIdCard("99010519491231002X"));
        // Converting 110105491231002 inserts 19 after the six-digit area code and appends the
        // check character, X here. The short form also passes isValidIdCard.
        assertEquals("11010519491231002X", IdCardValidator.convertTo18Digits("110105491231002"));
        assertTrue(IdCardValidator.isValidIdCard("110105491231002"));
    }

    @Test
    public void namesAndPhone() {
        assertTrue(IdCardValidator.isChineseName("张三"));
        // A name joined by a middle dot passes, while a Latin name and a single character fail.
        assertTrue(IdCardValidator.isChineseName("阿依古丽·买买提"));
        assertFalse(IdCardValidator.isChineseName("Zhang San"));
        assertFalse(IdCardValidator.isChineseName("张"));
        assertTrue(IdCardValidator.isMobileNumber("13812345678"));
        // A number starting 12 is refused where one starting 13 passes.
        assertFalse(IdCardValidator.isMobileNumber("12812345678"));
        // 0427 passes, while 04271, which also ends in four digits, fails.
        assertTrue(IdCardValidator.endsWithFourDigits("0427"));
        assertFalse(IdCardValidator.endsWithFourDigits("04271"));
    }
}
