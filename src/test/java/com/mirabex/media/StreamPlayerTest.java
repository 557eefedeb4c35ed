/*
 * Plays short real MP3 and AAC files through StreamPlayer, either from a local HTTP server that
 * speaks ICY or from a file path. It checks the PCM that reaches Robolectric's AudioTrack shadow.
 * A shadow listener collects the written bytes and the output format. The player's callbacks count
 * audio starts, release a latch when audio stops and add a permit on each error.
 */
package com.mirabex.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.axhive.utils.HandlerWithDelayInterface;
import com.axhive.utils.TesterApp;
import com.axhive.utils.TesterServiceAccessor;
import com.axhive.logging.LogFactory;
import com.axhive.logging.SaveLastLogger;
import com.mirabex.media.utils.NetworkReconectingStream;
import com.mirabex.media.utils.NetworkStreamProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class StreamPlayerTest {
    private static final String MEDIA = "src/test/resources/media/";
    /** Stereo 44100 Hz, 4 s: 155 MP3 frames of 1152 samples, 174 AAC frames of 1024. */
    private static final int MP3_BYTES = 155 * 1152 * 4;
    /**
     * Each 16-bit stereo sample takes 4 bytes: 155 × 1152 × 4 = 714240 bytes for the MP3 and 174 ×
     * 1024 × 4 = 712704 for the AAC.
     */
    private static final int AAC_BYTES = 174 * 1024 * 4;

    private final Context context = RuntimeEnvironment.getApplication();
    private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    private final AtomicInteger format = new AtomicInteger();
    private final AtomicInteger started = new AtomicInteger();
    private final CountDownLatch ended = new CountDownLatch(1);
    private final Semaphore failed = new Semaphore(0);
    private ServerSocket server;
    private NetworkReconectingStream stream;

    /**
     * Runs on the player's thread for every AudioTrack write; pcm is locked because the test
     * thread reads it.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, audioFormat) -> {
        synchronized (pcm) {
            pcm.write(data, 0, data.length);
        }
        // Packs rate and channel count into one number: 44100 Hz stereo gives 441002.
        format.set(audioFormat.getSampleRate() * 10 + audioFormat.getChannelCount());
    };

    @Before
    public void listen() {
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void closeServer() throws IOException {
        // The shadow keeps listeners statically, so this one is removed after each test to stop
        // later tests from writing into this instance.
        ShadowAudioTrack.removeAudioDataListener(listener);
        if (stream != null) {
            stream.close();
        }
        if (server != null) {
            server.close();
        }
    }

    interface Response {
        void write(int connection, OutputStream out) throws Exception;
    }

    /** Answers each connection on 127.0.0.1; the url of the server. */
    private String serve(Response response) throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            // Connections are served one at a time and numbered from 0. The socket closes when
            // response returns, which the player sees as the end of the stream. Any exception ends
            // the thread, including accept failing once the server is closed.
            for (int connection = 0; ; connection++) {
                try (Socket socket = server.accept()) {
                    response.write(connection, socket.getOutputStream());
                } catch (Exception e) {
                    return;
                }
            }
        });
        // A daemon thread, so one blocked in accept or in a held response does not keep the JVM
        // alive.
        thread.setDaemon(true);
        thread.start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/stream";
    }

    /** The header, then the audio with an ICY metadata block after every metaInt bytes. */
    private static void icy(OutputStream out, String type, byte[] audio, int from, int to, int metaInt) throws IOException {
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nicy-metaint: " + metaInt + "\r\n\r\n")
            .getBytes(StandardCharsets.US_ASCII));
        for (int block = 0; from < to; block++) {
            int length = Math.min(metaInt, to - from);
            out.write(audio, from, length);
            from += length;
            // A last block shorter than metaInt gets no metadata byte. With metaInt 4000 and 10000
            // bytes, the stream is 4000 bytes then 0, 4000 then the title, and finally 2000 bytes
            // alone.
            if (length == metaInt) {
                // The length byte counts 16-byte units: even blocks send 0, and odd blocks send 1
                // followed by exactly 16 bytes of title.
                out.write(block % 2);
                if (block % 2 == 1) {
                    out.write("StreamTitle='A';".getBytes(StandardCharsets.US_ASCII));
                }
            }
        }
        out.flush();
    }

    private StreamPlayer play(String url, int maxErrors, boolean reconnectAtEnd) {
        return play(url, maxErrors, reconnectAtEnd, -1);
    }

    private StreamPlayer play(String url, int maxErrors, boolean reconnectAtEnd, int targetSampleRate) {
        // Posted work runs at once and the delay is ignored, so any waits seen in these tests come
        // from the playback code itself.
        HandlerWithDelayInterface handler = (runnable, delay) -> {
            if (runnable != null) {
                runnable.run();
            }
        };
        StreamPlayer player = new StreamPlayer(new AudioTrackPool(), targetSampleRate, 2, context, handler);
        player.setOnAudioStarted(started::incrementAndGet);
        player.setOnAudioStoppedOnError(ended::countDown);
        player.setOnError(failed::release);
        stream = new NetworkReconectingStream(new NetworkStreamProvider(url, maxErrors, context), reconnectAtEnd);
        player.play(stream, StreamPlayer.HQ_AUDIO_MODE);
        return player;
    }

    private void assertPlayedWhole(int expectedBytes) throws InterruptedException {
        // ended counts down through onAudioStoppedOnError, which also fires when a stream that
        // does not reconnect simply runs out.
        assertTrue(ended.await(30, TimeUnit.SECONDS));
        assertEquals(441002, format.get());
        // The end of stream drops the last input buffer read (2048 bytes: under 5 frames).
        assertTrue("" + pcm.size(), pcm.size() <= expectedBytes && pcm.size() >= expectedBytes - 5 * 4608);
        // Exactly one start, even in the reconnect test, so reconnecting must not report a second
        // start.
        assertEquals(1, started.get());
    }

    @Test
    public void mp3StreamWithMetadataPlaysWhole() throws Exception {
        byte[] mp3 = Files.readAllBytes(Paths.get(MEDIA + "tone.mp3"));
        play(serve((connection, out) -> icy(out, "audio/mpeg", mp3, 0, mp3.length, 4000)), 3, false);
        assertPlayedWhole(MP3_BYTES);
    }

    @Test
    public void aacStreamWithMetadataPlaysWhole() throws Exception {
        byte[] aac = Files.readAllBytes(Paths.get(MEDIA + "tone.aac"));
        play(serve((connection, out) -> icy(out, "audio/aac", aac, 0, aac.length, 1000)), 3, false);
        assertPlayedWhole(AAC_BYTES);
    }

    @Test
    public void filesByPathPlayWhole() throws Exception {
        play(new File(MEDIA + "tone.aac").getAbsolutePath(), 3, false);
        assertPlayedWhole(AAC_BYTES);
    }

    @Test
    public void droppedConnectionsAndBriefOutagesAreReconnectedAndPlaybackGoesOn() throws Exception {
        byte[] mp3 = Files.readAllBytes(Paths.get(MEDIA + "tone.mp3"));
        // Adding 7 to a third makes three parts reach at least the file's length, so connections
        // 0, 2 and 4 together send all of it.
        int third = mp3.length / 3 + 7;
        // Each part of the stream is followed by an outage of one refused connection.
        String url = serve((connection, out) -> {
            // Odd connections get a 503 and no audio, which puts one refused attempt between each
            // pair of parts.
            if (connection % 2 == 1) {
                out.write("HTTP/1.0 503 Busy\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            icy(out, "audio/mpeg", mp3, connection / 2 * third, Math.min(mp3.length, (connection / 2 + 1) * third), 4000);
            // Closing after the last part makes the reconnects started by reconnectAtEnd fail,
            // which ends playback and fires the onError checked below.
            if (connection == 4) {
                server.close();
            }
        });
        play(url, 2, true);

        assertPlayedWhole(MP3_BYTES);
        assertTrue(failed.tryAcquire(5, TimeUnit.SECONDS));
    }

    @Test
    public void unknownContentAndUnreachableUrlFireOnError() throws Exception {
        play(serve((connection, out) -> icy(out, "text/html", new byte[10], 0, 10, 4000)), 3, false);
        assertTrue(failed.tryAcquire(10, TimeUnit.SECONDS));

        // Binding and then closing a socket yields a port with no listener, so every connect to it
        // is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        String url = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        long start = System.currentTimeMillis();
        play(url, 3, false);
        assertTrue(failed.tryAcquire(20, TimeUnit.SECONDS));
        // Three attempts about 2 s apart take at least 4 s; the 100 ms allows for timer slack.
        assertTrue(System.currentTimeMillis() - start >= 2 * 2000 - 100);
        String logs = ((SaveLastLogger) LogFactory.getBy(LogFactory.LogNames.SAVE_LAST)).getLastLogs();
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of connect-failure lines for this url. That is one line per attempt, matching
        // maxErrors of 3.
        assertEquals(3, logs.split("Can`t connect to url=" + url, -1).length - 1);
    }

    @Test
    public void stopDuringABlockedReadOrBeforeTheServerAnswersLeavesThePlayerStopped() throws Exception {
        byte[] mp3 = Files.readAllBytes(Paths.get(MEDIA + "tone.mp3"));
        CountDownLatch hold = new CountDownLatch(1);
        CountDownLatch silent = new CountDownLatch(1);
        String url = serve((connection, out) -> {
            if (connection == 0) {
                // Connection 0 sends 20000 bytes and then holds the socket open, so the player
                // blocks in a read it cannot finish.
                icy(out, "audio/mpeg", mp3, 0, 20000, 4000);
                hold.await();
            } else {
                silent.await();
            }
        });
        StreamPlayer player = play(url, 3, false);
        // Waits up to 5 s for the first PCM, then 300 ms more, so playback is under way before
        // stop.
        for (int i = 0; i < 100 && pcm.size() == 0; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(300);

        player.stop();
        // Released only after stop, so stop itself must return while the read is still blocked;
        // the single server thread can then accept the next connection.
        hold.countDown();
        assertTrue(player.getStopped());
        assertTrue(pcm.size() > 0);

        // Connection 1 never gets a header, so this stop comes before the server answers, and no
        // onError may follow.
        player = play(url, 3, false);
        Thread.sleep(300);
        player.stop();
        assertTrue(player.getStopped());
        assertFalse(failed.tryAcquire(2, TimeUnit.SECONDS));
        silent.countDown();
    }

    @Test
    public void aSampleRateTheStreamNeverHasEndsPlaybackAfterItsAttempts() throws Exception {
        byte[] mp3 = Files.readAllBytes(Paths.get(MEDIA + "tone.mp3"));
        String url = serve((connection, out) -> {
            // With no icy-metaint header the bytes are plain audio. The file repeats until a write
            // fails once the player closes the socket.
            out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            while (true) {
                out.write(mp3);
            }
        });
        // The file is 44100 Hz, so a target of 22050 never matches, and playback ends with nothing
        // written to the AudioTrack.
        play(url, 3, true, 22050);

        assertTrue(ended.await(20, TimeUnit.SECONDS));
        assertEquals(0, pcm.size());
    }

    @Test
    public void saveStreamFromTheTesterServiceSavesTheBytesRead() throws Exception {
        TesterApp.install(TesterServiceAccessor.SAVE_STREAM);
        TesterServiceAccessor.get().checkAndStartService();
        // Runs the queued main-looper work, including the service connection, before playback
        // starts.
        shadowOf(Looper.getMainLooper()).idle();

        play(new File(MEDIA + "tone.mp3").getAbsolutePath(), 3, false);
        assertTrue(ended.await(30, TimeUnit.SECONDS));
        TesterServiceAccessor.get().stop();

        // Exactly one file is saved under streams in the external files dir, and it matches the
        // played file byte for byte.
        File[] saved = new File(context.getExternalFilesDir(null), "streams").listFiles();
        assertEquals(1, saved.length);
        assertArrayEquals(Files.readAllBytes(Paths.get(MEDIA + "tone.mp3")), Files.readAllBytes(saved[0].toPath()));
    }
}
