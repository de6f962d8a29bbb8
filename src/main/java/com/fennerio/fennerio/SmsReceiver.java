package com.fennerio.fennerio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hands the code of an incoming OTP message ("1234 is your OTP") to the OTP screen.
 */
public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            Matcher otp = Pattern.compile("(\\d{4}) is your OTP").matcher(sms.getMessageBody());
            if (otp.find()) {
                OtpActivity.recivedSms(otp.group(1));
            }
        }
    }
}
