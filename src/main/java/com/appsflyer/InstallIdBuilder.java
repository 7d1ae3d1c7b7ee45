/*
 * Builds an identifier for the running app, or returns a fixed decoded string when the package
 * lookup fails. The package name and its reordered form, package-manager results, the first
 * install time in UTC and the caller's seed are concatenated and passed through q.ˋ and then q.ˊ.
 * Class-presence and lookup results are gathered into two four-digit binary strings whose hex
 * values overwrite positions 17 and 27 of that text. appendChecksum then writes a digit sum of the
 * seed and a checksum into it. Every method steps the shared static counters, so which equivalent
 * branch runs depends on the order of earlier calls.
 */
package com.appsflyer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;

import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static state and methods; buildInstallId is the entry point and the other methods
 * serve it.
 */
final class InstallIdBuilder {
    // Counters stepped on every branch; their parity picks between equivalent paths.
    private static int flowSeed = 0;
    private static int flowCounter = 1;
    private static char[] encodedChars = {};
    /**
     * Mixed into every decoded character as index times key, as done in decode.
     */
    private static long decodeKey = -285441353350097683L;

    @Nullable
    static String buildInstallId(Context context, long seed) {
        StringBuilder idBuilder = new StringBuilder();
        StringBuilder flagsBuilder = new StringBuilder();
        StringBuilder checksBuilder = new StringBuilder();
        String flag;
        // First of four binary digits in flagsBuilder; both arms of the parity choice are meant to
        // yield a digit that parses in base 2 later.
        if (classExists(decode(34, '\ub2a0', 0).intern())) {
            int next = flowCounter + 61;
            flowSeed = next % 128;
            flag = next % 2 != 0 ? decode(0, '\0', 88).intern() : decode(1, '\0', 34).intern();
        } else {
            flag = decode(1, '\0', 35).intern();
        }
        flagsBuilder.append(flag);
        // Collects the reordered name, the package name, the installed package name (or the
        // package name again) and the "true"/"false" membership result, in that order.
        StringBuilder partsBuilder = new StringBuilder();
        String packageName = context.getPackageName();
        String reversedName = reverseDotParts(packageName);
        flagsBuilder.append(decode(1, '\0', 34).intern());
        partsBuilder.append(reversedName);
        // The chosen flag digit records whether a cache suffix was found; the appended part is the
        // package name in both cases.
        if (extractCacheSuffix(context) == null) {
            flagsBuilder.append(decode(1, '\0', 35).intern());
            partsBuilder.append(packageName);
        } else {
            flagsBuilder.append(decode(1, '\0', 34).intern());
            partsBuilder.append(packageName);
        }
        // Null here means the package lookup threw NameNotFoundException.
        String installedName = getInstalledPackageName(context);
        if (installedName != null) {
            flagsBuilder.append(decode(1, '\0', 34).intern());
            partsBuilder.append(installedName);
        } else {
            flagsBuilder.append(decode(1, '\0', 35).intern());
            partsBuilder.append(packageName);
        }
        idBuilder.append(partsBuilder.append(checkPackageInstalled(context, packageName)).toString());
        try {
            // Formatting in UTC with Locale.US makes this part independent of the device's time
            // zone and language.
            long firstInstallTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            String pattern = decode(18, '\0', 36).intern();
            DateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            idBuilder.append(format.format(new Date(firstInstallTime)));
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            // The same fixed string is returned by appendChecksum when its input is unusable, so
            // callers see one failure value.
            return decode(32, '\ube29', 54).intern();
        }
        int next = flowSeed + 63;
        flowCounter = next % 128;

        idBuilder.append(seed);
        String check;
        // Each of the four class checks below adds one binary digit to checksBuilder, in a fixed
        // order that gives the digits their bit positions.
        if (classExists(decode(25, '\ubb03', 86).intern())) {
            check = decode(1, '\0', 34).intern();
        } else {
            check = decode(1, '\0', 35).intern();
            int step = flowCounter + 105;
            flowSeed = step % 128;
            if (step % 2 != 0) {}
        }
        checksBuilder.append(check);
        if (classExists(decode(23, '\u38ac', 111).intern())) {
            int step = flowSeed + 95;
            flowCounter = step % 128;
            if (step % 2 == 0) {}
            check = decode(1, '\0', 34).intern();
        } else {
            check = decode(1, '\0', 35).intern();
        }
        checksBuilder.append(check);
        if (classExists(decode(20, '\u1266', 134).intern())) {
            int step = flowSeed + 117;
            flowCounter = step % 128;
            check = step % 2 != 0 ? decode(1, '\0', 34).intern() : decode(0, '\0', 121).intern();
        } else {
            check = decode(1, '\0', 35).intern();
        }
        checksBuilder.append(check);
        if (classExists(decode(15, '\0', 154).intern())) {
            int step = flowSeed + 7;
            flowCounter = step % 128;
            if (step % 2 == 0) {}
            check = decode(1, '\0', 34).intern();
        } else {
            check = decode(1, '\0', 35).intern();
        }
        checksBuilder.append(check);

        // appendChecksum only adds its checksum when this hashed text is exactly 32 characters
        // long.
        String hash = q.ˊ(q.ˋ(idBuilder.toString()));
        String flags = flagsBuilder.toString();
        StringBuilder hashBuilder = new StringBuilder(hash);
        // flagsBuilder always holds four digits, so its value is 0 to 15 and gives exactly one hex
        // character; for example "1011" parses to 11 and puts 'b' at index 17.
        hashBuilder.setCharAt(17, Integer.toString(Integer.parseInt(flags, 2), 16).charAt(0));
        String withFlags = hashBuilder.toString();
        String checks = checksBuilder.toString();
        StringBuilder finalBuilder = new StringBuilder(withFlags);
        // Same scheme for the four check digits: "0000" puts '0' at index 27 and "1111" puts 'f'.
        finalBuilder.setCharAt(27, Integer.toString(Integer.parseInt(checks, 2), 16).charAt(0));
        return appendChecksum(finalBuilder.toString(), Long.valueOf(seed));
    }

