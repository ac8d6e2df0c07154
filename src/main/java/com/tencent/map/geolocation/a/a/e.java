/*
 * Collects log records into a text buffer and sends them, compressed and encrypted, to an
 * analytics endpoint. Payloads whose upload fails are kept as files in a local cache store and
 * retried later. Callers get the single instance from a(Context) and post work through
 * a(int,String), which does nothing while the public handler field b is null. All buffer, upload
 * and file work then runs inside a.handleMessage on that handler's thread, selected by message
 * codes 10001 to 10007. The same handler also copies component files from the comp directory to
 * lastComp, using temp files so that a failed pass leaves the previous files and their stored info
 * in place.
 */
package com.tencent.map.geolocation.a.a;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class e {
    private final String e_3 = "DexAsynchHandler";

    /**
     * A shared empty array that b(byte[],String) returns when there is nothing to encrypt or
     * encryption produces nothing.
     */
    private static final byte[] f_3 = new byte[0];

    /**
     * Time-of-day stamp placed at the front of each logged record; for example, 14:05:09 formats
     * as 140509.
     */
    private SimpleDateFormat h_3 = new SimpleDateFormat("HHmmss");
    /**
     * Stamp for the buffer header written by a.a(): eight date digits, a dash, then six time
     * digits.
     */
    private SimpleDateFormat i = new SimpleDateFormat("yyyyMMdd-HHmmss");
    /**
     * The single shared instance, declared volatile so that the double-checked creation in
     * a(Context) publishes a fully constructed object.
     */
    private static volatile e j = null;

    /**
     * Always the application context taken from the first caller, so the singleton never holds an
     * Activity.
     */
    public Context d;

    /**
     * Cache store that receives encrypted payloads when an upload fails and on message 10007. The
     * upload pass in a(int) reads its directory field a.
     */
    private com.tencent.map.geolocation.a.b.a g_3;
    HandlerThread a_4;
    boolean c_3;

    /**
     * Handler for every message posted by a(int,String). While it is null, log and submit requests
     * are dropped.
     */
    public a b;

    private e(final Context context) {
        this.d = context.getApplicationContext();
        this.g_3 = new com.tencent.map.geolocation.a.b.a(this.d);
    }

    /**
     * 获取实例
     */
    public static e a(Context context) {
        // Double-checked locking: the Context passed on the first call is used and the Contexts
        // from later calls are ignored.
        if (j == null) {
            synchronized (e.class) {
                if (j == null) {
                    j = new e(context);
                }
            }
        }
        return j;
    }

    /**
     * Returns null until a(Context) has run at least once.
     */
    public static e a() {
        return j;
    }

    /**
     * 异步记录一条消息
     */
    public final void a(String tag, String message) {
        if (d == null) {
            return;
        }
        // The record format is time,tag,message, and case 10001 appends '$' to it; for example,
        // 140509,GPS,ok becomes 140509,GPS,ok$ in the buffer.
        String time = h_3.format(new Date());
        this.a(10001, time + "," + tag + "," + message);
    }

    /**
     * 提交缓存数据
     */
    public final void b() {
        if (d == null) {
            return;
        }
        // Posts 10003, which uploads the whole buffer and then resets it with a fresh header.
        this.a(10003, null);
    }

    /**
     * 获取设备信息
     */
    public final String c() {
        // Joins four helper values in the form first,second_third,fourth. Any exception yields an
        // empty string.
        try {
            String deviceInfo = com.tencent.map.geolocation.a.b.g.a(d) + "," + com.tencent.map.geolocation.a.b.g.c() + "_" + com.tencent.map.geolocation.a.b.g.b() + "," + com.tencent.map.geolocation.a.b.g.d();
            return deviceInfo;
        } catch (Exception e) {
        }
        return "";
    }


    /**
     * Posts through the helper with zero delay. what selects the case in a.handleMessage, and obj
     * carries the record text or null.
     */
    final void a(int what, String message) {
        a handler = this.b;
        if (null != handler) {
            Message msg = handler.obtainMessage();
            msg.obj = message;
            msg.what = what;
            com.tencent.map.geolocation.a.b.e.a(handler, msg, 0L);
        }
    }

    public final boolean a(byte[] contents) {
        try {
            // Nothing to send returns true. Every other path returns false, including an upload
            // that got a response.
            if (contents == null || contents.length == 0) {
                return true;
            }

            String secret = "ENCRYPTION_KEY_PLACEHOLDER";
            byte[] encryptBytes = b(contents, secret);
            if (encryptBytes == null || encryptBytes.length == 0) {
                return true;
            }

            String serverUrl = "https://analytics.map.qq.com/tr?mllc";
            // 上传失败时写入本地缓存
            if (com.tencent.map.geolocation.a.b.f.a(serverUrl, encryptBytes) == null) {
                g_3.a(encryptBytes);
                return false;
            }
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Buffer b is read and written only inside handleMessage and the helpers of this class, so all
     * of that access runs on this handler's Looper thread.
     */
    public final class a extends Handler {
        /**
         * Holds pending records separated by '$', starting after a reset with the header written
         * by a(). It grows past its 1024-character initial capacity as needed.
         */
        private StringBuilder b = new StringBuilder(1024);

        public a(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every exception inside a case is swallowed, so one bad message cannot stop the
            // handler from processing the next ones.
            try {
                switch (msg.what) {
                    // 追加一条记录，超过上限时提交
                    case 10001:
                        String value = (String) msg.obj;
                        b.append(value).append("$");
                        // Once the buffer exceeds 20480 characters, this posts 10003 through
                        // e.this.b() instead of uploading here, and the upload runs as a later
                        // message.
                        if (b.length() > 20 * 1024) {
                            e.this.b();
                        }
                        break;

                    // 重置缓冲区
                    case 10002:
                        a();
                        break;

                    // 仅在指定网络类型下上传全部缓存文件
                    case 10006:
                        // Runs only when the network helper returns the constant g.a.c. In that
                        // case a(-1) attempts every eligible cached file.
                        if (com.tencent.map.geolocation.a.b.g.c(e.this.d) == com.tencent.map.geolocation.a.b.g.a.c) {
                            a(-1);
                        }
                        break;

                    // 上传缓冲区并重置
                    case 10003:
                        // The buffer is reset even when the upload fails, because a(byte[]) has
                        // already written the encrypted copy to the cache store.
                        e.this.a(this.b.toString().getBytes());
                        a();
                        break;

                    // 定时上传一个缓存文件
                    case 10004:
                        a(1);
                        // Reposts 10004 with a delay of 3 * 60000 = 180000, so each round tries at
                        // most one cached file and then schedules the next round.
                        com.tencent.map.geolocation.a.b.e.a(e.this.b, 10004, 3 * 60000);
                        break;

                    case 10005:
                        // 将comp中的组件复制到lastComp
                        Context context = e.this.d;
                        // The lastComp directory under the app files directory is created if it is
                        // absent.
                        File lastDexPath = new File(context.getFilesDir(), "TencentLocation" + File.separator + "lastComp");
                        Log.e("lastDexPath", lastDexPath.getAbsolutePath());
                        if (!lastDexPath.exists()) {
                            lastDexPath.mkdirs();
                        }
                        // 获取现在的compPrt
                        List<String> fileCompPrt = g.a(context);
                        // Reads the stored component list from the COMP_INFO key and parses it.
                        // Each line of fileCompPrt must have three comma fields, which are
                        // compared with compInfo.c, d and e.
                        String compInfoStr = com.tencent.map.geolocation.a.b.h.b(context, "__SP_Tencent_Loc_COMP_INFO__", "");
                        List<com.tencent.map.geolocation.a.a.a> tmpSDLStatusCompInfo = com.tencent.map.geolocation.a.b.h.b(compInfoStr);
                        // flag stays true only if both lists are non-empty and every stored entry
                        // has an exact three-field match. The first unmatched entry sets it false
                        // and stops the check.
                        boolean flag = true;

                        if (fileCompPrt == null || fileCompPrt.size() == 0 || tmpSDLStatusCompInfo.size() == 0) {
                            flag = false;
                        } else {
                            for (com.tencent.map.geolocation.a.a.a compInfo : tmpSDLStatusCompInfo) {
                                // 只要遇到不在的version
                                boolean isExits = false;
                                for (String line : fileCompPrt) {
                                    String[] infos = line.split(",");
                                    // Lines without exactly three fields are skipped; for example,
                                    // "x,1" can never match.
                                    if (infos.length != 3) {
                                        continue;
                                    }
                                    if (compInfo.c.equals(infos[0]) && String.valueOf(compInfo.d).equals(infos[1]) && compInfo.e.equals(infos[2])) {
                                        isExits = true;
                                    }
                                }
                                if (!isExits) {
                                    flag = false;
                                    break;
                                }
                            }
                        }

                        if (flag) {
                            // A 2048-byte scratch buffer handed to the copy helper and reused for
                            // every file.
                            byte[] data = new byte[2 * 1024];
                            File srcDir = new File(context.getFilesDir().getAbsolutePath() + File.separator + "TencentLocation" + File.separator + "comp");
                            String copyPath = context.getFilesDir().getAbsolutePath() + File.separator + "TencentLocation" + File.separator + "lastComp";

                            String fileName = "";
                            // 1.全部复制到lastComp 2.更新lastComp的组件信息
                            List<com.tencent.map.geolocation.a.a.a> successCopy = new ArrayList<>();
                            boolean failed = false;
                            int skipped = 0;
                            for (com.tencent.map.geolocation.a.a.a compInfo : tmpSDLStatusCompInfo) {
                                boolean result = false;
                                fileName = compInfo.c;

                                File f = new File(copyPath, fileName);
                                // A file already in lastComp whose hash equals compInfo.e is
                                // counted as skipped and is not copied again.
                                if (f.exists()) {
                                    String oldHash = com.tencent.map.geolocation.a.b.h.b(f);
                                    if (compInfo.e.equals(oldHash)) {
                                        skipped++;
                                        continue;
                                    }
                                }
                                String srcPath = srcDir + File.separator + fileName;
                                // Each file is copied first as tmp_<name>, so the live lastComp
                                // file stays untouched until all the copies have succeeded.
                                result = com.tencent.map.geolocation.a.b.h.a(srcPath, copyPath, "tmp_" + fileName, data);
                                if (!result) {
                                    File tmp = new File(copyPath + File.separator + "tmp_" + fileName);
                                    if (tmp.exists() && tmp.isFile()) {
                                        tmp.delete();
                                    }
                                    // A failed copy deletes its own partial temp file, and the
                                    // loop continues. The temp files of the other successful
                                    // copies are removed below.
                                    failed = true;
                                } else {
                                    successCopy.add(compInfo);
                                }
                            }
                            // After any failure, every successful temp copy is deleted, and break
                            // leaves the switch, so lastComp keeps its previous files and stored
                            // info.
                            if (failed) {
                                for (com.tencent.map.geolocation.a.a.a compInfo : successCopy) {
                                    File f = new File(copyPath + File.separator + "tmp_" + compInfo.c);
                                    if (f.exists() && f.isFile()) {
                                        f.delete();
                                    }
                                }
                                break;
                            }
                            // Files are swapped in and the info stored only when every listed
                            // entry was copied in this pass or was already present.
                            if (tmpSDLStatusCompInfo.size() == successCopy.size() + skipped) {
                                // Example: with 3 entries, 2 copied and 1 skipped, 3 == 2 + 1 and
                                // the swap runs. The old file is deleted first so that renameTo
                                // can move the temp file into its name.
                                for (com.tencent.map.geolocation.a.a.a compInfo : successCopy) {
                                    File f = new File(copyPath, compInfo.c);
                                    if (f.exists() && f.isFile()) {
                                        f.delete();
                                    }
                                    new File(copyPath, "tmp_" + compInfo.c).renameTo(f);
                                }
                                // Once the files are in place, saves the full component list and
                                // the value h.a under the two LAST keys.
                                com.tencent.map.geolocation.a.b.h.a(context, "__SP_LAST_TencentLoc_COMP_INFO__", com.tencent.map.geolocation.a.b.h.a(tmpSDLStatusCompInfo));
                                com.tencent.map.geolocation.a.b.h.a(context, "__SP_LAST_TencentLoc_COMP_SDK_VER__", h.a);
                            }
                        }
                        break;
                    // 加密缓冲区内容并写入本地缓存
                    case 10007:
                        // Only a non-empty buffer is written out. It is then cleared even if
                        // encryption produced nothing, and no header is written back, unlike a().
                        if (b.length() > 0) {
                            String secret = "ENCRYPTION_KEY_PLACEHOLDER";
                            byte[] encryptBytes = e.b(b.toString().getBytes(), secret);
                            if (encryptBytes != null && encryptBytes.length != 0) {
                                com.tencent.map.geolocation.a.b.a cacheStore = e.this.g_3;
                                if (cacheStore != null)
                                    cacheStore.a(encryptBytes);
                            }
                            b.setLength(0);
                        }
                        break;
                    default:
                        break;
                }
            } catch (Throwable e) {
            }
        }

        /**
         * Clears the buffer and writes one header record: LOC_CORE, the date-time stamp, two
         * device values, a third value with colons removed and upper-cased, and COMP, ending with
         * '$'. For example, aa:bb:cc becomes AABBCC.
         */
        private void a() {
            b.setLength(0);
            b.append("LOC_CORE").append(",").append(e.this.i.format(new Date())).append(',').append(com.tencent.map.geolocation.a.b.g.a(e.this.d)).append(',').append(com.tencent.map.geolocation.a.b.g.b(e.this.d)).append(',').append(com.tencent.map.geolocation.a.b.g.a().replaceAll(":", "").toUpperCase()).append(',').append("COMP").append('$');
        }

        /**
         * 上传缓存文件，max 为 -1 时不限数量
         */
        private void a(int max) {

            com.tencent.map.geolocation.a.b.a cacheStore = e.this.g_3;
            if (cacheStore == null)
                return;
            File cacheDir = cacheStore.a;
            if (cacheDir == null || !cacheDir.exists() || !cacheDir.isDirectory())
                return;
            File[] cacheFiles = cacheDir.listFiles();
            if (cacheFiles == null || cacheFiles.length <= 0)
                return;
            int stmp = 0;
            for (int i = 0; i < cacheFiles.length; i++) {
                File cacheFile = cacheFiles[i];
                // Only files whose names start with d_ are considered. Files last modified more
                // than 10 days (864000000 ms) ago are skipped and are not counted toward max.
                if (cacheFile.exists() && cacheFile.getName().startsWith("d_")) {
                    if (System.currentTimeMillis() - cacheFile.lastModified() > (10 * 24 * 60 * 60 * 1000))
                        continue;
                    stmp++;
                    // stmp counts eligible files, so with max 1 the second eligible file ends the
                    // pass, while -1 never stops the pass early.
                    if (max != -1 && stmp > max)
                        return;
                    byte[] bytes = a(cacheFile);
                    if (bytes != null && bytes.length > 0) {
                        String server = "https://analytics.map.qq.com/tr?mllc";
                        // A non-null response counts as sent, so the file is deleted. After a
                        // failure the file stays for a later pass.
                        if (com.tencent.map.geolocation.a.b.f.a(server, bytes) != null) {
                            cacheFile.delete();
                        }
                    } else if (bytes != null && bytes.length == 0) {
                        cacheFile.delete();
                    }
                }
            }
        }

        /**
         * Reads the whole file into memory. A missing or empty file, or any read error, yields an
         * empty array and never null.
         */
        private static byte[] a(File file) {

            if (!file.exists() || file.length() == 0) {
                return new byte[0];
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            BufferedInputStream in = null;
            byte[] bytes = null;
            try {
                in = new BufferedInputStream(new FileInputStream(file));
                byte[] temp = new byte[4096];
                int read = -1;
                while ((read = in.read(temp)) != -1) {
                    bos.write(temp, 0, read);
                }
                bytes = bos.toByteArray();
            } catch (Throwable e) {
                bytes = new byte[0];
            } finally {
                // Both streams are closed in finally, and close errors are ignored.
                a(in);
                a(bos);
            }
            return bytes;
        }

        private static void a(Closeable closeable) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Throwable t) {
                }
            }
        }
    }

    /**
     * 压缩并加密，结果为 2 字节长度前缀加密文
     */
    private static byte[] b(byte[] values, String secret) {

        if (values == null || values.length == 0) {
            return f_3;
        }
        // The helper compresses the content before it is encrypted.
        byte[] content = com.tencent.map.geolocation.a.b.h.b(values);
        byte[] encryptContents = com.tencent.map.geolocation.a.b.c.a(content, secret);
        if (encryptContents == null || encryptContents.length == 0) {
            return f_3;
        }
        // The output is the 2-byte prefix followed by the ciphertext; for example, 300 encrypted
        // bytes give a 302-byte array.
        byte[] lengthPrefixBytes = com.tencent.map.geolocation.a.b.h.a(encryptContents.length);
        byte[] bytes = new byte[encryptContents.length + 2];
        System.arraycopy(lengthPrefixBytes, 0, bytes, 0, 2);
        System.arraycopy(encryptContents, 0, bytes, 2, encryptContents.length);
        return bytes;
    }


}
