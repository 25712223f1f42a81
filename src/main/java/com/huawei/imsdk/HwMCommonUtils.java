/*
 * Static helpers for the SDK's file, network and message-text work: reading UTF-8 text from files
 * and streams, copying bundled certificate assets into a directory, creating a file and its parent
 * folders, reporting the active connection type, unwrapping chat content from escaped XML,
 * building send-message IDs and resolving host names to IP strings. The methods share no mutable
 * state; the fields are constants. Most checked failures are caught, then logged or turned into an
 * empty, null or fallback result instead of being thrown. transChatInfoContentToNormalString
 * relies on fromXmlAttributeValue to decode entities before it searches for tags, and createFile
 * relies on getFileDirectory to find the folder it must create.
 */
package com.huawei.imsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.imsdk.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Common utils
 */
public class HwMCommonUtils {
    private static final String TAG = "CommonUtils";

    /**
     * Network state codes; getNetWorkState only ever returns NETWORK_NONE, NETWORK_MOBILE or
     * NETWORK_WIFI.
     */
    private static final int NETWORK_NONE = 0;

    private static final int NETWORK_MOBILE = 1;

    private static final int NETWORK_WIFI = 2;

    private static final int NETWORK_WIFI_MOBILE = 3;

    private static final int NETWORK_APN = 4;

    private static final int NETWORK_WIFI_APN = 5;

    private static final int NETWORK_MOBILE_APN = 6;

    private static final int NETWORK_WIFI_ALL = NETWORK_WIFI_MOBILE | NETWORK_APN;

    /**
     * The five XML entities that fromXmlAttributeValue decodes; any other entity, such as a
     * numeric character reference, is left as written.
     */
    private static final String QUOT_ENTITY = "&quot;";

    private static final String LT_ENTITY = "&lt;";

    private static final String APOS_ENTITY = "&apos;";

    private static final String AMP_ENTITY = "&amp;";

    private static final String GT_ENTITY = "&gt;";

    /**
     * Read PmlFile
     * @param pmlFilePath Normal
     * @return Normal
     */
    public static String ReadPmlFile(String pmlFilePath) {
        // Returns the file's text with each line followed by a newline character, including a last
        // line that had none in the file. A directory or a missing file gives an empty string, and
        // a read error gives the lines read before it.
        StringBuilder content = new StringBuilder();
        File file = new File(pmlFilePath);
        if (file.isDirectory()) {
            Log.d(TAG, "The File doesn't not exist.");
        } else {
            // try-with-resources closes the file stream; the readers only wrap this stream, so
            // they hold nothing else that needs closing.
            try (InputStream instream = new FileInputStream(file)) {
                InputStreamReader inputreader = new InputStreamReader(instream, StandardCharsets.UTF_8);
                BufferedReader buffreader = new BufferedReader(inputreader);
                String line;
                // 分行读取
                while ((line = buffreader.readLine()) != null) {
                    content.append(line).append("\n");
                }
            } catch (FileNotFoundException e) {
                Log.d(TAG, "The File doesn't not exist.");
            } catch (IOException e) {
                Log.d(TAG, String.valueOf(e.getMessage()));
            }
        }

        return content.toString();
    }