    // Writes the digit sum of the seed at index 7 and a two-digit checksum at index 23.
    private static String appendChecksum(String string, Long seed) {
        int step = flowCounter + 19;
        flowSeed = step % 128;
        if (step % 2 != 0) {}
        // A null argument or a length other than 32 skips the checksum and returns the fixed
        // failure string.
        if (string != null && seed != null) {
            int lengthStep = flowSeed + 121;
            flowCounter = lengthStep % 128;
            if (lengthStep % 2 == 0) {}
            if (string.length() == 32) {
                StringBuilder stringBuilder = new StringBuilder(string);
                String digits = seed.toString();
                int sumStep = flowSeed + 9;
                flowCounter = sumStep % 128;
                int index = 0;
                int digitSum = 0;
                // Adds the decimal digits of the seed; for seed 1234 the sum is 10, written as hex
                // "a".
                while (index < digits.length()) {
                    int loopStep = flowSeed + 47;
                    flowCounter = loopStep % 128;
                    if (loopStep % 2 == 0) {}
                    digitSum += Character.getNumericValue(digits.charAt(index));
                    index++;
                }
                String sumHex = Integer.toHexString(digitSum);
                // Replace overwrites as many characters as the hex sum has, starting at index 7,
                // so the length stays 32; a long has at most 19 digits, so the sum is at most 171
                // and needs at most two hex characters ("ab").
                stringBuilder.replace(7, sumHex.length() + 7, sumHex);
                long total = 0L;
                int position = 0;
                while (position < stringBuilder.length()) {
                    int loopStep = flowCounter + 111;
                    flowSeed = loopStep % 128;
                    if (loopStep % 2 != 0) {
                        total /= (long) Character.getNumericValue(stringBuilder.charAt(position));
                        position += 19;
                        continue;
                    }
                    // Character.getNumericValue maps '0'–'9' to 0–9 and letters to 10–35, so hex
                    // letters count as 10–15; for example 'a' adds 10.
                    total += (long) Character.getNumericValue(stringBuilder.charAt(position));
                    position++;
                }
                // Reduces the total modulo 100 only while it exceeds 100, so 345 becomes 45 but a
                // total of exactly 100 stays 100.
                for (; total > 100L; total %= 100L) {}
                // The checksum is inserted rather than written over, so the result grows beyond 32
                // characters; for totals below 10 a single decoded character is then inserted at
                // the same index, ahead of the digit, so the checksum takes two characters.
                stringBuilder.insert(23, (int) total);
                if (total < 10L) {
                    stringBuilder.insert(23, decode(1, '\0', 35).intern());
                }
                return stringBuilder.toString();
            }
        }
        return decode(32, '\ube29', 54).intern();
    }

