/*
 * Keeps an application code package, the zip cf.zip in the app's files directory, in step with a
 * server, and supplies the stream, zip and MD5 helpers this needs. updates reads the resource URLs
 * from an asset. It rebuilds the zip from bundled assets whenever the bundled version list is
 * newer than the stored one, then calls tryUpdateFilesInZip, which fetches the server's version
 * list and rebuilds the zip entry by entry, downloading only changed entries and checking each
 * against its MD5. Version lists are text whose first line starts with a version number, followed
 * by lines of "path|md5" with an optional third "|size" column. The static counters
 * g_total_need_load and g_loaded are shared by tryUpdateFilesInZip and ReadFromURL to report
 * progress, and all UI feedback goes through Lanucher.msthis on the UI thread, so that field must
 * be set before async_updates runs.
 */
package com.hw.mag;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Util {
    static public boolean isUsedProxyURL = false;

    /**
     * Reads the asset mag_urls.txt and picks a line by index. The index is the first byte of
     * files/mag_urls_proxy.txt, or 0 when that file is absent. The line is split on "|": the first
     * field is the resource base URL and the second is the base of the ncf endpoint. For a
     * resource URL ending in "x/y/game", ncfFname becomes "game.a.r.vlist.ncf". Any exception,
     * such as an index past the last line or a missing second field, makes the method return null.
     */
    static public Resurls readResUrl(Context context) {
        Resurls reslt;
        try {
            String resurl = readAsset2UTF8String_MaxSize512K(context, "mag_urls.txt");
            String[] ls = getLines(resurl);

            int proxy_sel = 0;
            reslt = new Resurls();
            File pf = new File(context.getFilesDir().getAbsoluteFile() + "/mag_urls_proxy.txt");
            if (pf.exists()) {
                FileInputStream fis = new FileInputStream(pf);
                // read() gives 0-255, or -1 for an empty file; -1 makes the array index below
                // throw, which the catch turns into null.
                proxy_sel = fis.read();
                fis.close();
            }

            {
                String[] vs = ls[proxy_sel].split("\\|");
                reslt.resUrl = vs[0];
                // A resource URL shorter than 3 characters counts as not configured; the null
                // return makes updates return -1.
                if (reslt.resUrl.length() < 3) return null;
                reslt.ncfUrl = vs[1] + "/ncf";
                reslt.ncfFname = reslt.resUrl.substring(reslt.resUrl.lastIndexOf("/")+1) + ".a.r.vlist.ncf";
            }
            return reslt;
        } catch(Exception e)
        {return null;}
    }

    /**
     * Returns -1 when no stored list exists, so that any non-negative bundled version compares as
     * newer and forces a rebuild from assets.
     */
    protected static int getRamVersion(Context context) throws Exception
    {
        String vlist = getVListFromRAM(context);
        if(vlist != null)
            return getVerCodeBy(vlist);
        else
            return -1;
    }

    /**
     * Takes the text before the first "|" on the first line as the version; for example,
     * "12|abc\n..." gives 12. A non-numeric value throws NumberFormatException.
     */
    static public int getVerCodeBy(String vlist)
    {
        String[] vls = vlist.split("\n");
        int ver = Integer.parseInt(vls[0].split("\\|")[0]);
        return ver;
    }


    /**
     * Reads the named asset as text; any failure, including a missing asset, yields null instead
     * of throwing.
     */
    static public String getRomVlist(Context context,String vlistfn) {
        String assct_vlist;
        try {
            InputStream vlistStream = context.getAssets().open(vlistfn);
            assct_vlist = readUTF8String_MaxSize512K(vlistStream, true);
        }
        catch (Exception ee) {
            return null;
        }
        return assct_vlist;
    }

    //范围提示:如果该文件存在则删除
    static public void fdel(String filename) {
        File fd = new File(filename);
        if (fd.exists()) {
            fd.delete();
        }
    }

    /**
     * Builds the absolute path of cf.zip inside the app's files directory, which every other step
     * treats as the current code package.
     */
    static public String getCodePkgFilePath(Context context)
    {
        String pkgn = "cf.zip";
        String loc_path = context.getFilesDir().getAbsolutePath();
        final String file = loc_path + "/" + pkgn;
        return file;
    }

    /**
     * Returns -1 when the URL config or the bundled list is missing, and 0 after a completed
     * check. Network and I/O errors propagate to the caller. The progress counters are reset first
     * so that a previous run's totals do not leak into this one.
     */
    static public int updates(Context context) throws Exception {
        g_total_need_load = 0;
        g_loaded = 0;
        //读生产环境下环境变量
        Resurls resurls = readResUrl(context);
        if (resurls == null) {
            return -1;
        }
        // The suffix is added here, once, so every download URL built later in tryUpdateFilesInZip
        // lies under this platform folder.
        resurls.resUrl += "/android";
        String assct_vlist;
        {
            assct_vlist = getRomVlist(context,"cf.zip.vlist");
            if(assct_vlist==null)return -1;
        }

        {
            String codepkfile = getCodePkgFilePath(context);
            int assct_ver = getVerCodeBy(assct_vlist);
            // After an app install whose assets are newer, the zip and the stored list are
            // replaced together, so the server comparison that follows starts from the bundled
            // state.
            if(assct_ver > getRamVersion(context)) //ROM内CF版本较新
            {
                setUpdateTipTex(Config.lg_system_configureing);
                copyAssetFilesToZip(context, "bin/Data", codepkfile);//若是已经存在,则会重建
                writeVlist2RAM(context,assct_vlist);//每回ROM升级时都把此vlist重写入
                setUpdateTipTex("");
            }
            // This runs whether or not a rebuild happened; it returns early on its own when the
            // server version is not higher.
            tryUpdateFilesInZip(context,resurls.resUrl,resurls.ncfUrl,resurls.ncfFname);
            return 0;
        }
    }


    /**
     * Deletes the target, then copies the stream in 1 MB chunks until end of stream; the input
     * stream is left open for the caller.
     */
    public static void write2File(InputStream is, File tof) throws Exception {
        if (tof.exists())
            tof.delete();
        FileOutputStream ost = new FileOutputStream(tof);
        byte[] old = new byte[1024 * 1024];
        int readed = 0;
        while ((readed = is.read(old, 0, old.length)) != -1)
            ost.write(old, 0, readed);
        ost.flush();
        ost.close();
    }

    /**
     * The string is encoded with String.getBytes(), which uses the platform default charset rather
     * than an explicit UTF-8.
     */
    public static void write2file(String stxtToWrite, File tof) throws Exception {
        if (tof.exists())
            tof.delete();
        FileOutputStream ost = new FileOutputStream(tof);
        ost.write(stxtToWrite.getBytes());
        ost.flush();
        ost.close();
    }

    /**
     * Decodes through UnicodeReader, so a leading BOM selects the charset; without one, UTF-8 is
     * used. Text beyond 524288 chars is silently dropped. An IOException gives null, while other
     * exceptions propagate.
     */
    static public String readUTF8String_MaxSize512K(InputStream is, boolean closeStreamLater) throws Exception {
        try {
            UnicodeReader r = new UnicodeReader(is, "UTF-8");
            char[] returnValue = new char[1024 * 512];
            int readed = 0;
            while (true) {
                long restlen = returnValue.length - readed;
                // Once the buffer is full, restlen is 0, the read returns 0 and the loop ends;
                // this is what enforces the 512K-char cap.
                int l2read = r.read(returnValue, readed, (int) restlen);
                if (l2read > 0) {
                    readed += l2read;
                    continue;
                } else
                    break;
            }
            String returnString = String.valueOf(returnValue, 0, readed);
            r.close();
            if (closeStreamLater)
                is.close();
            return returnString;
        } catch (IOException e) {
            return null;
        }
    }

    static public String readAsset2UTF8String_MaxSize512K(Context context, String vlistname) throws Exception {
        InputStream inputStream = context.getAssets().open(vlistname);
        String v = readUTF8String_MaxSize512K(inputStream, true);
        return v;
    }

    /**
     * Returns the lowercase hex MD5 of only bytes off to off+len of the array.
     */
    static public String getMD5(byte[] mly, int off, int len) {
        return MD5(ByteBuffer.wrap(mly, off, len));
    }

    /**
     * Decompresses only the first entry of the zip into buff and returns its byte count; any
     * further entries are ignored. If the entry is larger than buff, reading stops when buff is
     * full, because a read of length 0 returns 0.
     */
    static public int UnZipFile(InputStream readfrom, byte[] buff, boolean closeStreamLater) throws Exception {
        ZipInputStream zip = new ZipInputStream(readfrom);
        ZipEntry entry = zip.getNextEntry();
        int readed = 0;
        int rd = 0;
        do {
            rd = zip.read(buff, readed, buff.length - readed);
            if (rd > 0) {
                readed += rd;
            }
        }while (rd > 0);
        zip.closeEntry();
        zip.close();
        if (closeStreamLater)
            readfrom.close();
        return readed;
    }

    /**
     * The total is the sum of the listed sizes of the entries to download; ReadFromURL adds each
     * received chunk to g_loaded only while that total is positive.
     */
    static int g_total_need_load;
    static int g_loaded;

    /**
     * Requests serverurl + "." + md5 + ".zip"; for example, "base/cf/a.txt.zip" with md5 "abc"
     * becomes "base/cf/a.txt.zip.abc.zip". The whole body goes into buff, and its MD5 must equal
     * md5 exactly, in lowercase hex, or an IOException is thrown after the connection is closed.
     */
    static public int ReadFromURL(String serverurl,String md5,byte[] buff) throws IOException {
        int readed = 0;
        URL resl2ld = new URL(serverurl+"."+md5+".zip");
        HttpURLConnection conn = (HttpURLConnection) resl2ld.openConnection();
        conn.setUseCaches(true);
        conn.setRequestMethod("GET");
        //设置连接超时60秒
        conn.setConnectTimeout(1000 * 60);
        ////下载超时15分钟
        conn.setReadTimeout(1000 * 60 * 15);
        conn.connect();
        InputStream resin = conn.getInputStream();
        while(true) {
            // A body longer than buff stops at buff.length, and the digest below is then taken
            // over those truncated bytes only.
            int rdx = resin.read(buff, readed, buff.length - readed);
            if (rdx > 0) {
                readed += rdx;
                if (g_total_need_load > 0) {
                    g_loaded += rdx;
                    setLoadProgress(g_loaded, g_total_need_load);
                }
            }
            else {
                break;
            }
        }
        {
            String nmd5 = getMD5(buff, 0, readed);
            if(md5.equals(nmd5))
            {
                ;
            }
            else
            {
                resin.close();
                conn.disconnect();
                throw new IOException("load file failed,md5 verify failed");
            }
        }

        resin.close();
        conn.disconnect();
        return readed;
    }

    /**
     * The download is copied out to dst because UnZipFile writes its decompressed output into the
     * same buff and would otherwise overwrite its own input. The return value is the decompressed
     * length of the first entry.
     */
    static public int ReadAndUnZipFromURL(String serverurl,String md5,byte[] buff) throws Exception {
        int readed = ReadFromURL(serverurl, md5, buff);

        byte[] dst = new byte[readed];
        System.arraycopy(buff,0,dst,0,dst.length);

        InputStream zipstream = new ByteArrayInputStream(dst, 0, dst.length);
        return UnZipFile(zipstream,buff,true);
    }

    /**
     * Splits on CRLF, CR or LF; String.split drops trailing empty strings, so a final newline adds
     * no empty line.
     */
    static public String[] getLines(String content)
    {
        return content.split("\r\n|\r|\n");
    }

    /**
     * Big-endian encoding; for example, 258 gives {0, 0, 1, 2}.
     */
    public static byte[] intToByteArray(int i) {
        byte[] result = new byte[4];
        result[0] = (byte)((i >> 24) & 0xFF);
        result[1] = (byte)((i >> 16) & 0xFF);
        result[2] = (byte)((i >> 8) & 0xFF);
        result[3] = (byte)(i & 0xFF);
        return result;
    }

    /**
     * POSTs a 4-byte big-endian count of 20-second intervals since a fixed reference time,
     * followed by the UTF-8 name ncffn. It returns the response body as text on HTTP 200, and null
     * for any other status. The earlier setRequestMethod("GET") is overridden by the later "POST".
     */
    static public String loadNcfFile(String ncfURL,String ncffn) throws Exception
    {
        URL resl2ld = new URL(ncfURL);
        HttpURLConnection conn = (HttpURLConnection) resl2ld.openConnection();
        //设置不用缓存
        conn.setUseCaches(false);
        conn.setRequestMethod("GET");
        //设置连接超时60秒
        conn.setConnectTimeout(1000 * 60);
        ////下载超时15分钟
        conn.setReadTimeout(1000 * 60 * 15);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");

        conn.connect();

        java.io.OutputStream    out     = conn.getOutputStream();
        // SimpleDateFormat parses the literal in the device's default time zone, so the counter
        // sent depends on that zone; for example, 100 seconds after the reference gives 5, sent as
        // {0, 0, 0, 5}.
        Date D = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse("2018/05/7 14:50:11");
        Date now = new Date();
        int test = (int)((now.getTime()-D.getTime())/(20*1000));

        byte[] msgpay = intToByteArray(test);
        byte[] msg      = ncffn.getBytes("UTF-8");
        out.write(msgpay);
        out.write(msg);
        out.flush();
        out.close();

        int rescode = conn.getResponseCode();
        if (HttpURLConnection.HTTP_OK == rescode)
        {
            InputStream resin = conn.getInputStream();
            String resl = readUTF8String_MaxSize512K(resin,true);
            conn.disconnect();
            return resl;
        }
        else
            return null;
    }

    /**
     * The second line of the ncf response is taken as the MD5 of the zipped version list; a null
     * response or fewer than two lines throws.
     */
    static public String getVListMd5FromURL(String ncfurl,String ncffn) throws Exception
    {
        String resl = loadNcfFile(ncfurl,ncffn);
        if(resl==null)throw new Exception("get "+ncffn+" failed");
        String[] ls = getLines(resl);
        if(ls.length < 2)throw new Exception("get "+ncffn+" failed");
        return ls[1];
    }

    /**
     * Returns the stored version list text, or null when cf.zip.vlist does not exist yet.
     */
    static public String getVListFromRAM(Context context) throws Exception {
        File fin = new File(context.getFilesDir().getAbsolutePath() + "/cf.zip.vlist");
        if(!fin.exists())
        {
            return null;
        }
        FileInputStream vlistStream = new FileInputStream(fin);
        return readUTF8String_MaxSize512K(vlistStream, true);
    }

    /**
     * Gets the server's version list. When the cached cf.zip.vlist.zip already has the MD5 the
     * server reports, it is unzipped locally with no download. Otherwise the zip is downloaded,
     * verified, saved as the new cache and unzipped. Both the compressed and the decompressed list
     * must fit in 2 MB.
     */
    static public String getVListFromURL(Context context,String serverurl,String ncfurl,String ncffn) throws Exception {
        String vlmd5 = getVListMd5FromURL(ncfurl,ncffn);
        File fin = null;
        int readed = 0;
        byte[]  rdbuff = new byte[1024*1024*2];
        fin = new File(context.getFilesDir().getAbsolutePath() + "/cf.zip.vlist.zip");
        if (fin.exists() && vlmd5.equals(getFileMD5(fin))) {
            readed = UnZipFile(new FileInputStream(fin), rdbuff, true);
            return readUTF8String_MaxSize512K(new ByteArrayInputStream(rdbuff, 0, readed),true);
        }
        setUpdateTipTex(Config.lg_load_verinfo);
        readed = ReadFromURL(serverurl+"/cf/"+"cf.zip.vlist.zip",vlmd5,rdbuff);
        ByteArrayInputStream rded = new ByteArrayInputStream(rdbuff, 0, readed);
        write2File(rded,fin);
        // reset rewinds to the array offset 0 after write2File has consumed the stream, so the
        // same bytes can be unzipped next.
        rded.reset();
        byte[] rdbuff_un = new byte[1024*1024*2];
        setUpdateTipTex("");
        // A second buffer is needed because rded is still reading from rdbuff; unzipping into
        // rdbuff would overwrite bytes that have not yet been read.
        return readUTF8String_MaxSize512K(new ByteArrayInputStream(rdbuff_un, 0, UnZipFile(rded,rdbuff_un,true)), true);
    }

    //{写回vlist
    static public void writeVlist2RAM(Context context,String datastr) throws Exception
    {
        // The new text is first written whole to a .tmp file, then the old list is deleted and the
        // temp file renamed into its place.
        File tmpfile = new File(context.getFilesDir().getAbsolutePath() + "/cf.zip.vlist" + ".tmp");
        if (tmpfile.exists())tmpfile.delete();
        write2file(datastr, tmpfile);
        File tof = new File(context.getFilesDir().getAbsolutePath() + "/cf.zip.vlist");
        tof.delete();
        tmpfile.renameTo(tof);
    }
    //}写回vlist

    static public void tryUpdateFilesInZip(Context context,String serverurl,String ncfurl,String ncffn) throws Exception
    {
        // When no stored list exists, getRamVersion returns -1 and updates writes the bundled list
        // before calling here, so cvlist is expected to be present.
        String cvlist = getVListFromRAM(context);
        String nvlist = getVListFromURL(context,serverurl,ncfurl,ncffn);
        {
            String[] cvlist_ls = cvlist.split("\n");
            String[] nvlist_ls = nvlist.split("\n");

            {
                // The whole trimmed first line must parse as an int. If the server version is not
                // higher, the zip and the list are left untouched.
                int cver = Integer.parseInt(cvlist_ls[0].trim());
                int nver = Integer.parseInt(nvlist_ls[0].trim());
                if (cver >= nver)
                    return;
            }

            // Each downloaded entry, both compressed and decompressed, must fit in this 20 MB
            // buffer.
            byte[]  rdbuff = new byte[1024*1024*20];//预留点空间(20M)
            int readed = 0;

            // cvls and nvls map path to MD5, and nlsS maps path to the size from the optional
            // third column. Backslashes are turned into "/" so that keys match zip entry names.
            Map<String, String> cvls = new HashMap<String, String>();
            Map<String, String> nvls = new HashMap<String, String>();
            Map<String, Integer> nlsS = new HashMap<String, Integer>();

            for (int i = 1; i < cvlist_ls.length; i++) {
                if (cvlist_ls[i].equals(""))
                    continue;
                String[] mini_vp = cvlist_ls[i].split("\\|");
                mini_vp[0] = mini_vp[0].replace('\\', '/');
                cvls.put(mini_vp[0], mini_vp[1]);
            }

            for (int i = 1; i < nvlist_ls.length; i++) {
                if (nvlist_ls[i].equals(""))
                    continue;
                String[] mini_vp = nvlist_ls[i].split("\\|");
                mini_vp[0] = mini_vp[0].replace('\\', '/');
                nvls.put(mini_vp[0], mini_vp[1]);
                if(mini_vp.length > 2)
                    nlsS.put(mini_vp[0],Integer.parseInt(mini_vp[2]));
            }

            // Counts the entries that are new or whose MD5 changed, and sums their listed sizes;
            // for example, two changed entries listed as 100 and 250 give a total of 350. Entries
            // without a size add nothing, so the progress total may fall short.
            g_total_need_load = 0;
            g_loaded = 0;
            boolean isneed_update = false;
            {
                for (Map.Entry<String, String> entry : nvls.entrySet()) {
                    final String filename = entry.getKey();
                    String ncv = entry.getValue();
                    String ccv = cvls.get(filename);
                    if(ccv!=null && ncv.equals(ccv))
                    {
                        ;
                    }
                    else
                    {
                        isneed_update=true;
                        {
                            Integer size = nlsS.get(filename);
                            if(size != null)
                                g_total_need_load += size;
                        }
                    }
                }
            }

            // With a higher version but identical MD5s, the method returns without saving the new
            // list, so the next run compares again.
            if(isneed_update==false)
            {
                return;
            }

            setLoadProgress(g_loaded,g_total_need_load);

            // Builds cf.zip.zip from cf.zip. Unchanged entries are copied, changed ones are
            // downloaded, and entries missing from the new list are dropped. New files are then
            // appended, and the result replaces cf.zip. An exception part way through leaves
            // cf.zip as it was.
            File srcZf = new File(context.getFilesDir().getAbsolutePath() + "/cf.zip");
            File targetFile = new File(context.getFilesDir().getAbsolutePath() + "/cf.zip.zip");
            if (targetFile.exists())
                targetFile.delete();
            targetFile.createNewFile();

            ZipOutputStream outZf = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(targetFile)));
            ZipInputStream inZf = new ZipInputStream(new BufferedInputStream(new FileInputStream(srcZf)));

            ZipEntry dze;
            while ((dze = inZf.getNextEntry()) != null)
            {
                if (dze.isDirectory())
                    continue;
                String filename = dze.getName();
                String name = filename;
                String ncv = nvls.get(name);
                String ccv = cvls.get(name);
                if (ncv == null)//ZIP内文件已不需要
                {
                    continue;
                }
                // Removing the path marks it as handled, so the loop after this one sees only the
                // files that the old zip lacks.
                nvls.remove(name);
                if (ccv != null && ncv.equals(ccv))//文件未变化
                {
                    outZf.putNextEntry(new ZipEntry(filename));
                    // ZipInputStream.read returns -1 at the end of the current entry, so only this
                    // entry's bytes are copied.
                    while ((readed = inZf.read(rdbuff, 0, rdbuff.length)) != -1)
                        outZf.write(rdbuff, 0, readed);
                    outZf.closeEntry();
                } else {
                    readed = ReadAndUnZipFromURL(serverurl+"/cf/"+name+".zip",ncv,rdbuff);
                    outZf.putNextEntry(new ZipEntry(filename));
                    outZf.write(rdbuff, 0, readed);
                    outZf.closeEntry();
                }
            }

            // HashMap order is unspecified, so new entries are appended in no fixed order.
            for(Map.Entry<String, String> entry : nvls.entrySet())
            {
                final String filename = entry.getKey();
                String ncv = nvls.get(filename);
                readed = ReadAndUnZipFromURL(serverurl+"/cf/"+filename+".zip",ncv,rdbuff);
                outZf.putNextEntry(new ZipEntry(filename));
                outZf.write(rdbuff, 0, readed);
                outZf.closeEntry();
            }

            outZf.flush();
            outZf.close();
            inZf.close();
            srcZf.delete();
            targetFile.renameTo(srcZf);

            // The list is written only after the zip has been swapped in; a failure before this
            // point keeps the old version, and the next run retries.
            writeVlist2RAM(context,nvlist);
        }
    }

    /**
     * A non-empty asset listing is treated as a directory and copied recursively; anything else is
     * opened as a file. An empty asset directory therefore fails to open and returns false. The
     * results of the recursive calls are not checked.
     */
    static public boolean copyAssetFilesToPath(Context context, String src, String dst) {
        try {
            String[] files = context.getAssets().list(src);
            if (files.length > 0) {
                File myDir = new File(dst);
                myDir.mkdirs();
                for (String file : files) {
                    copyAssetFilesToPath(context, src + "/" + file, dst + "/" + file);
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        try {
            AssetManager mAssetManager = context.getAssets();
            InputStream myInput = mAssetManager.open(src);
            File outFile = new File(dst);
            if (outFile.exists())
                outFile.delete();

            FileOutputStream ost = new FileOutputStream(outFile);

            byte[] old = new byte[1024];
            int readed = 0;
            while ((readed = myInput.read(old)) != -1)
                ost.write(old, 0, readed);
            ost.flush();
            myInput.close();
            ost.close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Replaces any existing zip at path, creates the parent directories, then writes every asset
     * under src into the zip.
     */
    static public void copyAssetFilesToZip(Context context,String src, String path) throws Exception {

        File outFile = new File(path);
        if (outFile.exists())
            outFile.delete();
        if(!outFile.exists())
            outFile.getParentFile().mkdirs();

        ZipOutputStream ost = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outFile)));
        copyAssetFilesToZip(context,src,ost);
        ost.flush();
        ost.close();
    }

    /**
     * Deletes only the direct children; File.delete fails without error on subdirectories that are
     * not empty.
     */
    static public void deleteFilesByDirectory(File directory) {
        if (directory != null && directory.exists() && directory.isDirectory()) {
            for (File item : directory.listFiles()) {
                item.delete();
            }
        }
    }

    /**
     * Entries are named "assets/" plus the asset path; for example, "bin/Data/a.txt" becomes
     * "assets/bin/Data/a.txt". tryUpdateFilesInZip drops any entry whose name is not a key of the
     * server list, so list paths must use this form.
     */
    static public void copyAssetFilesToZip(Context context,String src,ZipOutputStream ost) throws Exception
    {
        String[] files = context.getAssets().list(src);
        if (files.length > 0)
        {
            for (String file : files) {
                copyAssetFilesToZip(context, src + "/" + file,ost);
            }
            return;
        }

        {
            {
                String entryName = "assets/"+src;
                {
                    ost.putNextEntry(new ZipEntry(entryName));
                    AssetManager mAssetManager = context.getAssets();
                    InputStream myInput = mAssetManager.open(src);
                    byte[] ioBuf = new byte[1024*4];
                    int received;
                    while((received=myInput.read(ioBuf))!=-1) {
                        ost.write(ioBuf, 0, received);
                    }
                    myInput.close();
                    ost.closeEntry();
                }
            }
            return;
        }
    }

    /**
     * Zips every file under srcF, found depth-first, with entry names relative to the files
     * directory; for example, with root "/d/files", the path "/d/files/x/y.bin" becomes "x/y.bin".
     * An existing zip is replaced.
     */
    static public void fileToZip_RelativeDirInZip(Context context, String srcF, String dstfpn) throws Exception {
        String context_root = context.getFilesDir().getAbsolutePath();
        List<String> ins = new ArrayList<String>();
        getFile(srcF, ins);
        File zipFile = new File(dstfpn);
        if (zipFile.exists())
            zipFile.delete();
        if(!zipFile.exists())
            zipFile.getParentFile().mkdirs();
        FileOutputStream fileoutputstream = new FileOutputStream(zipFile);

        ZipOutputStream zipoutputstream = new ZipOutputStream(new BufferedOutputStream(fileoutputstream));

        byte data[] = new byte[1024 * 1024];
        BufferedInputStream bis = null;
        for (int i = 0; i < ins.size(); i++) {
            /**          得到特定的文件          */
            String path = ins.get(i);
            // 条目名为相对于应用文件目录的路径
            String fileName = path.substring(path.indexOf(context_root) + context_root.length()+1);
            ZipEntry zipentry = new ZipEntry(fileName);
            zipoutputstream.putNextEntry(zipentry);

            FileInputStream fileinputstream = new FileInputStream(ins.get(i));
            int count;
            bis = new BufferedInputStream(fileinputstream, 1024 * 1024);
            while ((count = bis.read(data, 0, 1024 * 1024)) != -1) {
                zipoutputstream.write(data, 0, count);
            }
            zipoutputstream.closeEntry();
            bis.close();
        }

        if (bis != null) {
            bis.close();
        }
        if (zipoutputstream != null) {
            zipoutputstream.close();
        }
    }

    /**
     * Walks the tree depth-first, appending file paths; listFiles returns null for a non-directory
     * or an unreadable one, which ends that branch.
     */
    public static void getFile(String fileName, List<String> list) {
        File file = new File(fileName);
        File[] files = file.listFiles();
        if (files == null)
            return;
        for (File file2 : files) {
            if (file2.isFile()) {
                list.add(file2.getPath());
                System.out.println(file2.getPath());
            } else if (file2.isDirectory()) {
                getFile(file2.getPath(), list);
            }
        }
    }


    /**
     * Memory-maps the whole file read-only and hashes it. I/O errors give "", which never equals a
     * server MD5, so the file is then downloaded again.
     */
    public static String getFileMD5(File file) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            MappedByteBuffer byteBuffer = in.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            String my_md5 = MD5(byteBuffer);
            return my_md5;
        } catch (FileNotFoundException e) {
            return "";
        } catch (IOException e) {
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
    /**
     * Lowercase digits: server MD5 strings must be lowercase, because every comparison uses
     * equals.
     */
    private final static char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    private static String MD5(ByteBuffer byteBuffer) {

        try {
            MessageDigest messagedigest = MessageDigest.getInstance("MD5");
            messagedigest.update(byteBuffer);
            byte[] bytedigest = messagedigest.digest();
            int len = 16;

            char str[] = new char[len * 2];
            int k = 0;
            for (int i = 0; i < len; i++) {
                byte byte0 = bytedigest[i];
                // The byte is sign-extended to an int, but masking with 0xf still gives the right
                // nibble; for example, 0xAB becomes 0xFFFFFFAB, and >>> 4 followed by & 0xf gives
                // 0xA, producing "ab".
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(str);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Result of readResUrl: the resource base URL, the ncf endpoint URL, and the name posted to
     * that endpoint.
     */
    public static class Resurls {
        public String resUrl;
        public String ncfUrl;
        public String ncfFname;
    }

    /**
     * On the first read or close, peeks at up to 4 bytes, chooses the charset from any BOM, and
     * pushes back the bytes that are not part of the BOM. Without a BOM, defaultEnc is used.
     */
    static class UnicodeReader extends Reader {
        PushbackInputStream internalIn;
        InputStreamReader internalIn2 = null;
        String defaultEnc;

        private static final int BOM_SIZE = 4;

        UnicodeReader(InputStream in, String defaultEnc) {
            internalIn = new PushbackInputStream(in, BOM_SIZE);
            this.defaultEnc = defaultEnc;
        }

        public String getDefaultEncoding() {
            return defaultEnc;
        }

        public String getEncoding() {
            if (internalIn2 == null)
                return null;
            return internalIn2.getEncoding();
        }

        protected void init() throws IOException {
            if (internalIn2 != null)
                return;
            String encoding;
            byte bom[] = new byte[BOM_SIZE];
            // For example, a UTF-8 BOM followed by one text byte, with 4 bytes read, gives n = 1,
            // so bom[3] is pushed back. For an empty stream, read is -1, and nothing is pushed
            // back.
            int read = internalIn.read(bom, 0, bom.length);
            int n = read;
            if ((bom[0] == (byte) 0x00) && (bom[1] == (byte) 0x00) && (bom[2] == (byte) 0xFE) && (bom[3] == (byte) 0xFF)) {
                encoding = "UTF-32BE";
                n -= 4;
            } else if ((bom[0] == (byte) 0xFF) && (bom[1] == (byte) 0xFE) && (bom[2] == (byte) 0x00) && (bom[3] == (byte) 0x00)) {
                encoding = "UTF-32LE";
                n -= 4;
            } else if ((bom[0] == (byte) 0xEF) && (bom[1] == (byte) 0xBB) && (bom[2] == (byte) 0xBF)) {
                encoding = "UTF-8";
                n -= 3;
            } else if ((bom[0] == (byte) 0xFE) && (bom[1] == (byte) 0xFF)) {
                encoding = "UTF-16BE";
                n -= 2;
            } else if ((bom[0] == (byte) 0xFF) && (bom[1] == (byte) 0xFE)) {
                encoding = "UTF-16LE";
                n -= 2;
            } else {
                encoding = defaultEnc;
            }

            // 把BOM之后多读的字节退回流中
            if (n > 0)
                internalIn.unread(bom, (read - n), n);

            // encoding can be null only when defaultEnc is null, in which case the platform
            // default charset is used.
            if (encoding == null)
                internalIn2 = new InputStreamReader(internalIn);
            else
                internalIn2 = new InputStreamReader(internalIn, encoding);
        }

        /**
         * init runs before closing, so even a reader that was never read gets its wrapper built,
         * which reads up to 4 bytes first.
         */
        public void close() throws IOException {
            init();
            internalIn2.close();
        }

        public int read(char[] cbuf, int off, int len) throws IOException {
            init();
            return internalIn2.read(cbuf, off, len);
        }
    }

    /**
     * Carries the worker thread's exception message to the UI runnable, which reads this field
     * when it runs.
     */
    static String update_exception = "";

    /**
     * Shows a dialog whose only button dismisses it and ends the process with System.exit(0).
     */
    public static void exitBox(Context context, String exception) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("出错啦!").setMessage(exception).setPositiveButton("退出", new DialogInterface.OnClickListener() {
            @Override
                    public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                System.exit(0);
            }
        }).show();
    }

    /**
     * Runs updates on a new thread and reports back on the UI thread: onUpdateOK for 0,
     * onUpdateNoUpateURL for any other return (updates returns only -1), and onUpdateException for
     * any thrown exception. The exception's message may be null.
     */
    static public void async_updates() {
        Thread updateThread = new Thread() {
            @Override
            public void run() {
                try {
                    if (Util.updates(Lanucher.msthis) == 0) {
                        Lanucher.msthis.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Lanucher.msthis.onUpdateOK();
                            }
                        });
                    } else {
                        Lanucher.msthis.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Lanucher.msthis.onUpdateNoUpateURL();
                            }
                        });
                    }
                } catch (Exception e) {
                    update_exception = e.getMessage();
                    Lanucher.msthis.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Lanucher.msthis.onUpdateException(update_exception);
                        }
                    });
                }
            }
        };
        updateThread.start();
    }

    /**
     * The values are copied into the runnable at call time, so the UI shows this snapshot even if
     * g_loaded keeps growing before the runnable executes.
     */
    static public void setLoadProgress(int loaded, int total) {
        class progress_set implements Runnable {
            int _loaded;
            int _total;

            public progress_set(int loaded, int total) {
                _loaded = loaded;
                _total = total;
            }

            @Override
            public void run() {
                Lanucher.msthis.setLoadProgress(_loaded, _total);
            }
        }
        Lanucher.msthis.runOnUiThread(new progress_set(loaded, total));
    }

    /**
     * Posts the tip text to the UI thread, since updates calls this from a worker thread; an empty
     * string clears the tip.
     */
    static public void setUpdateTipTex(String stipText) {
        class setUpdateTipTex implements Runnable {
            String m_tex;
            public setUpdateTipTex(String text) {
                m_tex = text;
            }

            @Override
            public void run() {
                Lanucher.msthis.setUpdateTipText(m_tex);
            }
        }
        Lanucher.msthis.runOnUiThread(new setUpdateTipTex(stipText));
    }
}
