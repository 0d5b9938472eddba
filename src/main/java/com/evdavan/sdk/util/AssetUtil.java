/*
 * Three readers that catch their own failures. readAsset returns an asset's text or null,
 * getSimType maps the SIM operator string to a small number, and readApkSignInfo pulls a JSON
 * entry out of the installed APK's signing block. For that, it first finds the zip
 * end-of-central-directory record to get the central directory offset, then reads the block just
 * before it. read is the shared positioned reader, little-endian as both formats require.
 */
package com.evdavan.sdk.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class AssetUtil {

    private static final String TAG = "AssetUtil";
    private static final String SIGNING_BLOCK_MAGIC = "APK Sig Block 42";

    /**
     * Returns the asset's text, or null when it is missing or unreadable.
     */
    public static String readAsset(Context context, String name) {
        InputStream in = null;
        try {
            in = context.getAssets().open(name);
            return IoUtils.readString(in);
        } catch (Exception e) {
            Logger.warn(TAG, "readAsset " + name + ": " + e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public static String readAssetText(Context context, String name) {
        return readAsset(context, name);
    }

    /**
     * Carrier of the SIM: 1 China Mobile, 2 China Unicom, 3 China Telecom, 0 unknown or no SIM.
     */
    public static int getSimType(Context context) {
        String operator = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                operator = tm.getSimOperator();
            }
        } catch (Exception e) {
            Logger.warn(TAG, "getSimType: " + e);
        }
        // TextUtils.isEmpty catches both a null operator, when the service or call failed, and an
        // empty string.
        if (TextUtils.isEmpty(operator)) {
            return 0;
        }
        switch (operator) {
            case "46000":
            case "46002":
            case "46004":
            case "46007":
            case "46008":
                return 1;
            case "46001":
            case "46006":
            case "46009":
                return 2;
            case "46003":
            case "46005":
            case "46011":
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Reads the installed APK's signing block (just before the zip central directory) and returns
     * the first ID-value entry whose value is a JSON object, e.g. the distribution channel. Null
     * when the APK has no signing block or no such entry.
     */
    public static JSONObject readApkSignInfo(Context context) {
        RandomAccessFile apk = null;
        try {
            apk = new RandomAccessFile(context.getApplicationInfo().sourceDir, "r");
            long cdOffset = findCentralDirectoryOffset(apk);
            // The footer takes 24 bytes and the block's leading size field 8 more, so an offset
            // under 32, or the -1 for no record found, means there is no block.
            if (cdOffset < 32) {
                return null;
            }
            // The footer is an 8-byte block size followed by the 16-byte magic, ending right where
            // the central directory starts.
            ByteBuffer footer = read(apk, cdOffset - 24, 24);
            long blockSize = footer.getLong();
            byte[] magic = new byte[16];
            footer.get(magic);
            if (!SIGNING_BLOCK_MAGIC.equals(new String(magic, StandardCharsets.US_ASCII))
                    || blockSize < 24 || blockSize > cdOffset - 8) {
                return null;
            }
            // The ID-value pairs start after the leading size field and run up to the footer; for
            // example, blockSize 4096 gives 4072 bytes of pairs.
            ByteBuffer pairs = read(apk, cdOffset - blockSize, (int) blockSize - 24);
            while (pairs.remaining() >= 12) {
                long length = pairs.getLong();
                // Each pair is an 8-byte length covering a 4-byte ID and its value; a length that
                // is too small or runs past the buffer ends the scan.
                if (length < 4 || length > pairs.remaining()) {
                    break;
                }
                pairs.getInt(); // entry id
                byte[] value = new byte[(int) length - 4];
                pairs.get(value);
                try {
                    return new JSONObject(new String(value, StandardCharsets.UTF_8));
                } catch (Exception notJson) {
                    // signatures and padding are binary; keep looking
                }
            }
        } catch (Exception e) {
            Logger.warn(TAG, "readApkSignInfo: " + e);
        } finally {
            if (apk != null) {
                try {
                    apk.close();
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    private static long findCentralDirectoryOffset(RandomAccessFile apk) throws Exception {
        long length = apk.length();
        // At most the last 65557 bytes, the most the record plus its comment can span.
        int tail = (int) Math.min(length, 22 + 0xFFFF);
        ByteBuffer buf = read(apk, length - tail, tail);
        // the end-of-central-directory record is 22 bytes plus a comment of up to 65535 bytes
        for (int i = tail - 22; i >= 0; i--) {
            // The scan runs backwards from the last position a 22-byte record fits. A signature
            // match counts only if its comment length reaches exactly to the end of the file; with
            // no comment, the record must start 22 bytes before the end.
            if (buf.getInt(i) == 0x06054b50 && (buf.getShort(i + 20) & 0xFFFF) == tail - 22 - i) {
                // A 32-bit unsigned field, widened without sign extension.
                return buf.getInt(i + 16) & 0xFFFFFFFFL;
            }
        }
        return -1;
    }

    private static ByteBuffer read(RandomAccessFile file, long offset, int size) throws Exception {
        byte[] bytes = new byte[size];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
