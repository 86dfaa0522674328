package tiny.lib.phone.contacts;

import android.telephony.PhoneNumberUtils;

/** Phone numbers as keys: only the digits and a leading plus, never null. */
public final class NumberUtils {
    private NumberUtils() {
    }

    public static String formatPhoneNumberToRaw(String number) {
        return number == null ? "" : PhoneNumberUtils.normalizeNumber(number);
    }
}
