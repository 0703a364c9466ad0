/*
 * Robolectric tests that play real media through ZingMediaPlayer, which is backed by ExoPlayer,
 * and check the calls recorded by Stub. Sources are a generated WAV file, a bundled MP4, a missing
 * file, an empty memory source and a local HTTP stream. Fake decoders are registered with addCodec
 * so that ExoPlayer can find them. Because ExoPlayer works on its own threads, each check first
 * waits with await until the expected record appears. The records helper rewrites the handle to #
 * so that endings can be compared as fixed text.
 */
package com.draririo.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {
    private ZingCoordinator coordinator;

    @Before
    public void launch() {
        Stub.launch();
        coordinator = ZingCoordinator.getInstance();
    }

    /** Runs the main looper and moves the clock until the condition holds (ExoPlayer's threads run meanwhile). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // This is a ten-second wall-clock limit, and the assertion below fails the test once it
        // has passed.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Moving the looper clock 10 ms per round lets timed messages fire, and the short real
            // sleep gives the playback thread time to post its results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    /** Half a second of 16-bit mono PCM at 8 kHz, as a WAV file. */
    private static File wav() throws Exception {
        // At 8000 samples per second, 4000 samples last 500 ms, which is the duration the prepare
        // record later reports.
        int samples = 4000;
        // The buffer holds 44 header bytes plus 2 bytes per 16-bit sample, in little-endian order
        // as WAV requires.
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: 36 more header bytes plus 8000
        // data bytes. The fmt chunk gives PCM, one channel, 8000 Hz, 16000 bytes per second,
        // 2-byte frames and 16 bits per sample.
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(samples * 2);
        // A sine wave with amplitude 8000 fills the data chunk.
        for (int i = 0; i < samples; ++i) b.putShort((short) (Math.sin(i / 10.0) * 8000));
        File file = File.createTempFile("tone", ".wav");
        Files.write(file.toPath(), b.array());
        return file;
    }

    private static String records(long handle) {
        // Joins the player records and replaces the handle with #, e.g. 'preparedNative 20 true 0
        // 0 500' becomes 'preparedNative # true 0 0 500'.
        return String.join("\n", Stub.records("ZingMediaPlayer.")).replace(" " + handle, " #");
    }

    @Test
    public void wavFilePreparesPlaysToTheEndAndIsControlled() throws Exception {
        ZingMediaPlayer player = coordinator.newMediaPlayer(20);
        assertNotNull(player);
        player.prepareUrl(Uri.fromFile(wav()).toString());
        await(() -> records(20).contains("preparedNative"));
        // Audio reports a width and height of 0 and a duration of 500 ms.
        assertTrue(records(20).endsWith("preparedNative # true 0 0 500"));
        player.play();
        await(() -> records(20).contains("finishedNative"));
        ExoPlayer exo = ReflectionHelpers.getField(player, "mPlayer");
        // Reaching the end is reported exactly once.
        assertEquals(1, Stub.records("ZingMediaPlayer.finishedNative 20").size());
        // Playing after the end restarts at 0, which is reported as timestampAvailableNative 0,
        // and sets playWhenReady again.
        player.play();
        assertTrue(records(20).endsWith("finishedNative #\nZingMediaPlayer.timestampAvailableNative # 0"));
        assertTrue(exo.getPlayWhenReady());
        player.pause();
        assertFalse(exo.getPlayWhenReady());
        // seekTo takes seconds: 0.25 becomes ExoPlayer position 250 ms, and getTimestamp returns
        // seconds again.
        player.seekTo(0.25);
        assertEquals(250, exo.getCurrentPosition());
        assertEquals(0.25, player.getTimestamp(), 0.001);
        player.setVolume(0.5f);
        assertEquals(0.5f, exo.getVolume(), 0);
        player.play();
        // stop both pauses playback and rewinds to position 0.
        player.stop();
        assertFalse(exo.getPlayWhenReady());
        assertEquals(0, exo.getCurrentPosition());
        // destroy leaves ExoPlayer in the idle state.
        player.destroy();
        assertEquals(Player.STATE_IDLE, exo.getPlaybackState());
    }

    @Test
    public void missingFileAndEmptyMemorySourceFailToPrepare() throws Exception {
        // A missing file fails to prepare, and all its numbers are 0.
        coordinator.newMediaPlayer(22).prepareUrl(Uri.fromFile(new File("/no/such/file.wav")).toString());
        await(() -> records(22).contains("preparedNative"));
        assertTrue(records(22).endsWith("preparedNative # false 0 0 0"));
        Stub.clear();
        // Without a URL, prepare reads through the open, read and close callbacks. The empty
        // source is opened, read and closed before the failed prepare is reported.
        coordinator.newMediaPlayer(23).prepare();
        await(() -> records(23).contains("preparedNative"));
        assertTrue(records(23).matches("(?s).*openNative # 0.*readNative # \\d+ \\d+.*closeNative #.*preparedNative # false 0 0 0"));
    }

    private static void addCodec(String name, String mime) {
        // Every codec starts with an 8000 Hz mono audio format, which video mimes replace below.
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat(mime, 8000, 1));
        // Video decoders get a 64x48 format, an AVC High profile at level 4 and flexible YUV
        // output.
        if (mime.startsWith("video/")) {
            MediaCodecInfo.CodecProfileLevel high = new MediaCodecInfo.CodecProfileLevel();
            high.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
            high.level = MediaCodecInfo.CodecProfileLevel.AVCLevel4;
            capabilities.setMediaFormat(MediaFormat.createVideoFormat(mime, 64, 48))
                    .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] { high })
                    .setColorFormats(new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible });
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities.build()).build());
        // The fake decoder copies each input buffer to its output unchanged.
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(64 * 48 * 2, 64 * 48 * 2, (in, out) -> out.put(in)));
        // ExoPlayer caches its decoder lookups, so the cache is cleared for the new codec to be
        // seen.
        MediaCodecUtil.clearDecoderInfoCache();
    }

    @Test
    public void videoReportsSizeBindsTextureAndCountsFrames() throws Exception {
        addCodec("c2.android.avc.decoder", "video/avc");
        File file = File.createTempFile("video", ".mp4");
        Files.copy(getClass().getResourceAsStream("/media/red-64x48.mp4"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ZingMediaPlayer player = coordinator.newMediaPlayer(21);
        player.prepareUrl(Uri.fromFile(file).toString());
        await(() -> records(21).contains("preparedNative"));
        // The video creates its texture before the prepare, which reports 64 by 48 and 1000 ms.
        assertTrue(records(21).endsWith("createVideoTextureNative #\nZingMediaPlayer.preparedNative # true 64 48 1000"));
        player.play();
        // Playback runs until ExoPlayer reaches STATE_ENDED before the texture is checked.
        await(() -> ((ExoPlayer) ReflectionHelpers.getField(player, "mPlayer")).getPlaybackState() == Player.STATE_ENDED);
        // As with the camera, updateTexture stays false until a frame is available and is true
        // once after it.
        assertFalse(player.updateTexture());
        Stub.frameAvailable(player);
        assertTrue(player.updateTexture());
        assertTrue(records(21).endsWith("frameAvailableNative #\nZingMediaPlayer.setTransformNative #" + Stub.ROWS));
    }

    @Test
    public void liveStreamReportsUnknownDurationAsMinusOne() throws Exception {
        addCodec("c2.android.aac.decoder", "audio/mp4a-latm");
        CountDownLatch end = new CountDownLatch(1);
        // Port 0 asks the system for any free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> { // 4 s of ADTS audio, then the stream stays open
            // A length of 0 makes HttpServer send a chunked body, so the response has no known
            // length.
            exchange.sendResponseHeaders(200, 0);
            getClass().getResourceAsStream("/media/tone.aac").transferTo(exchange.getResponseBody());
            exchange.getResponseBody().flush();
            // Holding the exchange open until the latch is released keeps the stream live while it
            // is being prepared.
            try { end.await(); } catch (InterruptedException e) { }
            exchange.close();
        });
        server.start();
        try {
            coordinator.newMediaPlayer(25).prepareUrl("http://localhost:" + server.getAddress().getPort() + "/live.aac");
            await(() -> records(25).contains("preparedNative"));
            // An unknown duration is reported as -1.
            assertTrue(records(25).endsWith("preparedNative # true 0 0 -1"));
        } finally {
            // Releasing the latch first lets the handler finish before the server stops.
            end.countDown();
            server.stop(0);
        }
    }

    @Test
    public void softwareCodecPreferenceKeepsSoftwareVideoDecoders() throws Exception {
        addCodec("OMX.vendor.avc.decoder", "video/avc");
        addCodec("OMX.google.h264.decoder", "video/avc");
        addCodec("c2.android.avc.decoder", "video/avc");
        addCodec("OMX.vendor.hevc.decoder", "video/hevc");
        addCodec("OMX.vendor.aac.decoder", "audio/mp4a-latm");
        ZingMediaPlayer player = coordinator.newMediaPlayer(24);
        // CodecSelector is an inner class, so it is built from the player. Passing true asks for
        // software decoders.
        MediaCodecSelector soft = player.new CodecSelector(true), all = player.new CodecSelector(false);
        // When software is preferred, only the two software AVC decoders remain, while the full
        // selector keeps all three.
        assertEquals(List.of("OMX.google.h264.decoder", "c2.android.avc.decoder"), names(soft, "video/avc"));
        assertEquals(3, names(all, "video/avc").size());
        // With no software HEVC decoder available, the vendor one is still returned, and audio is
        // left unfiltered.
        assertEquals(List.of("OMX.vendor.hevc.decoder"), names(soft, "video/hevc"));
        assertEquals(List.of("OMX.vendor.aac.decoder"), names(soft, "audio/mp4a-latm"));
    }

    private static List<String> names(MediaCodecSelector selector, String mime) throws Exception {
        // Lists the decoder names for the mime with neither secure nor tunneled decoding required.
        return selector.getDecoderInfos(mime, false, false).stream().map(i -> i.name).collect(Collectors.toList());
    }
}
