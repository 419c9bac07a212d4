/*
 * Drives the app's manifest receivers under Robolectric by sending the broadcasts the system would
 * send, then checks what they leave behind: alarms and started services, SMS parts handed to a
 * listener, analytics events and an observer signal. Every test goes through broadcast, which
 * idles the main looper so onReceive has run before any assertion. Started services are read in
 * start order through nextStartedService. SMS broadcasts are built from raw GSM PDUs by pdu and
 * pack, so the receiver parses real bytes rather than ready-made messages.
 */
package com.jalvovan.fonebalance.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalvovan.fonebalance.notifiers.FlagNotifier;
import com.jalvovan.fonebalance.services.ConfigRefreshService;
import com.jalvovan.fonebalance.services.MyService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The manifest's receivers, reached by the broadcasts the manifest gives them. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    /**
     * A fresh Robolectric application per test; sent broadcasts, started services and alarms are
     * read back from its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast only queues delivery, so idling the main looper runs the receivers now and
        // the assertions that follow see their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nextStartedService() {
        Intent next;
        do { // the Facebook SDK asks Play services for the ad id: not ours
            next = shadowOf(app).getNextStartedService();
        } while (next != null && next.getComponent() == null);
        // Gives the class name of the next started service that has a component, or null once the
        // queue is empty.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void powerAndBootSetTheThirtySecondAlarmForMyService() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // The power broadcast must leave one repeating RTC alarm with a 30 000 ms interval, and
        // firing its PendingIntent must start MyService.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(30 * 1000, alarm.interval);
        alarm.operation.send();
        assertEquals(MyService.class.getName(), nextStartedService());

        // Boot also starts ConfigRefreshService, checked before the alarm is looked at again.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(ConfigRefreshService.class.getName(), nextStartedService());
        // the same PendingIntent: the boot alarm replaces the power one
        assertEquals(1, alarms.getScheduledAlarms().size());
        alarm = alarms.peekNextScheduledAlarm();
        // After boot the alarm type is RTC_WAKEUP while the interval stays 30 000 ms.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(30 * 1000, alarm.interval);
        alarm.operation.send();
        assertEquals(MyService.class.getName(), nextStartedService());
    }

    @Test
    public void smsFromFonverReachesTheListenerPartByPartOthersAreIgnored() {
        final List<String> received = new ArrayList<>();
        // The listener is static, so it is set here and cleared at the end of the test.
        FloSmsReceiver.setSmsListener(received::add);
        // Two PDUs in one broadcast, both from the alphanumeric sender FONVER; the listener must
        // get each part's body on its own and in order, not one joined message.
        broadcast(sms(pdu(true, "FONVER", "Your code "), pdu(true, "FONVER", "4821 is valid")));
        // A numeric sender with the same kind of text must not reach the listener.
        broadcast(sms(pdu(false, "15551234567", "Your code 9999")));
        assertEquals(Arrays.asList("Your code ", "4821 is valid"), received);
        FloSmsReceiver.setSmsListener(null);
    }

    @Test
    public void installReferrerAndUtmExtrasLogSourceMediumAndCampaign() {
        FirebaseAnalytics.clearLoggedEvents();
        broadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dmail%26utm_medium%3Dsms%26utm_campaign%3Dspring"));
        // A bare utm_source extra with no referrer yields only a source event.
        broadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("utm_source", "push"));
        List<String> names = new ArrayList<>();
        for (FirebaseAnalytics.LoggedEvent e : FirebaseAnalytics.getLoggedEvents()) {
            names.add(e.name);
            assertEquals("notification_click", e.params.getString("value"));
        }
        // Event names are a prefix plus the value: src_, med_ and cmp_ for source, medium and
        // campaign in that order, then src_push from the second broadcast.
        assertEquals(Arrays.asList("src_mail", "med_sms", "cmp_spring", "src_push"), names);
    }

    @Test
    public void updateDataBroadcastSetsFlagNotifier() {
        final List<Object> signals = new ArrayList<>();
        Observer observer = (o, arg) -> signals.add(arg);
        // FlagNotifier is a shared singleton; the observer is removed straight after the broadcast
        // so it collects only this delivery and does not outlive the test.
        FlagNotifier.getInstance().addObserver(observer);
        broadcast(new Intent("com.jalvovan.fonebalance.UPDATE_DATA"));
        FlagNotifier.getInstance().deleteObserver(observer);
        assertEquals(Arrays.<Object>asList(true), signals);
    }

    private static Intent sms(byte[]... pdus) {
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", (Object[]) pdus).putExtra("format", "3gpp");
    }

    /** A GSM SMS-DELIVER PDU with a 7-bit body, from an alphanumeric or an international sender. */
    private static byte[] pdu(boolean alphanumeric, String sender, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00); // no SMSC
        out.write(0x04); // SMS-DELIVER
        byte[] address;
        if (alphanumeric) {
            address = pack(sender);
            // The length counts semi-octets of the packed name: for FONVER, 6 characters times 7
            // bits is 42 bits, and (42 + 3) / 4 = 11.
            out.write((sender.length() * 7 + 3) / 4);
            out.write(0xD0);
        } else {
            // Digits are stored two per byte, so an odd count gets an F filler: 15551234567 has 11
            // digits, becomes 12 and fills 6 bytes.
            String digits = sender.length() % 2 == 0 ? sender : sender + "F";
            address = new byte[digits.length() / 2];
            for (int i = 0; i < address.length; i++) {
                // Each pair is written swapped, the first digit in the low nibble: "15" becomes
                // the byte 0x51.
                address[i] = (byte) Integer.parseInt("" + digits.charAt(2 * i + 1) + digits.charAt(2 * i), 16);
            }
            // The length field is the real digit count, 11, without the filler.
            out.write(sender.length());
            out.write(0x91);
        }
        out.write(address, 0, address.length);
        out.write(0x00); // PID
        out.write(0x00); // 7-bit default alphabet
        // Seven fixed bytes fill the field between the coding byte and the body length; the tests
        // never read them.
        out.write(new byte[]{0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        // The body length is in characters (septets), not in packed bytes.
        out.write(body.length());
        byte[] packed = pack(body);
        out.write(packed, 0, packed.length);
        return out.toByteArray();
    }

    private static byte[] pack(String text) {
        // n seven-bit characters need ceil(7n / 8) bytes: "Your code " has 10 characters and packs
        // into (70 + 7) / 8 = 9 bytes.
        byte[] out = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int bit = i * 7;
            int c = text.charAt(i) & 0x7f;
            // Character i starts at bit 7i; its low bits go into byte 7i / 8, shifted left by the
            // bit offset.
            out[bit / 8] |= (byte) (c << (bit % 8));
            // At an offset of 2 or more the seven bits cross into the next byte, which gets the
            // rest: for i = 1 the offset is 7, byte 0 takes one bit and byte 1 takes c >> 1.
            if (bit % 8 > 1) out[bit / 8 + 1] |= (byte) (c >> (8 - bit % 8));
        }
        return out;
    }
}
