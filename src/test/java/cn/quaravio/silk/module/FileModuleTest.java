/*
 * Tests FileModule by calling its methods directly with a JsSide.Settled as the promise and
 * checking what it settles to and what lands on disk. setUp builds a zip holding a 256-byte
 * firmware file and a version file, serves it from an HttpServer on a free local port, clears
 * FileProvider's cached roots and then takes the module from FilePackage. Downloads are awaited,
 * but every other result is read right after its call, so those assertions hold only when the
 * module settles the promise before returning. The download test also chains its steps: the hash,
 * unzip and read calls all work on the file the download saved.
 */
package cn.quaravio.silk.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import androidx.core.content.FileProvider;

import cn.quaravio.silk.JsSide.Settled;
import cn.quaravio.silk.module.module_package.FilePackage;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.sun.net.httpserver.HttpServer;

import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * "FileModule": downloads from a server on this machine, hashes, unzips and reads files under the
 * app's files folder, and converts media (clip.flv: 0.5 s of 32x32 H.264 at 10 fps with AAC audio).
 */
@RunWith(RobolectricTestRunner.class)
public class FileModuleTest {
    /**
     * Each byte equals its index, so a read-back can be checked by position; the loop under the
     * read test expects 128..255 back as those numbers, not as negative bytes.
     */
    private final byte[] firmware = new byte[256];
    /**
     * The same bytes are served by the server and hashed again for the expected MD5.
     */
    private byte[] zip;
    private Application app;
    private HttpServer server;
    private FileModule module;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) i;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("lock/fw.bin"));
            out.write(firmware);
            out.putNextEntry(new ZipEntry("version.txt"));
            out.write("2.0".getBytes("UTF-8"));
        }
        zip = bytes.toByteArray();
        // Port 0 lets the system pick a free port, which the tests read back through
        // server.getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path has a handler, so the request for none.zip gets the server's 404.
        server.createContext("/ota/pkg.zip", exchange -> {
            exchange.sendResponseHeaders(200, zip.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(zip);
            }
        });
        server.start();

        app = RuntimeEnvironment.getApplication();
        // The roots must be forgotten before the module is built, or URIs would point into an
        // earlier test's data folder.
        forgetFileProviderRoots();
        ReactApplicationContext context = new ReactApplicationContext(app);
        // The module is found by its JavaScript name; if none matches, module stays null and every
        // test fails with a NullPointerException.
        for (NativeModule m : new FilePackage().createNativeModules(context)) {
            if ("FileModule".equals(m.getName())) {
                module = (FileModule) m;
            }
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void aDownloadedPackageIsHashedUnzippedAndRead() throws Exception {
        Settled download = new Settled();
        // The folder "/ota" is taken relative to the app's files folder, which is why the saved
        // file is expected at filesDir/ota/pkg.zip.
        module.downloadFile("http://127.0.0.1:" + server.getAddress().getPort() + "/ota/pkg.zip", "/ota", download);
        ReadableMap saved = (ReadableMap) download.await();
        File zipFile = new File(app.getFilesDir(), "ota/pkg.zip");
        assertEquals("pkg.zip", saved.getString("fileName"));
        assertEquals(zipFile.getAbsolutePath(), saved.getString("absolutePath"));
        assertTrue(saved.getString("filePath"), saved.getString("filePath").startsWith("content://cn.quaravio.silk.fileprovider/"));

        // A file the server does not have is rejected with its HTTP code, and none is kept.
        Settled missing = new Settled();
        module.downloadFile("http://127.0.0.1:" + server.getAddress().getPort() + "/ota/none.zip", "/ota", missing);
        missing.await();
        // Settled.rejected is "code: message", so this prefix checks that the rejection code is
        // "downloadFile".
        assertTrue(missing.rejected, missing.rejected.startsWith("downloadFile: ") && missing.rejected.contains("HTTP 404"));
        assertFalse(new File(app.getFilesDir(), "ota/none.zip").exists());

        Settled md5 = new Settled();
        module.getFileMd5Hash("/ota/pkg.zip", md5);
        // BigInteger with signum 1 reads the digest as positive, and %032x pads it back to 32 hex
        // digits when it starts with zero bits.
        assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(zip))), md5.value);

        // What an earlier extraction left in the target folder is gone afterwards.
        File old = new File(app.getFilesDir(), "ota/unpacked/old.bin");
        // A stale file is planted in the target folder first, so the assertion after unzip shows
        // the folder was emptied before extraction.
        old.getParentFile().mkdirs();
        new FileOutputStream(old).close();
        Settled unzip = new Settled();
        module.unzipFile("/ota/pkg.zip", "/ota/unpacked", unzip);
        // The promise resolves to 0 after a successful extraction.
        assertEquals(0, unzip.value);
        assertFalse(old.exists());

        Settled content = new Settled();
        module.getFileContent("/ota/unpacked/lock/fw.bin", content);
        ReadableArray array = (ReadableArray) content.value;
        assertEquals(firmware.length, array.size());
        for (int i = 0; i < firmware.length; i++) {
            assertEquals(i, array.getInt(i));
        }

        // An empty path names the files folder itself: no file to hash.
        Settled empty = new Settled();
        // An empty path resolves to the files folder, a directory, so the promise is rejected and
        // value stays null.
        module.getFileMd5Hash("", empty);
        assertNull(empty.value);
        assertEquals("getFileMd5Hash", empty.code);
    }

    @Test
    public void anFlvVideoIsConvertedToMp4InAnMp4FolderBesideIt() throws Exception {
        // The clip is copied into a cache subfolder because the converted file is expected in an
        // mp4 folder next to the source, here cacheDir/video/mp4/clip.mp4.
        File flv = new File(app.getCacheDir(), "video/clip.flv");
        flv.getParentFile().mkdirs();
        try (InputStream in = getClass().getResourceAsStream("clip.flv");
             OutputStream out = new FileOutputStream(flv)) {
            out.write(readAll(in));
        }

        Settled converted = new Settled();
        module.convertFLVToMP4(flv.getAbsolutePath(), converted);
        File mp4 = new File(app.getCacheDir(), "video/mp4/clip.mp4");
        assertEquals(mp4.getAbsolutePath(), converted.value);
        try (SeekableByteChannel ch = NIOUtils.readableChannel(mp4)) {
            MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(ch);
            DemuxerTrack video = demuxer.getVideoTracks().get(0);
            assertEquals(Codec.H264, video.getMeta().getCodec());
            // Five frames follow from 0.5 s at 10 frames per second.
            assertEquals(5, video.getMeta().getTotalFrames());
            assertEquals(0.5, video.getMeta().getTotalDuration(), 0.001);
            assertEquals(32, video.getMeta().getVideoCodecMeta().getSize().getWidth());
            assertEquals(Codec.AAC, demuxer.getAudioTracks().get(0).getMeta().getCodec());
        }

        // A converted file is found again without converting.
        long modified = mp4.lastModified();
        // The source is swapped for an empty file: a new conversion could not succeed on it, so a
        // matching path with an unchanged modification time shows the earlier MP4 was reused.
        flv.delete();
        new FileOutputStream(flv).close();
        Settled again = new Settled();
        module.convertFLVToMP4(flv.getAbsolutePath(), again);
        assertEquals(mp4.getAbsolutePath(), again.value);
        assertEquals(modified, mp4.lastModified());

        Settled missing = new Settled();
        // A source that does not exist is rejected with code "convertFLVToMP4".
        module.convertFLVToMP4(new File(app.getCacheDir(), "video/none.flv").getAbsolutePath(), missing);
        assertEquals("convertFLVToMP4", missing.code);
    }

    @Test
    public void aJpgIsConvertedToAGifHandedBackAsBase64() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(12, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File jpg = new File(app.getCacheDir(), "photo.jpg");
        try (OutputStream out = new FileOutputStream(jpg)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        Settled converted = new Settled();
        module.convertJPGToGIF(jpg.getAbsolutePath(), converted);
        ReadableMap map = (ReadableMap) converted.value;
        File gif = new File(map.getString("absolutePath"));
        // Both sides are compared in canonical form so two spellings of the same cache folder
        // still match.
        assertEquals(new File(app.getCacheDir(), "cacheGif").getCanonicalPath(), gif.getParentFile().getCanonicalPath());
        byte[] data = Base64.decode(map.getString("fileData"), Base64.NO_WRAP);
        assertArrayEquals(readAll(new java.io.FileInputStream(gif)), data);
        assertEquals("GIF89a", new String(data, 0, 6, "US-ASCII"));
        // The logical screen is the picture's size, low byte first.
        assertEquals(12, data[6] | data[7] << 8);
        assertEquals(8, data[8] | data[9] << 8);
    }

    @Test
    public void theFirstFrameOfAVideoIsKeptAsJpg() throws Exception {
        File video = new File(app.getCacheDir(), "door.mp4");
        // The file only has to exist; the shadow retriever supplies the frame registered for this
        // path at time 0.
        new FileOutputStream(video).close();
        Bitmap frame = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GREEN);
        ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), 0, frame);

        Settled result = new Settled();
        module.getImageFromVideo(video.getAbsolutePath(), result);
        File jpg = new File(app.getCacheDir(), "framePicture/door.jpg");
        assertTrue(jpg.length() > 0);
        assertTrue(String.valueOf(result.value),
                ((String) result.value).startsWith("content://cn.quaravio.silk.fileprovider/"));

        // A video without a frame to take gives no picture.
        File blank = new File(app.getCacheDir(), "blank.mp4");
        // No frame is registered for this path, so no frame can be taken and no picture is
        // written.
        new FileOutputStream(blank).close();
        Settled none = new Settled();
        module.getImageFromVideo(blank.getAbsolutePath(), none);
        assertEquals("getImageFromVideo", none.code);
        assertFalse(new File(app.getCacheDir(), "framePicture/blank.jpg").exists());
    }

    /**
     * FileProvider keeps each authority's folders in a static cache, while every test here gets
     * its own data folder: forget the last test's.
     */
    static void forgetFileProviderRoots() throws Exception {
        // sCache is a private static field, so it is reached through reflection and cleared on the
        // shared map.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Reads the whole stream in 8 KB chunks and closes it, including streams handed in from the
     * caller.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = input.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        }
    }
}
