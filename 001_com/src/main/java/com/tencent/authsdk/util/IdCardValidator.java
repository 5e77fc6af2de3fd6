/*
 * Validates 18-digit identity numbers and derives them from 15-digit ones, plus simple pattern
 * checks for phone numbers, four-digit codes and names. An 18-digit check tests the area prefix
 * against areaCodes and the birth date at characters 6 to 13. It then recomputes the final check
 * character from the first 17 digits through toDigitArray, weightedSum and checkCodeForSum. The
 * 15-digit conversion uses that same three-step chain to append its check character.
 */
package com.tencent.authsdk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IdCardValidator {
	// 中国公民身份证格式下(18位）地区编码列表  
    private static String[] areaCodes={"11","12", "13", "14", "15", "21", "22",
        "23", "31", "32", "33", "34", "35", "36","37", "41", "42", "43", "44", "45",
        "46", "50", "51", "52", "53", "54", "61", "62","63", "64", "65", "71", "81",
        "82", "91"};  
      
    // 每位加权因子  
    private static int power[] = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8,  
        4, 2 };
    /**  
     * 验证身份证是否合法  
     */  
    public static boolean isValidIdCard(String idcard) {  
        // A 15-digit number is first widened to 18, and the 18-digit rules then judge the result.
        if(idcard.length()==15){  
            idcard=convertTo18Digits(idcard);  
        }  
        // The conversion returns null for non-digit input, so such a number is rejected here.
        if(idcard==null){
            return false;
        }
        return isValidIdCard18(idcard);  
    }  
      
    /**  
     * 判断18位身份证的合法性  
     **/  
    public static boolean isValidIdCard18(String idcard){  
        if(idcard.length()!=18){  
            return false;  
        }  
        // code holds the 17 digits that feed the check sum, and last holds the check character,
        // which may be a letter.
        String code=idcard.substring(0, 17);  
        String last=idcard.substring(17, 18);  
          
        String parityBit=null;  
        // Only all-digit prefixes reach the parseInt calls below, so those calls cannot throw on
        // letters.
        if(isAllDigits(code)){  
            String areaCode=code.substring(0, 2);  
            // Characters 6 to 13 are yyyyMMdd; for "19850101" y=1985, m=1 and d=1.
            String dateCode=code.substring(6, 14);  
            int y=Integer.parseInt(code.substring(6, 10));  
            int m=Integer.parseInt(code.substring(10, 12));  
            int d=Integer.parseInt(code.substring(12, 14));  
            boolean isValidAreaCode=false;  
            for(String key:areaCodes){  
                if(key.equals(areaCode)){  
                    isValidAreaCode=true;  
                    break;  
                }    
            }  
            if(!isValidAreaCode){  
                return false;  
            }  
              
              
            Date date=null;
			try
			{
				// This parser is lenient, so a day such as 30 in February rolls into March rather
				// than failing; the explicit month and day range checks below catch such values.
				date = new SimpleDateFormat("yyyyMMdd").parse(dateCode);
			} catch(ParseException e)
			{
				e.printStackTrace();
			}
			// A birth date later than the current moment is rejected.
			if(date==null||new Date().before(date)){  
                return false;  
            }  
            GregorianCalendar gc=new GregorianCalendar();  
            // y is the raw four-digit year, so any year below 50 is rejected.
            if(y<50){  
                return false;  
            }  
            if(m<1||m>12){  
                return false;  
            }  
            boolean noMoreThanDayOfMonth=false;  
            gc.setTime(date);  
            switch(m){  
                case 1:   
                case 3:   
                case 5:   
                case 7:   
                case 8:   
                case 10: 
                case 12: noMoreThanDayOfMonth=(d>=1&&d<=31);break;  
                case 2: 
                    // The year is taken from the parsed date; a leap year allows 29 days in
                    // February, so 2000 allows 29 and 1900 allows 28.
                    if (gc.isLeapYear(gc.get(Calendar.YEAR))) {   
                        noMoreThanDayOfMonth=(d>=1&&d<=29);  
                    } else {  
                        noMoreThanDayOfMonth=(d>=1&&d<=28);  
                    }  
                    break;  
                case 4:   
                case 6:   
                case 9:   
                case 11: noMoreThanDayOfMonth=(d>=1&&d<=30);break;  
            }  
              
            if(!noMoreThanDayOfMonth){  
                return false;  
            }  
               
            char[] idcardChars=code.toCharArray();  
            int[] digits = toDigitArray(idcardChars);
			int parResult = 0;
			parResult = weightedSum(digits);
			parityBit = checkCodeForSum(parResult);
			if (null == parityBit) {
				return false;
			}

			// The comparison ignores case, so a trailing lowercase "x" matches a computed "X".
			if (!last.equalsIgnoreCase(parityBit)) {
                return false;
            }  
            return true;  
        }  
          
          
        return false;  
    }  
      
      
    /**  
     * 15位身份证号码转为18位  
     */  
    public static String convertTo18Digits(String idCard){  
        String parityBit=null;  
          
        if(idCard.length()!=15){  
            return null;  
        }  
          
        String birthdayCode=null;  
        if(isAllDigits(idCard)){  
              
            // Characters 6 to 11 are yyMMdd; SimpleDateFormat places the two-digit year in the
            // window from 80 years before to 20 years after now. 15-digit numbers are of people
            // born in the 1900s, so a year placed in the 2000s goes back a century.
            String code=idCard.substring(6, 12);  
              
            Date date=null;
			try
			{
				date = new SimpleDateFormat("yyMMdd", Locale.CHINA).parse(code);
			} catch(ParseException e)
			{
				e.printStackTrace();
			}
			Calendar c=Calendar.getInstance();  
            c.setTime(date);  
            int year=c.get(Calendar.YEAR);  
              
            // The 2000s offset yields four-digit years in the 1900s, for example "050101" parsed
            // as 2005 becomes 1905.
            birthdayCode=String.valueOf(year >= 2000 ? year - 100 : year);  
              
            // Characters 6 and 7 hold the two-digit year and are replaced by four digits, so 6 + 4
            // + 7 characters give the 17 digits that get a check character.
            String card18=idCard.substring(0, 6)+birthdayCode+idCard.substring(8);  
              
            char[] cardArr=card18.toCharArray();  
            int[] digits = toDigitArray(cardArr);
			int parResult = 0;
			parResult = weightedSum(digits);
			parityBit = checkCodeForSum(parResult);
			if (null == parityBit) {
				return null;
			}

			return card18 + parityBit;
        }  
          
        return null;  
    }  
      
    public static boolean isAllDigits(String number){  
        if(number==null||"".equals(number)){  
            return false;  
        }  
          
        // An empty string was already rejected, so this pattern passes only strings of one or more
        // ASCII digits.
        String regx="^[0-9]*$";  
        return number.matches(regx);  
    }

    public static int weightedSum(int[] digits) {
		int sum = 0;
		// power has 17 entries, so any input that is not 17 digits gives a sum of 0.
		if (power.length != digits.length) {
			return sum;
		}

		for (int i = 0; i < digits.length; i++) {
			for (int j = 0; j < power.length; j++) {
				// Only i == j contributes, so each step adds digits[i] * power[i].
				if (i == j) {
					sum = sum + digits[i] * power[j];
				}
			}
		}
		return sum;
	}

	public static String checkCodeForSum(int sum) {
		String checkCode = null;
		// The sum modulo 11 selects the check character; for a sum of 189, 189 % 11 = 2 gives "X".
		switch (sum % 11) {
			case 10:
				checkCode = "2";
				break;
			case 9:
				checkCode = "3";
				break;
			case 8:
				checkCode = "4";
				break;
			case 7:
				checkCode = "5";
				break;
			case 6:
				checkCode = "6";
				break;
			case 5:
				checkCode = "7";
				break;
			case 4:
				checkCode = "8";
				break;
			case 3:
				checkCode = "9";
				break;
			case 2:
				checkCode = "X";
				break;
			case 1:
				checkCode = "0";
				break;
			case 0:
				checkCode = "1";
				break;
		}
		return checkCode;
	}

	public static int[] toDigitArray(char[] chars)
	{
		int[] ints = new int[chars.length];
		int index = 0;
		for (char ch : chars)
		{
			// Integer.parseInt throws on a non-digit character; both callers pass only strings
			// that passed isAllDigits.
			ints[index++] = Integer.parseInt(String.valueOf(ch));
		}
		return ints;
	}

	/**
	 * 手机号格式验证
	 */
	public static boolean isMobileNumber(String mobileNumber) {
		// A match needs exactly eleven characters beginning with 1.
		Pattern p = Pattern.compile("^1[3|4|5|6|7|8|9][0-9]\\d{8}$");
		Matcher m = p.matcher(mobileNumber);
		return m.matches();
	}

	/**
	 * 四位数字验证
	 */
	public static boolean endsWithFourDigits(String str) {
		Pattern p = Pattern.compile("\\d{4}$");
		Matcher m = p.matcher(str);

		// matches() must cover the whole input, so "1234" passes while "a1234" and "12345" fail.
		return m.matches();
	}

	/**
	 * 姓名字符匹配规则
	 */
	public static boolean isChineseName(String str)
	{
		// A match needs 2 to 15 characters, each from the listed ranges.
		String regex = "^[\\u4E00-\\u9FA5\\uF900-\\uFA2D\\u00B7]{2,15}$";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(str);
		return m.matches();
	}
}
