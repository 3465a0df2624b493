/*
 * Converts media with pure Java libraries. convertFlvToMp4 opens both files as channels and hands
 * an FLVReader and MP4Muxer to remux. remux walks the FLV tags once, turning H.264 tags into
 * start-code video packets and AAC tags into ADTS-framed audio packets. It finishes the MP4 only
 * if a video frame was written, and any failure deletes the output. convertJpgToGif decodes the
 * image to ARGB pixels and writes them as a single GIF frame.
 */
package cn.quaravio.silk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.quaravio.silk.ble.utils.AppLog;

import com.squareup.gifencoder.FloydSteinbergDitherer;
import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;
import com.squareup.gifencoder.MedianCutQuantizer;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.codecs.h264.mp4.AvcCBox;
import org.jcodec.common.AudioCodecMeta;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.flv.FLVReader;
import org.jcodec.containers.flv.FLVTag;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * The media conversions of FileModule. FFmpeg itself needs native libraries; the work is done in
 * Java here: FLV to MP4 moves the H.264 video and AAC audio into an MP4 without re-encoding
 * (JCodec's FLV reader and MP4 muxer), and JPG to GIF writes one GIF frame (Square's gifencoder).
 */
public class FFmpegConverter {
    private static final String TAG = "FFmpegConverter";
    /**
     * The MPEG-4 audio sampling-frequency table, indexed by the 4-bit index in the AAC config:
     * index 4 is 44100 Hz.
     */
    private static final int[] AAC_SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
            22050, 16000, 12000, 11025, 8000, 7350};

    /**
     * Writes the H.264 video and AAC audio of the FLV file to an MP4 file. Other codecs are left
     * out; false (and no output file) when there is no H.264 video or the input can't be read.
     */
    public static boolean convertFlvToMp4(String flvPath, String mp4Path) {
        File mp4File = new File(mp4Path);
        SeekableByteChannel in = null;
        SeekableByteChannel out = null;
        boolean ok = false;
        try {
            in = NIOUtils.readableChannel(new File(flvPath));
            out = NIOUtils.writableChannel(mp4File);
            ok = remux(new FLVReader(in), MP4Muxer.createMP4MuxerToChannel(out));
        } catch (Exception e) {
            AppLog.LOG_E(TAG, "convertFlvToMp4 e -> " + e.toString());
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
        // Runs after both channels are closed, so a half-written MP4 is removed.
        if (!ok) {
            mp4File.delete();
        }
        return ok;
    }

    private static boolean remux(FLVReader reader, MP4Muxer muxer) throws IOException {
        // avcC is the latest video decoder config. newAvcC marks that the config has not yet been
        // put in front of a frame.
        AvcCBox avcC = null;
        boolean newAvcC = false;
        MuxerTrack videoTrack = null;
        // Each video frame is held back one tag, because its duration is only known from the next
        // frame's timestamp.
        Packet pendingVideo = null;
        long pendingDts = 0;
        long firstDts = -1;
        // The duration given to the final frame: the previous frame's duration, or 40 ms when
        // there is only one frame.
        long lastDuration = 40;
        int frameNo = 0;

        byte[] aacConfig = null;
        MuxerTrack audioTrack = null;
        int audioRate = 0;
        int audioFrameNo = 0;

        FLVTag tag;
        while ((tag = reader.readNextPacket()) != null) {
            FLVTag.TagHeader header = tag.getTagHeader();
            if (tag.getType() == FLVTag.Type.VIDEO && header instanceof FLVTag.AvcVideoTagHeader) {
                FLVTag.AvcVideoTagHeader avcHeader = (FLVTag.AvcVideoTagHeader) header;
                ByteBuffer data = tag.getData().duplicate();
                // frame type and codec, AVC packet type, composition time (3 bytes)
                NIOUtils.skip(data, 5);
                // AVC packet type 0 is the sequence header (decoder config) and type 1 a coded
                // frame. Any other type, or a frame before any config, is dropped.
                if (avcHeader.getAvcPacketType() == 0) {
                    avcC = H264Utils.parseAVCCFromBuffer(data);
                    newAvcC = true;
                    continue;
                }
                if (avcHeader.getAvcPacketType() != 1 || avcC == null || !data.hasRemaining()) {
                    continue;
                }
                if (videoTrack == null) {
                    // The picture size comes from the first SPS of the first config; later configs
                    // don't change the track.
                    SeqParameterSet sps = SeqParameterSet.read(avcC.getSpsList().get(0).duplicate());
                    videoTrack = muxer.addVideoTrack(Codec.H264,
                            VideoCodecMeta.createSimpleVideoCodecMeta(H264Utils.getPicSize(sps), ColorSpace.YUV420));
                }
                // Converts the FLV's length-prefixed NAL units into start-code form.
                ByteBuffer annexB = H264Utils.decodeMOVPacket(data, avcC);
                if (newAvcC) {
                    // The muxer takes SPS and PPS from the stream for the MP4's avcC box.
                    annexB = join(H264Utils.avcCToAnnexB(avcC), annexB);
                    newAvcC = false;
                }
                long dts = tag.getPts();
                if (firstDts < 0) {
                    firstDts = dts;
                }
                // Rebases so the first video frame starts at 0: tags at 1200, 1240 and 1280 ms
                // become 0, 40 and 80, giving durations of 40.
                dts -= firstDts;
                if (pendingVideo != null) {
                    // At least 1, so repeated or backward timestamps still give a positive
                    // duration.
                    long duration = Math.max(1, dts - pendingDts);
                    pendingVideo.setDuration(duration);
                    lastDuration = duration;
                    videoTrack.addFrame(pendingVideo);
                }
                // The FLV timestamp is the decoding time in ms; the presentation time adds the
                // composition offset.
                pendingVideo = new Packet(annexB, dts + avcHeader.getCompOffset(), 1000, 0, frameNo++,
                        tag.isKeyFrame() ? Packet.FrameType.KEY : Packet.FrameType.INTER, null, 0);
                pendingDts = dts;
            } else if (tag.getType() == FLVTag.Type.AUDIO && header instanceof FLVTag.AacAudioTagHeader) {
                FLVTag.AacAudioTagHeader aacHeader = (FLVTag.AacAudioTagHeader) header;
                ByteBuffer data = tag.getData().duplicate();
                // sound format byte, AAC packet type
                NIOUtils.skip(data, 2);
                // AAC packet type 0 carries the AudioSpecificConfig. Raw frames before it, or
                // after a config under 2 bytes, are dropped.
                if (aacHeader.getPacketType() == 0) {
                    aacConfig = NIOUtils.toArray(data);
                    continue;
                }
                if (aacConfig == null || aacConfig.length < 2 || !data.hasRemaining()) {
                    continue;
                }
                // The index spans the first two config bytes: config 0x12 0x10 gives (2 << 1) | 0
                // = 4, so 44100 Hz, and channels (0x10 >> 3) & 0x0f = 2.
                int sampleRateIndex = ((aacConfig[0] & 0x07) << 1) | ((aacConfig[1] & 0xff) >> 7);
                if (audioTrack == null) {
                    int channels = ((aacConfig[1] & 0xff) >> 3) & 0x0f;
                    // Indexes 13 to 15 fall back to 44100 Hz. The track is set up from the first
                    // config only.
                    audioRate = sampleRateIndex < AAC_SAMPLE_RATES.length ? AAC_SAMPLE_RATES[sampleRateIndex] : 44100;
                    AudioFormat format = new AudioFormat(audioRate, 16, channels, true, false);
                    audioTrack = muxer.addAudioTrack(Codec.AAC, AudioCodecMeta.fromAudioFormat(format));
                }
                // The MP4 muxer reads the stream parameters from an ADTS header in front of each
                // frame.
                ByteBuffer adts = join(ByteBuffer.wrap(adtsHeader(aacConfig, data.remaining())), data);
                // Audio timing ignores the FLV timestamps. Each AAC frame is 1024 samples, so
                // frame n starts at n × 1024 in sample-rate units; frame 3 at 44100 Hz is at 3072,
                // about 70 ms.
                audioTrack.addFrame(new Packet(adts, (long) audioFrameNo * 1024, audioRate, 1024, audioFrameNo,
                        Packet.FrameType.KEY, null, 0));
                audioFrameNo++;
            }
        }
        // An FLV with audio but no H.264 frame returns false without finish, and the caller then
        // deletes the output.
        if (pendingVideo == null) {
            return false;
        }
        pendingVideo.setDuration(lastDuration);
        videoTrack.addFrame(pendingVideo);
        muxer.finish();
        return true;
    }

    /**
     * The 7-byte ADTS header (MPEG-4, no CRC) of one raw AAC frame, from the AudioSpecificConfig.
     */
    private static byte[] adtsHeader(byte[] config, int payloadLength) {
        int objectType = (config[0] & 0xff) >> 3;
        int sampleRateIndex = ((config[0] & 0x07) << 1) | ((config[1] & 0xff) >> 7);
        int channels = ((config[1] & 0xff) >> 3) & 0x0f;
        // ADTS counts its 7 header bytes in the 13-bit frame length. A 300-byte frame gives 307,
        // stored as 0 in the low two bits of the fourth byte, 0x26 in the fifth and 3 in the top
        // three bits of the sixth (0x7f).
        int frameLength = payloadLength + 7;
        // 0xff and 0xf1 hold the sync word, MPEG-4, layer 0 and no CRC. The profile is object type
        // minus 1, so AAC LC (type 2) gives 1. The trailing bits set buffer fullness to all ones
        // and the raw-block count to 0.
        return new byte[]{
                (byte) 0xff,
                (byte) 0xf1,
                (byte) (((objectType - 1) & 0x03) << 6 | (sampleRateIndex & 0x0f) << 2 | (channels >> 2) & 0x01),
                (byte) ((channels & 0x03) << 6 | (frameLength >> 11) & 0x03),
                (byte) ((frameLength >> 3) & 0xff),
                (byte) ((frameLength & 0x07) << 5 | 0x1f),
                (byte) 0xfc
        };
    }

    private static ByteBuffer join(ByteBuffer first, ByteBuffer second) {
        // Puts duplicates, so the positions of first and second stay as they were; flip makes the
        // result readable from 0.
        ByteBuffer joined = ByteBuffer.allocate(first.remaining() + second.remaining());
        joined.put(first.duplicate());
        joined.put(second.duplicate());
        joined.flip();
        return joined;
    }

    /**
     * Writes the image as a one-frame GIF (256 colours, median cut, Floyd-Steinberg dithering).
     */
    public static boolean convertJpgToGif(Context context, String imagePath, String gifPath) {
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        if (bitmap == null) {
            AppLog.LOG_E(TAG, "convertJpgToGif can't decode " + imagePath);
            return false;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One ARGB int per pixel: a 4000 × 3000 photo needs 12 million ints, about 48 MB.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Recycled once the pixels are copied, before encoding starts.
        bitmap.recycle();

        File gifFile = new File(gifPath);
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(gifFile))) {
            ImageOptions options = new ImageOptions()
                    .setColorQuantizer(MedianCutQuantizer.INSTANCE)
                    .setDitherer(FloydSteinbergDitherer.INSTANCE);
            new GifEncoder(out, width, height, 0)
                    .addImage(pixels, width, options)
                    .finishEncoding();
            return true;
        } catch (IOException e) {
            AppLog.LOG_E(TAG, "convertJpgToGif e -> " + e.toString());
            // try-with-resources has closed the stream before this catch runs, so the partial GIF
            // can be deleted.
            gifFile.delete();
            return false;
        }
    }

    /**
     * Close errors are ignored so the second channel still gets closed and the conversion result
     * stands.
     */
    private static void closeQuietly(SeekableByteChannel channel) {
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException ignored) {
            }
        }
    }
}
