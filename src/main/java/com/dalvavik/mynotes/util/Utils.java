package com.dalvavik.mynotes.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.data.cache.LotusFileCacheImpl;
import com.dalvavik.mynotes.data.data.MailAddress;

import org.apache.james.mime4j.dom.address.Address;
import org.apache.james.mime4j.dom.address.Group;
import org.apache.james.mime4j.dom.address.Mailbox;
import org.apache.james.mime4j.field.address.LenientAddressBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.BufferedInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Utils {

    /**
     * The wire and file cache cipher, shared with the desktop agent: AES in CTR mode keyed by the
     * SHA-256 of the pairing password, the stream led by its random 16 byte IV.
     */
    private static final String CIPHER = "AES/CTR/NoPadding";
    private static final int IV_LENGTH = 16;

    private static final String[] DAYS_OF_WEEK = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    public static OutputStream getEncodeStream(OutputStream out, String password) throws IOException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        out.write(iv);
        return new CipherOutputStream(out, getCipher(Cipher.ENCRYPT_MODE, password, iv));
    }

    public static InputStream getDecodeStream(InputStream in, String password) throws IOException {
        return getDecodeStreamLight(new BufferedInputStream(in), password);
    }

    /**
     * The same decoding as getDecodeStream, without a buffer of its own.
     */
    public static InputStream getDecodeStreamLight(InputStream in, String password) throws IOException {
        byte[] iv = new byte[IV_LENGTH];
        int read = 0;
        int count;
        while (read < IV_LENGTH && (count = in.read(iv, read, IV_LENGTH - read)) != -1) {
            read += count;
        }
        if (read == 0) {
            return new ByteArrayInputStream(new byte[0]);
        }
        if (read < IV_LENGTH) {
            throw new IOException("Invalid encoded stream");
        }
        return new CipherInputStream(in, getCipher(Cipher.DECRYPT_MODE, password, iv));
    }

    private static Cipher getCipher(int mode, String password, byte[] iv) throws IOException {
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest((password != null ? password : "").getBytes("UTF-8"));
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * Tells launchers that show a count on the app icon the unread count of the main mail
     * database.
     */
    public static void setMainMailDbUnreadCount(Context context, long count) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", (int) count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", "com.dalvavik.mynotes.AppLauncher");
        context.sendBroadcast(intent);
    }

    /**
     * True for a file path or file uri inside the attachment cache.
     */
    public static boolean isCachedFile(String filePath) {
        File cacheDir = LotusFileCacheImpl.getCacheDir();
        String path = Uri.parse(filePath).getPath();
        return cacheDir != null && path != null && path.startsWith(cacheDir.getAbsolutePath() + File.separator);
    }

    /**
     * A time stamp to the millisecond, used as a file name.
     */
    public static String formatDate(Date date) {
        return getDateFormat("yyyyMMdd'T'HHmmssSSS").format(date);
    }

    /**
     * The server's form of a date: with time, the UTC time stamp; without, the day alone.
     */
    public static String formatDate(Date date, boolean withTime) {
        return getDateFormat(withTime ? "yyyyMMdd'T'HHmmss'Z'" : "yyyyMMdd").format(date);
    }

    public static Date parseDate(String date) throws ParseException {
        return parseDate(date, true);
    }

    public static Date parseDate(String date, boolean withTime) throws ParseException {
        return getDateFormat(withTime ? "yyyyMMdd'T'HHmmss'Z'" : "yyyyMMdd").parse(date);
    }

    private static SimpleDateFormat getDateFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Parses an address list as the documents store it, for example "Name" &lt;a@b&gt;, c@d.
     */
    public static List<MailAddress> convertMailAddressList(String addresses) {
        if (addresses == null) {
            return null;
        }
        return convertMailAddressList(LenientAddressBuilder.DEFAULT.parseAddressList(addresses));
    }

    /**
     * Mailboxes of groups are listed one by one.
     */
    public static List<MailAddress> convertMailAddressList(List<? extends Address> addresses) {
        List<MailAddress> result = new ArrayList<MailAddress>();
        if (addresses != null) {
            for (Address address : addresses) {
                if (address instanceof Group) {
                    for (Mailbox mailbox : ((Group) address).getMailboxes()) {
                        result.add(createMailAddress(mailbox));
                    }
                } else {
                    result.add(createMailAddress((Mailbox) address));
                }
            }
        }
        return result;
    }

    public static MailAddress createMailAddress(Mailbox mailbox) {
        return new MailAddress(mailbox.getName(), mailbox.getAddress());
    }

    /**
     * The zone of new calendar entries: the device's.
     */
    public static String getDefaultTimezoneJson() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Calendar.SUNDAY to SATURDAY as the server names them, and "" for none.
     */
    public static String formatDayOfWeek(int dayOfWeek) {
        return dayOfWeek >= Calendar.SUNDAY && dayOfWeek <= Calendar.SATURDAY ? DAYS_OF_WEEK[dayOfWeek - Calendar.SUNDAY] : "";
    }

    public static int getDayOfWeek(String day) {
        for (int i = 0; i < DAYS_OF_WEEK.length; i++) {
            if (DAYS_OF_WEEK[i].equalsIgnoreCase(day)) {
                return Calendar.SUNDAY + i;
            }
        }
        return 0;
    }
}
