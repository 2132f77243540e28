/*
 * Finds a versioned data file and decodes its payload. A stored copy is preferred over the bundled
 * asset when its version header is higher. openAsset reads each candidate's version header, so the
 * stream it returns is already at the compressed payload that readCompressed expects. loadBuffer
 * chains the two and closes the stream. The resolver, when set, decides where the stored copy is
 * looked up for every later call.
 */
package app.assets;

import android.content.Context;

import app.device.StringIntLruCache;
import apollo.download.MimeTypes;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public abstract class AssetLoader {

    public static final StringIntLruCache cache;

    /**
     * When null, openAsset looks for the stored copy in the app's private files directory through
     * getFileStreamPath.
     */
    public static FileResolver resolver;

    // Returns the bundled asset, or the stored file of the same name when its version is newer.
    public static InputStream openAsset(Context ctx, String assetName) {
        InputStream bis = null;
        // Stays 0 if the asset cannot be opened, so a stored file then wins only with version 1 or
        // more; a headerless asset gives -1, so a stored file with version 0 beats it.
        int assetVersion = 0;
        File streamPath = null;
        try {
            bis = ctx.getAssets().open(assetName);
            assetVersion = readVersion(bis);
        } catch (Exception ex) {
        }
        if (resolver != null) {
            streamPath = resolver.resolve(ctx, assetName);
        } else {
            streamPath = ctx.getFileStreamPath(assetName);
        }
        if (streamPath != null && streamPath.isFile()) {
            try {
                FileInputStream fis = new FileInputStream(streamPath);
                // Example: asset version 5 and stored version 7 returns the stored stream and
                // closes the asset; a stored version of 5 or lower keeps the asset.
                if (readVersion(fis) > assetVersion) {
                    MimeTypes.closeQuietly(bis);
                    return fis;
                }
                MimeTypes.closeQuietly(fis);
            } catch (Exception ex) {
            }
        }
        // Null when the asset is missing and no newer stored file exists.
        return bis;
    }

    // Layout: uncompressed length (u16), CRC32 as two u16 halves, then raw deflate data.
    public static ByteBuffer readCompressed(InputStream inputStream) {
        InflaterInputStream inflaterInputStream = null;
        Inflater inflater = new Inflater(true);
        int length;
        try {
            DataInputStream dataInputStream=new DataInputStream(inputStream);
            length=dataInputStream.readUnsignedShort();

            CRC32 crc=new CRC32();
            int unsignedShort=dataInputStream.readUnsignedShort();
            // The first half read is the high 16 bits: halves 0x1234 then 0xABCD give 0x1234ABCD.
            long expectedCrc=(long)dataInputStream.readUnsignedShort()|(long)unsignedShort<<16;
            // The length is at most 65535; readFully throws if the stream inflates to fewer bytes,
            // and the catch turns that into null.
            byte[] data=new byte[length];
            inflaterInputStream=new InflaterInputStream(inputStream,inflater);
            new DataInputStream(inflaterInputStream).readFully(data);
            crc.update(data);

            if (crc.getValue() != expectedCrc) {
                return null;
            }

            return ByteBuffer.wrap(data);
        }catch(Exception e) {
            return null;
        }finally {
            MimeTypes.closeQuietly(inflaterInputStream);
            // Closing the stream does not end an inflater passed to it.
            inflater.end();
        }
    }

    /**
     * Expects a marker byte of 2 and then a big-endian int; any other first byte or a short read
     * gives -1, with the first byte already consumed.
     */
    public static int readVersion(InputStream stream) {
        try {
            if (stream.read() == 2) {
                return new DataInputStream(stream).readInt();
            }
        }
        catch(Exception e) {
        }
        return -1;
    }

    public static ByteBuffer loadBuffer(Context context, String fileName) {
        ByteBuffer buffer = null;
        InputStream inputStream = openAsset(context, fileName);
        if (inputStream != null) {
            buffer = readCompressed(inputStream);
            MimeTypes.closeQuietly(inputStream);
        }
        return buffer;
    }

    public static void setResolver(FileResolver fileResolver) {
        resolver = fileResolver;
    }

    public static interface FileResolver {

        public File resolve(Context ctx, String fileName);
    }

    static {
        cache = new StringIntLruCache(1024);
    }
}
