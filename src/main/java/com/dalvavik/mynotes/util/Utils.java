/*
 * Static helpers used across the app. They cover stream encryption for data exchanged with the
 * agent and kept in the file cache, and fixed UTC date formats for the server. They also cover
 * address list parsing with the mime4j lenient parser, calendar alarm and repeat texts, size and
 * date display, and opening, saving and locating attachments. Every encrypted stream begins with
 * the IV that getEncodeStream writes and the decode methods read back, so both ends need the same
 * password. Viewer apps get attachments through the decrypting content provider, while
 * saveAttachment decrypts them itself.
 */
package com.dalvavik.mynotes.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;
import android.widget.Toast;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.data.cache.LotusFileCacheImpl;
import com.dalvavik.mynotes.data.data.Attachment;
import com.dalvavik.mynotes.data.data.CalendarEntry;
import com.dalvavik.mynotes.data.data.MailAddress;
import com.dalvavik.mynotes.data.provider.EncryptedFileProvider;

import org.apache.james.mime4j.dom.address.Address;
import org.apache.james.mime4j.dom.address.Group;
import org.apache.james.mime4j.dom.address.Mailbox;
import org.apache.james.mime4j.field.address.LenientAddressBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.BufferedInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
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
    /**
     * 16 bytes, the AES block size, which CTR mode uses as its initial counter block.
     */
    private static final int IV_LENGTH = 16;

    private static final String[] DAYS_OF_WEEK = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    public static OutputStream getEncodeStream(OutputStream out, String password) throws IOException {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV per stream keeps two streams under the same key from sharing a
        // keystream.
        new SecureRandom().nextBytes(iv);
        // The IV goes out in the clear ahead of any cipher text; getDecodeStreamLight reads it
        // back from the same place.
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
        // A single read may return fewer bytes than asked for, so the loop repeats until it has 16
        // bytes or reaches the end of the stream.
        while (read < IV_LENGTH && (count = in.read(iv, read, IV_LENGTH - read)) != -1) {
            read += count;
        }
        // A source with no bytes at all decodes to an empty stream instead of failing.
        if (read == 0) {
            return new ByteArrayInputStream(new byte[0]);
        }
        // Between 1 and 15 bytes cannot hold an IV, so the stream is refused as malformed.
        if (read < IV_LENGTH) {
            throw new IOException("Invalid encoded stream");
        }
        // What follows the IV in the same stream is the cipher text. CTR needs no padding, so the
        // plain text has the cipher text's length.
        return new CipherInputStream(in, getCipher(Cipher.DECRYPT_MODE, password, iv));
    }

    private static Cipher getCipher(int mode, String password, byte[] iv) throws IOException {
        try {
            // The AES key is the 32-byte SHA-256 digest of the password's UTF-8 bytes, so any
            // password length gives a 256-bit key.
            byte[] key = MessageDigest.getInstance("SHA-256").digest((password != null ? password : "").getBytes("UTF-8"));
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher;
        } catch (GeneralSecurityException e) {
            // A missing algorithm or a rejected key or IV surfaces as an IOException, so callers
            // handle it like any stream failure.
            throw new IOException(e);
        }
    }

    /**
     * Tells launchers that show a count on the app icon the unread count of the main mail
     * database.
     */
    public static void setMainMailDbUnreadCount(Context context, long count) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        // The long count is narrowed to int for the extra. The package and class extras tell the
        // receiver which app icon the count belongs to.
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
        // Uri.parse gives a plain path back unchanged and a file uri its path part. The trailing
        // separator keeps a sibling folder whose name merely starts with the cache folder's name
        // from matching. A missing cache directory gives false.
        return cacheDir != null && path != null && path.startsWith(cacheDir.getAbsolutePath() + File.separator);
    }

    /**
     * A time stamp to the millisecond, used as a file name.
     */
    public static String formatDate(Date date) {
        // The result is 8 digits for the day, a T, then hours, minutes, seconds and milliseconds,
        // all in UTC, so such names sort by time.
        return getDateFormat("yyyyMMdd'T'HHmmssSSS").format(date);
    }

    /**
     * The server's form of a date: with time, the UTC time stamp; without, the day alone.
     */
    public static String formatDate(Date date, boolean withTime) {
        // Both forms use UTC, so a day-only date is the UTC day, which may differ from the
        // device's local day.
        return getDateFormat(withTime ? "yyyyMMdd'T'HHmmss'Z'" : "yyyyMMdd").format(date);
    }

    public static Date parseDate(String date) throws ParseException {
        return parseDate(date, true);
    }

    public static Date parseDate(String date, boolean withTime) throws ParseException {
        // Uses the same patterns as formatDate(date, withTime), so it reads back what that writes.
        // Text not in that form throws ParseException.
        return getDateFormat(withTime ? "yyyyMMdd'T'HHmmss'Z'" : "yyyyMMdd").parse(date);
    }

    private static SimpleDateFormat getDateFormat(String pattern) {
        // A new format is built on each call, since SimpleDateFormat instances are not
        // thread-safe. The English locale keeps the output independent of the device language, and
        // UTC is set explicitly.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Parses an address list as the documents store it, for example "Name" &lt;a@b&gt;, c@d.
     */
    public static List<MailAddress> convertMailAddressList(String addresses) {
        if (addresses == null) {
            // Null input gives null rather than an empty list.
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
                    // Any address that is not a Group is taken to be a Mailbox.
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
        // Returns the device zone's id, for example America/New_York.
        return TimeZone.getDefault().getID();
    }

    /**
     * Calendar.SUNDAY to SATURDAY as the server names them, and "" for none.
     */
    public static String formatDayOfWeek(int dayOfWeek) {
        // Calendar numbers days from SUNDAY (1) to SATURDAY (7), so subtracting SUNDAY gives the
        // array index: MONDAY (2) gives "Mon".
        return dayOfWeek >= Calendar.SUNDAY && dayOfWeek <= Calendar.SATURDAY ? DAYS_OF_WEEK[dayOfWeek - Calendar.SUNDAY] : "";
    }

    public static int getDayOfWeek(String day) {
        for (int i = 0; i < DAYS_OF_WEEK.length; i++) {
            // Case is ignored, so "mon" gives Calendar.MONDAY. Unknown names and null give 0,
            // which formatDayOfWeek turns back into "".
            if (DAYS_OF_WEEK[i].equalsIgnoreCase(day)) {
                return Calendar.SUNDAY + i;
            }
        }
        return 0;
    }

    /**
     * Alarm offsets offered for calendar entries, in minutes before the start, in the order of
     * getAlarmShiftStrings.
     */
    public static final int[] ALARM_SHIFTS = {5, 15, 30, 60, 120, 24 * 60, 2 * 24 * 60, 7 * 24 * 60};

    public static String[] getAlarmShiftStrings(Context context) {
        String[] result = new String[ALARM_SHIFTS.length];
        for (int i = 0; i < ALARM_SHIFTS.length; i++) {
            // Minutes become milliseconds, the unit getTimeString takes: 60 becomes 3600000.
            result[i] = getAlarmShiftString(context, ALARM_SHIFTS[i] * 60000L);
        }
        return result;
    }

    public static String getAlarmShiftString(Context context, long shift) {
        // Taking the absolute value makes a negative shift read the same as a positive one.
        return context.getString(R.string.calendar_alarm_before, getTimeString(context, Math.abs(shift)));
    }

    /**
     * A duration in days, hours and minutes, for example "1 hour 30 minutes".
     */
    public static String getTimeString(Context context, long duration) {
        // Seconds and milliseconds are dropped, so any duration under a minute reads as zero
        // minutes.
        long minutes = duration / 60000;
        StringBuilder result = new StringBuilder();
        int[] units = {R.plurals.days, R.plurals.hours, R.plurals.minutes};
        long[] sizes = {24 * 60, 60, 1};
        for (int i = 0; i < units.length; i++) {
            int count = (int) (minutes / sizes[i]);
            minutes %= sizes[i];
            // Zero units are skipped, except that minutes are written when nothing came before
            // them. Example: 90 minutes skips days and gives 1 hour, 30 minutes; 1440 minutes
            // gives only 1 day.
            if (count != 0 || (i == units.length - 1 && result.length() == 0)) {
                if (result.length() != 0) {
                    result.append(' ');
                }
                result.append(context.getResources().getQuantityString(units[i], count, count));
            }
        }
        return result.toString();
    }

    /**
     * The period of a repeat, for example "2 weeks".
     */
    public static String getRepeatsIntervalString(Context context, CalendarEntry.Repeat.RepeatType type, int interval) {
        int unit;
        switch (type) {
            case daily:
                unit = R.plurals.days;
                break;
            case weekly:
                unit = R.plurals.weeks;
                break;
            case yearly:
                unit = R.plurals.years;
                break;
            default:
                // Every type other than daily, weekly and yearly counts in months.
                unit = R.plurals.months;
        }
        return context.getResources().getQuantityString(unit, interval, interval);
    }

    public static String getRepeatsParamsString(Context context, CalendarEntry.Repeat.RepeatType type,
                                                List<CalendarEntry.Repeat.RepeatParam> params) {
        List<CalendarEntry.Repeat.RepeatParam> sorted = new ArrayList<CalendarEntry.Repeat.RepeatParam>(params);
        // Sorting a copy leaves the caller's list in its own order; the order applied is
        // RepeatParam's natural order.
        Collections.sort(sorted);
        List<String> names = new ArrayList<String>();
        for (CalendarEntry.Repeat.RepeatParam param : sorted) {
            names.add(getRepeatsParamString(context, type, param));
        }
        return TextUtils.join(", ", names);
    }

    /**
     * A day of the week ("Monday"), a day of the month ("12") or a weekday of the month
     * ("second Monday", "last Friday" for -1).
     */
    public static String getRepeatsParamString(Context context, CalendarEntry.Repeat.RepeatType type,
                                               CalendarEntry.Repeat.RepeatParam param) {
        // DateFormatSymbols weekday names are indexed by the Calendar day constants, with index 0
        // unused, so dayOfWeek must be a Calendar day. The names follow the default locale.
        String day = param.dayOfWeek != 0 ? new DateFormatSymbols().getWeekdays()[param.dayOfWeek] : "";
        // With no weekday, num is the day of the month; with a weekday and num 0, the result is
        // the weekday name alone.
        if (param.dayOfWeek == 0) {
            return String.valueOf(param.num);
        } else if (param.num == 0) {
            return day;
        }
        String[] weeks = context.getResources().getStringArray(R.array.calendar_repeat_weeks);
        // num 1 takes the first entry of the ordinal array and -1 its last entry; the format
        // string then combines the ordinal with the day name.
        return context.getString(R.string.calendar_repeat_week_day, param.num == -1 ? weeks[weeks.length - 1] : weeks[param.num - 1], day);
    }

    public static String getCalendarEntryTypeDisplayName(Context context, CalendarEntry.CalendarEntryType type) {
        // Relies on the resource array listing its names in the enum's declaration order.
        return context.getResources().getStringArray(R.array.calendar_entry_types)[type.ordinal()];
    }

    /**
     * "12 KB" style sizes.
     */
    public static String getSizeString(long size) {
        // Below 1024 the exact byte count is shown. Above it, one decimal is shown with base 1024:
        // 1536 gives 1.5 KB and 1048576 gives 1.0 MB.
        if (size < 1024) {
            return size + " B";
        } else if (size < 1024 * 1024) {
            return String.format(Locale.ENGLISH, "%.1f KB", size / 1024f);
        }
        return String.format(Locale.ENGLISH, "%.1f MB", size / (1024f * 1024f));
    }

    /**
     * The time for a date of today, else the date.
     */
    public static String getShortDateFormat(Context context, Date date) {
        // Whether the date is today is judged in the device's time zone.
        if (DateUtils.isToday(date.getTime())) {
            return android.text.format.DateFormat.getTimeFormat(context).format(date);
        }
        return android.text.format.DateFormat.getDateFormat(context).format(date);
    }

    public static String getLongDateFormat(Context context, Date date) {
        return getLongDateFormat(context, date, true);
    }

    public static String getLongDateFormat(Context context, Date date, boolean withTime) {
        String result = android.text.format.DateFormat.getLongDateFormat(context).format(date);
        if (withTime) {
            result += " " + android.text.format.DateFormat.getTimeFormat(context).format(date);
        }
        return result;
    }

    /**
     * The id of a Content-Id header's body, without the angle brackets that enclose it.
     */
    public static String parseContentId(String headerBody) {
        String contentId = headerBody.trim();
        // The brackets are stripped only when both are present: "<a@b>" gives a@b, while "<a@b"
        // stays as it is.
        if (contentId.length() >= 2 && contentId.startsWith("<") && contentId.endsWith(">")) {
            contentId = contentId.substring(1, contentId.length() - 1);
        }
        return contentId;
    }

    /**
     * A hash code that agrees with equalsIgnoreCase: equal for strings that differ only in case;
     * 0 for null.
     */
    public static int hashCodeIgnoreCase(String text) {
        int h = 0;
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                // Folding each char through upper then lower case mirrors how equalsIgnoreCase
                // compares chars, so chars whose cases map unevenly still hash alike. The
                // multiplier 31 is the one String.hashCode uses.
                h = 31 * h + Character.toLowerCase(Character.toUpperCase(text.charAt(i)));
            }
        }
        return h;
    }

    public static String convertHtmlToText(String html) {
        // The platform HTML parser drops tags and decodes entities, leaving the text.
        return Html.fromHtml(html).toString();
    }

    /**
     * Points the cid: references of the html at the decrypting provider of the attachments.
     */
    public static String prepareInlineAttachments(String html, List<Attachment> inline) {
        if (html == null) {
            return null;
        }
        for (Attachment attachment : inline) {
            // Each cid: reference becomes the provider uri followed by the attachment's id.
            // References with no matching inline attachment are left unchanged.
            html = html.replace("cid:" + attachment.getContentId(), EncryptedFileProvider.URI + attachment.getId());
        }
        return html;
    }

    /**
     * The uri of a file picked or shared by another app, with its size; null when it can't be
     * read.
     */
    public static Pair<String, Long> getUriAndSize(Context context, Uri uri) {
        try {
            // The provider is asked for the size column first, so a content uri reports its size
            // without being opened.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null);
            if (cursor != null) {
                try {
                    // A missing row or a null size falls through to the file check.
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        return new Pair<String, Long>(uri.toString(), cursor.getLong(0));
                    }
                } finally {
                    cursor.close();
                }
            }
            // Only readable file uris get their size from the file system; other uris without a
            // size give null.
            if ("file".equals(uri.getScheme()) && new File(uri.getPath()).canRead()) {
                return new Pair<String, Long>(uri.toString(), new File(uri.getPath()).length());
            }
        } catch (RuntimeException e) {
            // unreadable
        }
        return null;
    }

    /**
     * Opens a fetched attachment in a viewer app, which reads it decrypted from the provider.
     */
    public static void openAttachment(Activity activity, Attachment attachment) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(EncryptedFileProvider.URI + attachment.getId()), attachment.getMimeType());
        // The read grant lets the viewer app open the provider uri through this intent.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app can view the type, a message is shown instead of letting the exception
            // escape.
            Toast.makeText(activity, R.string.attachment_no_viewer, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies a fetched attachment, decrypted from the file cache, to the Downloads folder.
     */
    public static void saveAttachment(Activity activity, Attachment attachment) {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // getName keeps only the last part of the name, so the file lands directly in Downloads.
        // The display name takes precedence over the file name, and an existing file of that name
        // is overwritten.
        File file = new File(folder, new File(attachment.getDisplayName() != null ? attachment.getDisplayName() : attachment.getFilename()).getName());
        try {
            folder.mkdirs();
            // The cache holds the attachment encrypted, so it is read through getDecodeStream with
            // the stored password.
            InputStream in = getDecodeStream(activity.getContentResolver().openInputStream(Uri.parse(attachment.getFileUri())),
                    Preferences.getString(activity, Preferences.PASSWORD, ""));
            OutputStream out;
            // If the output can't be opened, the input is closed before the error reaches the
            // outer handler.
            try {
                out = new FileOutputStream(file);
            } catch (IOException e) {
                in.close();
                throw e;
            }
            try {
                byte[] buffer = new byte[4096];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
            } finally {
                // Both streams are closed whether or not the copy completes.
                in.close();
                out.close();
            }
            // Shown only after a complete copy; an IOException shows the error message instead.
            Toast.makeText(activity, activity.getString(R.string.attachment_saved, file.getAbsolutePath()), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(activity, R.string.attachment_save_error, Toast.LENGTH_LONG).show();
        } catch (SecurityException e) {
            // no access to the Downloads folder
            Toast.makeText(activity, R.string.attachment_save_error, Toast.LENGTH_LONG).show();
        }
    }
}