    /**
     * Read Stream From InputStream
     * @param inputStream Normal
     * @return Normal
     */
    public static String getStringFromInputStream(InputStream inputStream) {
        // A null stream gives an empty string. The stream is read to its end but never closed
        // here, so the caller still owns it and must close it. An IOException partway through
        // returns the lines read so far.
        if (inputStream == null) {
            return "";
        }
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuilder sb = new StringBuilder("");
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Get File Dir Path
     * @param context Normal
     * @return Normal
     */
    public static String getFileDirPath(Context context) {
        try {
            // The canonical form resolves symbolic links and relative parts. An IOException gives
            // null, so callers must check the result before building paths on it.
            return context.getFilesDir().getCanonicalPath();
        } catch (IOException e) {
            Log.e(TAG, "getFileDirPath error");
            return null;
        }
    }

    /**
     * Copy Assets Cert Files
     * @param context Normal
     * @param destPath Normal
     */
    public static void copyAssetsCertFile(Context context, String destPath) {
        if (null == context) {
            Logger.error(TAG, " copyAssetsCertFile context is null ");
            return;
        }
        InputStream in = null;
        FileOutputStream out = null;
        String[] certFileNames = null;
        File mFile = null;
        try {
            // Lists the names in the assets folder "cert" and makes sure destPath exists as a
            // directory. If listing throws, the directory step is skipped and certFileNames stays
            // null, which ends the method at the check below.
            certFileNames = context.getAssets().list("cert");
            mFile = new File(destPath);
            if (!mFile.exists()) {
                mFile.mkdirs();
            }
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }

        if (certFileNames == null) {
            return;
        }
        for (String certFileName : certFileNames) {
            // Only names ending in ".0" are copied. A file already present in destPath is skipped,
            // so an existing certificate is kept even if the asset differs from it.
            if (certFileName.endsWith(".0")) {
                Logger.info(TAG, "certFileName==== " + certFileName);
                File file = new File(destPath + '/' + certFileName);
                if (file.exists()) {
                    continue;
                }
                try {
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    in = context.getAssets().open("cert/" + certFileName);
                    out = new FileOutputStream(file);
                    int length = -1;
                    // Copies in 100 KB chunks until read returns -1 at the end of the asset.
                    byte[] buf = new byte[1024 * 100];
                    while ((length = in.read(buf)) != -1) {
                        out.write(buf, 0, length);
                    }
                    out.flush();
                } catch (Exception e) {
                    Log.e(TAG, String.valueOf(e.getMessage()));
                } finally {
                    // in and out are reused on every loop turn, so each file's streams are closed
                    // here. A failure on one file is logged and the loop goes on to the next name.
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException e) {
                        Log.e(TAG, String.valueOf(e.getMessage()));
                    }
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        Log.e(TAG, String.valueOf(e.getMessage()));
                    }
                }
            }
        }
    }

    /**
     * getNetWorkState
     * @param context Normal
     * @return Normal
     */
    public static int getNetWorkState(Context context) {
        // NETWORK_WIFI is the fallback when the lookup throws, for example a NullPointerException
        // from a null context. A failed check is therefore reported as Wi-Fi, not as no network.
        int netState = NETWORK_WIFI;
        try {
            netState = getNetWorkStateOld(context);
        } catch (Exception e) {
            Log.e(TAG, "getNetWorkState failed:" + e.toString());
        }

        return netState;
    }

    private static int getNetWorkStateOld(Context context) {
        // Looks only at the active network. No ConnectivityManager, no active network, or one that
        // is not connected gives NETWORK_NONE. A connected type other than Wi-Fi or mobile, such
        // as ethernet, also gives NETWORK_NONE.
        int netState = NETWORK_NONE;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return netState;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return netState;
        }
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            netState = NETWORK_WIFI;
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            netState = NETWORK_MOBILE;
        } else {
            netState = NETWORK_NONE;
        }
        return netState;
    }

    private static int getNetWorkStateNew(Context context) {
        int netState = NETWORK_NONE;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return netState;
        }
        Network[] networks = connectivityManager.getAllNetworks();

        for (Network network : networks) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
            if (networkInfo == null) {
                continue;
            }

            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                netState |= NETWORK_WIFI;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                netState |= NETWORK_MOBILE;
            } else if (networkInfo.getType() >= ConnectivityManager.TYPE_MOBILE_MMS) {
                // every other network type counts as APN
                netState |= NETWORK_APN;
            }
        }
        return netState;
    }

    /**
     * isExist
     * @param path Normal
     * @return Normal
     */
    public static boolean isExist(String path) {
        File file = new File(path);
        return file.exists();
    }

    /**
     * getFileName
     * 
     * @param filePath
     *            Normal
     * @return Normal
     */
    public String getFileName(String filePath) {
        // Unlike the other helpers, this is an instance method. For "/sdcard/im/app.pml", start is
        // 10 and end is 14, which gives "app". A path with no slash, or with no dot after the last
        // slash, gives null, and a null path throws.
        int start = filePath.lastIndexOf("/");
        // The dot is searched over the whole path; one before the last slash, in a directory
        // name, counts as no dot in the file name.
        int end = filePath.lastIndexOf(".");
        if ((start != -1) && (end > start)) {
            return filePath.substring(start + 1, end);
        }
        return null;
    }

    /**
     * getFileDirectory
     * 
     * @param filePath
     *            Normal
     * @return directory part of the path, or null if it has none
     */
    public static String getFileDirectory(String filePath) {
        // For "/data/im/a.pml" this gives "/data/im". For "/a.pml" the slash is at index 0, which
        // gives an empty string, and a path with no slash gives null.
        int end = filePath.lastIndexOf("/");
        if (end != -1) {
            return filePath.substring(0, end);
        }
        return null;
    }

    /**
     * createFile
     * 
     * @param path
     *            Normal
     */
    public static void createFile(String path) {
        String fileDirectory = getFileDirectory(path);
        // A null or empty directory, as for "a.pml" or "/a.pml", makes the method do nothing, so
        // such paths are never created.
        if (!TextUtils.isEmpty(fileDirectory)) {
            File file = new File(fileDirectory);
            if (!file.exists()) {
                // mkdirs also creates any missing parents.
                file.mkdirs();
            }
            File newFile = new File(path);
            if (!newFile.exists()) {
                // A failure to create the file is swallowed and the caller gets no signal; callers
                // that need the file must check that it exists themselves.
                try {
                    newFile.createNewFile();
                } catch (IOException e) {
                    return;
                }
            }
        }
    }

    /**
     * transChatInfoContentToNormalString
     * 
     * @param content
     *            Normal
     * @return Normal
     */
    public static String transChatInfoContentToNormalString(String content) {
        // Entities are decoded before the search, so an escaped "&lt;content&gt;" is found as a
        // tag.
        String message = fromXmlAttributeValue(content);
        if (message.contains("<content>")) {
            // The first "<content>" and the last "</content>" bound the body. 9 is the length of
            // "<content>", so the slice starts just after the opening tag.
            int beginIndex = message.indexOf("<content>") ;
            int endIndex = message.lastIndexOf("</content>");
            if (beginIndex >= 0 && endIndex >= 0) {
                message = message.substring(beginIndex + 9, endIndex);
                // If the body holds a CDATA section, its text replaces the body. DOTALL lets the
                // match cross newlines, and the greedy group runs to the last "]]>". For example,
                // "<content><![CDATA[hi]]></content>" gives "hi"; a body without CDATA is kept as
                // it is.
                Pattern p = Pattern.compile(".*?<!\\[CDATA\\[(.*)\\]\\]>.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                Matcher m = p.matcher(message);
                if (m.matches()) {
                    message = m.group(1);
                }
            }
        }
        return message;
    }

    private static String fromXmlAttributeValue(String escapedAttrValue) {
        String workingString = escapedAttrValue;
        // Each entity is replaced in one pass over the whole string. A null input throws at the
        // first replace.
        workingString = workingString.replace(QUOT_ENTITY, "\"");
        workingString = workingString.replace(LT_ENTITY, "<");
        workingString = workingString.replace(APOS_ENTITY, "'");
        workingString = workingString.replace(GT_ENTITY, ">");
        // &amp; is decoded last, so "&amp;lt;" becomes "&lt;" and not "<".
        workingString = workingString.replace(AMP_ENTITY, "&");
        return workingString;
    }
    
    /**
     * generateSendMessageId
     * @param account 
     * @return Normal
     */
    public static String generateSendMessageId(String account) {
        // Joins the account, seconds since the epoch and a six-digit random number with dashes.
        // Account "u1" at 1234567890123 ms with a draw of 42 gives "u1-1234567890-000042".
        // nextInt(999999) draws from 0 to 999998, and %06d pads the draw to six digits.
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        String random = String.format(Locale.ENGLISH, "%06d", new SecureRandom().nextInt(999999));
        return account + "-" + time + "-" + random;
    }
    
    /**
     * parserIPAddress
     * @param address address needs to be parsed
     * 
     * @return The IP address after parsed
     */
    public static String[] parserIPAddress(String address)
    {
        InetAddress[] servers;
        try {
            // Runs a DNS lookup that can block, unless the address is already a literal IP
            // address, which comes back as itself.
            servers = InetAddress.getAllByName(address);
        } catch (Exception e) {
            Logger.error(TAG, e);
            servers = null;
        }
        // On any failure the input is returned unchanged as the only element, so callers always
        // get a non-empty array to try.
        if(servers == null)
        {
            Logger.error(TAG, "--parserIPAddress failure");
            return new String[]{address};
        }
        String []ips = new String[servers.length];
        for (int i =0;i < servers.length;i++)
        {
            ips[i] = servers[i].getHostAddress();
        }
        return ips;
    }
    
    
}