    /**
     * ClassNotFoundException gives false; when the class loads, the result is true only on the
     * path where the counter step is even.
     */
    private static boolean classExists(String className) {
        boolean exists = true;
        int step = flowCounter + 91;
        flowSeed = step % 128;
        int variant = step % 2 != 0 ? 1 : 0;
        try {
            if (variant == 1) {
                Class.forName(className);
                exists = false;
            } else {
                Class.forName(className);
            }
        } catch (ClassNotFoundException classNotFoundException) {
            return false;
        }
        int endStep = flowCounter + 5;
        flowSeed = endStep % 128;
        if (endStep % 2 != 0) {}
        return exists;
    }

    private static String reverseDotParts(String name) {
        int step = flowCounter + 23;
        flowSeed = step % 128;
        if (step % 2 != 0) {}
        // With the decoded separator present, the parts are reordered as last, middle parts in
        // order, then first: parts a, b, c become c, b, a, and two parts a, b become b, a. Without
        // it the name is returned unchanged.
        if (name.contains(decode(1, '\0', 169).intern())) {
            String[] parts = name.split(decode(2, '\0', 170).intern());
            int length = parts.length;
            StringBuilder builder = new StringBuilder();
            builder.append(parts[length - 1]).append(decode(1, '\0', 169).intern());
            for (int i = 1; i < length - 1; i++) {
                builder.append(parts[i]).append(decode(1, '\0', 169).intern());
            }
            return builder.append(parts[0]).toString();
        }
        int nullStep = flowCounter + 65;
        flowSeed = nullStep % 128;
        if (nullStep % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        int hashStep = flowCounter + 3;
        flowSeed = hashStep % 128;
        if (hashStep % 2 != 0) {
            ((InstallIdBuilder) null).superHashCode();
        }
        return name;
    }

    /**
     * Returns null unless the decoded system property key is present and the decoded pattern
     * matches the cache directory path.
     */
    private static String extractCacheSuffix(Context context) {
        String suffix = null;
        if (System.getProperties().containsKey(decode(14, '\ueb2b', 172).intern())) {
            int step = flowSeed + 105;
            flowCounter = step % 128;
            if (step % 2 == 0) {}
            try {
                // A decoded substring is removed from the cache path first, so the pattern sees
                // only what remains; the suffix is capture group 1 of the first match.
                String path = context.getCacheDir().getPath().replace(decode(6, '\ubc68', 186).intern(), "");
                Matcher matcher = Pattern.compile(decode(10, '\u4629', 192).intern()).matcher(path);
                if (matcher.find()) {
                    int matchStep = flowSeed + 35;
                    flowCounter = matchStep % 128;
                    if (matchStep % 2 == 0) {}
                    suffix = matcher.group(1);
                }
            } catch (Exception exception) {
                // Any exception during the path or pattern work is logged through u and leaves the
                // suffix null.
                u.ˎ().ˎ(decode(17, '\0', 202).intern(),
                        new StringBuilder().append(decode(41, '\uef8e', 219).intern()).append(exception).toString());
            }
        }
        return suffix;
    }

    /**
     * Reads the package name from PackageInfo for the app's own package, passing flags 0 or 1
     * depending on counter parity.
     */
    private static String getInstalledPackageName(Context context) {
        int step = flowSeed + 47;
        flowCounter = step % 128;
        int variant = step % 2 == 0 ? 0 : 1;
        String name = null;
        try {
            if (variant == 1) {
                name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
            } else {
                name = context.getPackageManager().getPackageInfo(context.getPackageName(), 1).packageName;
            }
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            // On NameNotFoundException the name is still null here, so the method returns null.
            return name;
        }
        int endStep = flowCounter + 63;
        flowSeed = endStep % 128;
        if (endStep % 2 != 0) {
            int crash = 21 / 0;
        }
        return name;
    }

    /**
     * Returns "true" or "false" as text because the result is appended directly into the
     * identifier parts.
     */
    private static String checkPackageInstalled(Context context, String packageName) {
        int step = flowCounter + 73;
        flowSeed = step % 128;
        if (step % 2 != 0) {}
        PackageManager packageManager = context.getPackageManager();
        try {
            // Looks up a PackageManager method by its decoded name with one int parameter, calls
            // it with 0 and treats the result as a List of ApplicationInfo.
            Iterator iterator = ((List) PackageManager.class
                    .getDeclaredMethod(decode(24, '\0', 260).intern(), int.class).invoke(packageManager, 0))
                    .iterator();
            while (iterator.hasNext()) {
                // Matches on exact package-name equality; the first match returns "true" without
                // reading further entries.
                if (((ApplicationInfo) iterator.next()).packageName.equals(packageName)) {
                    int foundStep = flowSeed + 75;
                    flowCounter = foundStep % 128;
                    int returnStep = flowSeed + 19;
                    flowCounter = returnStep % 128;
                    return Boolean.TRUE.toString();
                }
            }
        } catch (IllegalAccessException illegalAccessException) {
            // Reflection failures are logged through u and fall through to "false"; other runtime
            // exceptions, such as a failed cast, are not caught here.
            u.ˎ().ˎ(decode(24, '\0', 284).intern(),
                    new StringBuilder().append(decode(47, '\u627f', 308).intern()).append(illegalAccessException).toString());
        } catch (NoSuchMethodException noSuchMethodException) {
            u.ˎ().ˎ(decode(24, '\0', 284).intern(),
                    new StringBuilder().append(decode(47, '\u627f', 308).intern()).append(noSuchMethodException).toString());
        } catch (InvocationTargetException invocationTargetException) {
            u.ˎ().ˎ(decode(24, '\0', 284).intern(),
                    new StringBuilder().append(decode(47, '\u627f', 308).intern()).append(invocationTargetException).toString());
        }
        return Boolean.FALSE.toString();
    }

    // XOR-decodes a run of the encoded character table.
    private static String decode(int length, char mask, int offset) {
        // Builds each output character as the table entry at offset plus index, XORed with index
        // times decodeKey and with mask; the char cast keeps only the low 16 bits, and at index 0
        // the key term is zero, so the first character is simply the table entry XOR mask.
        int step = flowCounter + 125;
        flowSeed = step % 128;
        char[] chars = new char[length];
        for (int i = 0; i < length; ) {
            chars[i] = (char) (int) (encodedChars[offset + i] ^ i * decodeKey ^ mask);
            i++;
            int loopStep = flowCounter + 13;
            flowSeed = loopStep % 128;
            if (loopStep % 2 != 0) {}
        }
        String result = new String(chars);
        int endStep = flowCounter + 117;
        flowSeed = endStep % 128;
        if (endStep % 2 != 0) {}
        return result;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
