package cn.quaravio.silk.ble.utils;

import cn.quaravio.silk.log.XLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppLog {
    /**
     * Every LOG_ method reads this shared flag. It is false by default, so nothing is logged until
     * setInit(true).
     */
    private static boolean INIT = false ;
    public static void setInit(boolean init){
        INIT = init;
    }

    public static void LOG_V(String tag, String msg){
        if(INIT){
            msg=  filterSensitiveInfo(msg);
            XLog.tag(tag).v(msg);
        }
    }

    public static void LOG_V(String msg){
        if(INIT){
            msg =  filterSensitiveInfo(msg);
            XLog.v(msg);
        }
    }

    public static void LOG_D(String tag, String msg){
        if(INIT){
            msg =  filterSensitiveInfo(msg);
            XLog.tag(tag).t().st(5).b().d(msg);
        }
    }

    public static void LOG_D(String msg){
        if(INIT){
            msg =  filterSensitiveInfo(msg);
            XLog.t().st(5).b().d(msg);
        }
    }

    public static void LOG_I(String tag, String msg){
        if(INIT){
            msg =  filterSensitiveInfo(msg);
            XLog.t().tag(tag).i(msg);
        }
    }

    public static void LOG_I(String msg){
        if(INIT){
            msg =  filterSensitiveInfo(msg);
            XLog.t().i(msg);
        }
    }

    public static void LOG_W(String tag, String msg){
        if(INIT){
            msg =  filterSensitiveInfo(msg);
            XLog.tag(tag).w(msg);
        }
    }

    public static void LOG_W(String msg){
        if(INIT){
            msg =  filterSensitiveInfo(msg);
            XLog.w(msg);
        }
    }

    public static void LOG_E(String tag, String msg){
        if(INIT){
            msg =  filterSensitiveInfo(msg);
            XLog.tag(tag).t().st(5).b().e(msg);
        }
    }

    public static void LOG_E(String msg){
        if(INIT){
            msg = filterSensitiveInfo(msg);
            XLog.t().st(5).b().e(msg);
        }
    }

    /**
     * Keywords are applied in array order to text already shortened by earlier keywords. "86" also
     * matches inside "886" and inside any longer digit run.
     */
    private static final Pattern[] KEYWORD_PATTERNS = new Pattern[]{
            Pattern.compile("mobile", Pattern.CASE_INSENSITIVE),
            Pattern.compile("account", Pattern.CASE_INSENSITIVE),
            Pattern.compile("number", Pattern.CASE_INSENSITIVE),
            Pattern.compile("phone", Pattern.CASE_INSENSITIVE),
            Pattern.compile("phoneNumber", Pattern.CASE_INSENSITIVE),
            Pattern.compile("886", Pattern.CASE_INSENSITIVE),
            Pattern.compile("86", Pattern.CASE_INSENSITIVE)
    };

    /**
     * The pattern matches an optional +86, 86, 0086, +886 or 886 prefix followed by 10 to 13
     * digits, or else 11 digits followed by 86.
     */
    private static final Pattern PHONE_PATTERN =
            Pattern.compile("(?:\\+?86|0086|\\+?886)?\\d{10,13}|\\d{11}86");


    public static String filterSensitiveInfo(String log) {
        try {
            // Null or empty input is returned as is, without any scanning.
            if (log == null || log.isEmpty()) {
                return log;
            }
            StringBuilder sb = new StringBuilder(log);

            for (Pattern keywordPattern : KEYWORD_PATTERNS) {
                Matcher keywordMatcher = keywordPattern.matcher(sb);

                while (keywordMatcher.find()) {

                    // startPos is the index just past the keyword. scanEnd caps the window at 20
                    // characters or at the end of the text, whichever comes first.
                    int startPos = keywordMatcher.start() + keywordMatcher.group().length();
                    int scanEnd = Math.min(startPos + 20, sb.length());
                    String scanRegion = sb.substring(startPos, scanEnd);

                    // drop up to 20 chars after a keyword if they contain digits
                    if (containsDigit(scanRegion)) {
                        // The whole window is deleted, not just its digits. For "phone:
                        // 13800001234 ok", startPos is 5 and scanEnd is min(25, 21) = 21, so
                        // everything after "phone" is removed.
                        sb.delete(startPos, scanEnd);
                        // The matcher is rebuilt because sb has changed length. Its region starts
                        // at startPos, so scanning resumes after the kept keyword instead of at
                        // the start.
                        keywordMatcher = keywordPattern.matcher(sb);
                        keywordMatcher.region(startPos, sb.length());
                    }
                }
            }

            return maskPhoneNumbers(sb);

        } catch (Exception e) {
            // On any exception the original, unfiltered message is returned.
            e.printStackTrace();
            return log;
        }
    }

    private static boolean containsDigit(CharSequence sequence) {
        for (int i = 0; i < sequence.length(); i++) {
            char c = sequence.charAt(i);
            if (c >= '0' && c <= '9') {
                return true;
            }
        }
        return false;
    }

    private static String maskPhoneNumbers(CharSequence content) {
        Matcher matcher = PHONE_PATTERN.matcher(content);
        StringBuilder sb = new StringBuilder();
        int lastEnd = 0;

        while (matcher.find()) {
            // Text between matches is copied unchanged; only the matched spans are rewritten.
            sb.append(content, lastEnd, matcher.start());

            String matched = matcher.group();
            // Non-digits such as "+" are stripped. So "+8613800001234" becomes "8613800001234",
            // which is later masked to "861****1234".
            matched = matched.replaceAll("[^\\d]", "");

            // A trailing 86 is dropped only when more than 11 digits remain. "1380000123486" (13
            // digits) becomes "13800001234".
            if (matched.endsWith("86") && matched.length() > 11) {
                matched = matched.substring(0, matched.length() - 2);
            }

            // Seven or more digits keep the first 3 and last 4, so "13800001234" becomes
            // "138****1234". Five or six digits keep 2 and 2, and shorter results are appended as
            // they are.
            if (matched.length() >= 7) {
                matched = matched.substring(0, 3) + "****" + matched.substring(matched.length() - 4);
            } else if (matched.length() > 4) {
                matched = matched.substring(0, 2) + "**" + matched.substring(matched.length() - 2);
            }
            sb.append(matched);
            lastEnd = matcher.end();
        }
        // The text after the last match is appended; with no matches, this copies the whole input.
        sb.append(content, lastEnd, content.length());

        return sb.toString();
    }
}
