/*
 * Plays a packetized audio stream on a worker thread. play() starts run(), which picks a decoder
 * from the content type and probes sample rate and channels when none were given. It then fills an
 * input buffer through fillBuffer(), decodes each fill into one of three reusable sample items and
 * hands each item to a WavePlayer. A semaphore and a shared list return played items, so decoding
 * blocks once all three are queued. The volatile stopped and stopping flags are shared between the
 * worker and stop(), which interrupts and joins the worker.
 */
package com.mirabex.media;

import android.content.Context;
import android.os.Build;

import com.mirabex.media.decoder.Decoder;
import com.mirabex.media.decoder.DecoderFactory;
import com.mirabex.media.utils.BasePacketInputStream;
import com.mirabex.media.utils.packets.DataPacketType;
import com.mirabex.media.utils.packets.EndOfStreamPacketType;
import com.mirabex.media.utils.packets.FatalPacketType;
import com.mirabex.media.utils.packets.ReconnectedPacketType;
import com.axhive.logging.LogFactory;
import com.axhive.utils.HandlerWithDelayInterface;
import com.axhive.utils.ReusedBufferManager;
import com.axhive.utils.StringUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;

public class StreamPlayer implements Runnable, StoppedState
{

	private static final int TIMEOUT = 6000;
	private static final boolean SET_TK5_USER_AGENT = false;
	private static final boolean SET_EMPTY_USER_AGENT = false;

	/**
	 * Format codes returned by getStreamType and switched on by getDecoderType; an unknown format
	 * leads run() to stop and post onError.
	 */
	public final static int UNKNOWN_FORMAT = 4;
	public final static int MP3_FORMAT = 3;
	public final static int AAC_FORMAT = 2;
	public final static int AACP_FORMAT = 1;
	/**
	 * Audio mode values given to play() and forwarded by run() to the probe.
	 */
	public final static int HQ_AUDIO_MODE = 1;
	public final static int LQ_AUDIO_MODE = 2;
	/**
	 * Budget of prepare passes in run(): the counter drops at the start of each pass, so with 20 a
	 * stream that keeps failing gets 20 passes before run() gives up.
	 */
	public final static int TRIES_COUNT = 20;

	/**
	 * Static, so the switch is shared by every player; it only gates verbose logging.
	 */
	private static boolean DEBUG_MODE = false;
	public static boolean isDebug(){
		return DEBUG_MODE;
	}

	public static void setDebug(final boolean debug){
		DEBUG_MODE = debug;
	}

	private static final boolean DECODER_ADDITIONAL_LOGS = false;

	/**
	 * Matched in getStreamType with case-sensitive equals, so a value such as "audio/AAC" or one
	 * carrying parameters falls to UNKNOWN_FORMAT.
	 */
	public static String TYPE_AAC = "audio/aac";
	public static String TYPE_AACP = "audio/aacp";
	public static String TYPE_MPEG = "audio/mpeg";
	public static String TYPE_MP3 = "audio/mp3";

	private AudioTrackPool audioTrackPool;
	/**
	 * A value of -1 in either target makes run() probe the stream for its real rate and channel
	 * count.
	 */
	private int targetSampleRate;
	private int targetChannelCount;
	private Thread thread;
	private BasePacketInputStream inputStream;
	private int audioMode;
	private Runnable onAudioStarted;
	/**
	 * Counts down samples still to play before onAudioStarted fires; run() sets it to sampleRate *
	 * 6 and moves it to -1 after firing, so the callback runs at most once per run.
	 */
	private int onAudioStartedSamplesCounter;
	private ProbeModule probeModule;
	private DecoderFactory decoderFactory;
	private StartFinder startFinder;
	private Runnable onError = null;
	private Runnable onDecodeError = null;
	private Runnable onAudioStoppedOnError;
	/**
	 * Volatile because stop() and the getters read and write these flags from threads other than
	 * the worker.
	 */
	private volatile boolean stopping = false;
	private volatile boolean stopped = true;
	private WavLogWriter wavLog = null;
	/**
	 * Static and off by default; when on, run() gathers decoded samples into a WavLogWriter and
	 * writes them out once more than WAV_LOG_FILE_SIZE samples have gathered.
	 */
	private static boolean WAV_LOG_FILE = false;
	private static int  WAV_LOG_FILE_SIZE = 1024000;
	private WavePlayer wavePlayer;

	private Context context;
	/**
	 * Error callbacks are posted through this handler with a one-second delay instead of being run
	 * on the worker thread.
	 */
	private HandlerWithDelayInterface handler;

	//*****************************************************************************************
	/*
	 * Constructor
	 */
	public StreamPlayer(AudioTrackPool audioTrackPool, int targetSampleRate, int targetChannelCount,
						Context pContext, HandlerWithDelayInterface pHandler)
	{
		this.audioTrackPool = audioTrackPool;

		this.targetSampleRate = targetSampleRate;
		this.targetChannelCount = targetChannelCount;

		this.decoderFactory = new DecoderFactory();
		this.probeModule = new ProbeModule();
		this.startFinder = new StartFinder();
		// Keeping the application context rather than the given one means the player does not hold
		// on to a shorter-lived component.
		this.context=pContext.getApplicationContext();
		this.handler=pHandler;
	}

	//*****************************************************************************************
	private Runnable reopenStream;
	/**
	 * Reads enough bytes to top the decoder's input back up to inputBufferSize, after the bytes
	 * the decoder still holds, and returns how many were read. It returns 0 without reading when
	 * the decoder needs no refill. For inputBufferSize 4096 with 1000 bytes left, needBytes is
	 * 3096, and reads repeat until 3096 have arrived. A negative result ends reading: -2 for end
	 * of stream, -1 for any other unexpected packet type. A stop request breaks out early with the
	 * count read so far.
	 */
	private int fillBuffer( BasePacketInputStream inputStream, final byte[] buffer, Decoder decoders, int inputBufferSize )
			throws IOException, InterruptedException
	{
		final int leftBytesAfterLastDecode = decoders.getLeftBytesAfterLastDecode();
		int needBytes = inputBufferSize - leftBytesAfterLastDecode;
		boolean needRefillBufferAfterLastDecode = decoders.isNeedRefillBufferAfterLastDecode();
		int actuallyReadBytes = 0;
		if(needRefillBufferAfterLastDecode){
			// A non-positive need means the decoder reports at least a full buffer left; 8192 is
			// then used as the amount to read.
			if(needBytes<=0){
				final String message = "needBytes = " + needBytes + " inputBufferSize = " + inputBufferSize + " getLeftBytesAfterLastDecode() = " + leftBytesAfterLastDecode +
						". Can't read such amount of bytes. Will try to use 8192, but here is some problem for sure.";
				LogFactory.get().e(StreamPlayer.class, message);
				needBytes = 8192;
			}
			if(DEBUG_MODE) LogFactory.get().i(StreamPlayer.class, "need refill " + needBytes + " rest " + leftBytesAfterLastDecode);
			// first read till buffer is filled completely
			int readed = 0;
			do
			{
				// Checked before each read so stop() ends the loop without waiting for the full
				// amount.
				if( ( stopped ) || ( stopping ) )
				{
					break;
				}

				// Copied into finals because the anonymous reader can only capture effectively
				// final locals; each read continues at offset totalRead for the remaining
				// finalNeedBytes - totalRead bytes.
				final int totalRead = actuallyReadBytes;
				final int finalNeedBytes = needBytes;
				readed = new InterruptableRead<Integer, IOException>()
				{
					@Override
					protected Integer read() throws IOException
					{
						int tmpReaded = 0;
						if( ( inputStream != null ) && ( buffer != null ) )
						{
							BasePacketInputStream.ReadResult res;
							// Reconnect packets are skipped by reading again, so only data, fatal,
							// end-of-stream or other packets leave this loop.
							do
							{
								res = inputStream.read( buffer, totalRead, finalNeedBytes - totalRead );
								if( res.getPacketType().getClass() == ReconnectedPacketType.class )
								{
									LogFactory.get().w(ProbeModule.class, "Ignoring reconnectPacket because it should not appears here");
								}
								else if( res.getPacketType().getClass() == DataPacketType.class )
								{
									tmpReaded = res.second;
								}
								else if( res.getPacketType().getClass() == FatalPacketType.class )
								{
									// A fatal packet still reports its byte count, so the outer
									// loop keeps its data, but onError is posted as well.
									tmpReaded = res.second;
									fireOnError();
								}
								else if( res.getPacketType().getClass() == EndOfStreamPacketType.class )
								{
									LogFactory.get().w(ProbeModule.class, "End of Stream packet.");
									tmpReaded = -2;
								}
								else
								{
									LogFactory.get().w(ProbeModule.class, "Found " + res.getPacketType() + " packet.");
									tmpReaded = -1;
								}
							} while( res.getPacketType().getClass() == ReconnectedPacketType.class );
						}
						return tmpReaded;
					}
				}.get().intValue();

				// Zero bytes only logs; the loop keeps reading until needBytes is reached or a
				// stop is seen.
				if(readed==0){
					LogFactory.get().e(StreamPlayer.class, "Actually read 0 bytes!!!");
				}

				// Passed straight up so run() treats it as a fill error and posts
				// onAudioStoppedOnError.
				if( readed < 0 )
				{
					LogFactory.get().e(StreamPlayer.class, "Actually read less zero bytes!!!");
					return readed;
				}
				actuallyReadBytes += readed;
				if(DEBUG_MODE) LogFactory.get().i(StreamPlayer.class, "needBytes: " + needBytes + " read: " + actuallyReadBytes);
			}
			while( actuallyReadBytes < needBytes );
		} else {
			if(DEBUG_MODE) LogFactory.get().i(StreamPlayer.class, "not need refill " + needBytes + " rest " + leftBytesAfterLastDecode);
		}
		return actuallyReadBytes;
	}

	//*****************************************************************************************
	/*
	 * Play stream on separate thread
	 */
	public void play( BasePacketInputStream pInputStream, final int pAudioMode )
	{
		// Fields read by run() on the new thread; Thread.start() makes these writes visible to it.
		inputStream = pInputStream;
		audioMode = pAudioMode;
		// Cleared before the thread starts, so that a stop() right after play() stops it.
		stopped = false;
		thread = new Thread( this, "streamPlayer" );
		thread.start();

	}

	/**
	 * Maps the content type to a format code; only exact matches of the four TYPE_ strings are
	 * recognised, so "audio/mp3" and "audio/mpeg" both give MP3_FORMAT, while anything else,
	 * including null or empty, gives UNKNOWN_FORMAT.
	 */
	private int getStreamType(String contentType){
		final int streamType;

		LogFactory.get().i(StreamPlayer.class, "contentType = '" + contentType + "'");

		final boolean isEmptyContentType = StringUtils.isEmpty(contentType);

		if( ! isEmptyContentType )
		{
			LogFactory.get().i(StreamPlayer.class, "contentType = '" + contentType + "'");
			if( TYPE_AAC.equals(contentType) ) //"audio/aac"
			{ 
				streamType = AAC_FORMAT;
			}
			else if( TYPE_AACP.equals(contentType) ) //"audio/aacp"
			{ 
				streamType = AACP_FORMAT;
			}
			else if( ( TYPE_MPEG.equals(contentType) ) || ( TYPE_MP3.equals(contentType) ) ) //"audio/mpeg", "audio/mp3"
			{ 
				streamType = MP3_FORMAT;
			}
			else
			{
				LogFactory.get().e(StreamPlayer.class, "unknown contentType = '" + contentType + "'");
				streamType = UNKNOWN_FORMAT;
			}
		}
		else
		{
			// Only the log message differs between these branches; each of them ends in
			// UNKNOWN_FORMAT.
			if( contentType == null )
			{
				LogFactory.get().e(StreamPlayer.class, "contentType is null");
			}
			else
			{
				if( "".equals(contentType) )
				{
					LogFactory.get().e(StreamPlayer.class, "unknown contentType is empty ('" + contentType + "')");
				}
				else
				{
					LogFactory.get().e(StreamPlayer.class, "unknown contentType2 = '" + contentType + "'");
				}
			}
			streamType = UNKNOWN_FORMAT;
		}

		return streamType;
	}

	/**
	 * Turns a format code into the numeric type given to DecoderFactory.createDecoder: 4 for
	 * unknown, 1 for both AAC variants, 2 for MP3 and -1 for any code outside the switch.
	 */
	private int getDecoderType( final int streamType, int audioMode )
			throws IOException, InterruptedException
	{
		final int decoderType;

		switch( streamType )
		{
			case UNKNOWN_FORMAT:
			{
				decoderType = 4;
				LogFactory.get().i(StreamPlayer.class, "unknown format, for cpu=" + Build.CPU_ABI);
				break;
			}
			case AACP_FORMAT:
			case AAC_FORMAT:
			{
				decoderType = 1;
				LogFactory.get().i(StreamPlayer.class, "use ffmpeg-aac, for cpu=" + Build.CPU_ABI);
				break;
			}
			case MP3_FORMAT:
			{
				decoderType = 2;
				LogFactory.get().i(StreamPlayer.class, "use ffmpeg-mp3, for cpu=" + Build.CPU_ABI);
				break;
			}
			default:
			{
				LogFactory.get().e(StreamPlayer.class, "unknown streamType = " + streamType);
				decoderType = -1;
			}
		}

		return decoderType;
	}

	//*****************************************************************************************
	/*
	 * Stream player loop
	 */
	public void run()
	{
		// Stays null until the decoder is created; finally only touches it when releaseDecoder is
		// true.
		Decoder decoders = null;
		// true while the decoder is initialized and has to be released on exit
		boolean releaseDecoder = false;

		// Already cleared by play() so that stop() can tell this thread is running; the finally
		// block sets it back only after cleanup.
		stopped = false;
		try
		{
			final byte[] buffer;

			final int inputBufferSize;
			final int decoderType;
			final int streamType;

			final int targetSampleRate;
			final int targetChannels;
			final int audioStartedThreshold;

			try
			{
				// Interruption here ends the run quietly; any other exception posts onError.
				streamType = getStreamType( inputStream.getContentType() );
				decoderType = getDecoderType( streamType, audioMode );
			}
			catch( InterruptedException e )
			{
				return;
			}
			catch( Exception e )
			{
				LogFactory.get().e(StreamPlayer.class, "Can't get decoder type", e);
				fireOnError();
				return;
			}
			// An unrecognised content type cannot be decoded, so the run ends before any probing
			// or decoder creation.
			if( decoderType == 4 )
			{
				LogFactory.get().e(StreamPlayer.class, "Decoder type is UNKNOWN");
				fireOnError();
				return;
			}

			targetSampleRate = this.targetSampleRate;
			targetChannels = this.targetChannelCount;
			if((targetSampleRate != -1) && (targetChannels != -1))
			{
				LogFactory.get().i(StreamPlayer.class, String.format("targetSampleRate: %d, targetChannels: %d", this.targetSampleRate, this.targetChannelCount));
			}

			int channelsCount = targetChannels;
			int sampleRate = targetSampleRate;

			// If stop() already interrupted the thread, the whole playback block is skipped and
			// finally still runs.
			if( !Thread.interrupted() )
			{
				if((targetChannels == -1) || (targetSampleRate == -1))
				{
					ProbeModule.StreamInfo streamInfo;
					try
					{
						// Writing is paused and the position saved so the probe can read ahead and
						// the same bytes are replayed to the decoder afterwards; finally restores
						// both even when the probe is interrupted.
						inputStream.pauseWriting( true );
						inputStream.savePosition();
						streamInfo = probeModule.getStreamInfo( decoderFactory, streamType , audioMode, inputStream, targetSampleRate, targetChannels, onError, onAudioStoppedOnError, this );
					}
					catch( InterruptedException e )
					{
						return;
					}
					finally
					{
						inputStream.restorePosition();
						inputStream.pauseWriting( false );
					}
					// A null result means the probe found no usable format; the run ends here, and
					// any error reporting is left to the probe, which received the callbacks.
					if( streamInfo != null )
					{
						channelsCount = streamInfo.getChannels();
						sampleRate = streamInfo.getSampeRate();
					}
					else
					{
						return;
					}
				}

				// At 44100 Hz the threshold is 264600; the channel count is not part of it.
				audioStartedThreshold = sampleRate * 6; // onAudioStarted is fired once this many samples have been processed
				this.onAudioStartedSamplesCounter = audioStartedThreshold;

				decoders = decoderFactory.createDecoder( decoderType );

				// A failed init posts onAudioStoppedOnError and returns before releaseDecoder is
				// set, so finally does not release the decoder.
				if( !decoders.init(-1, false) )
				{
					this.handler.postDelayed( onAudioStoppedOnError, 1000 );
					LogFactory.get().i(StreamPlayer.class, "can't init AACDecoder (" + decoders.getClass() + ")");
					return;
				}
				releaseDecoder = true;

				if( WAV_LOG_FILE )
				{
					wavLog = new WavLogWriter( sampleRate, (short) channelsCount );
				}

				wavePlayer = null;
				inputBufferSize = decoders.getInputBufferSize();
				// Taken from the shared ReusedBufferManager rather than allocated, and sized to
				// the decoder's input; every fill in this run writes into it.
				buffer = ReusedBufferManager.get().getOrCreateOrUpdateBuffer( 100, inputBufferSize, true ).getBuffer();

				int tryReopenStream = TRIES_COUNT; // number how much we many try open stream or reinit decoder
				// Each pass fills the buffer and tries to prepare the decoder from it. A failed
				// prepare or a format mismatch re-initialises the decoder and loops. A successful
				// one enters the inner playback loop, which only leaves via break RETRY.
				RETRY:
				do
				{
					--tryReopenStream;
					int fillResult;
					try
					{
						fillResult = fillBuffer( inputStream, buffer, decoders, inputBufferSize );
					}
					catch( IOException e )
					{
						LogFactory.get().e(StreamPlayer.class, "Can't fill buffer", e);
						fireOnError();
						break RETRY;
					}
					catch( InterruptedException e )
					{
						break RETRY;
					}
					// -2 for end of stream and -1 for an unexpected packet both end the run with
					// onAudioStoppedOnError.
					if( fillResult < 0 )
					{
						LogFactory.get().e(StreamPlayer.class, "Fill error " + fillResult);
						handler.postDelayed( onAudioStoppedOnError, 1000 );
						break RETRY;
					}

					if( Thread.interrupted() )
					{
						break RETRY;
					}

					// The channels and rate the decoder reports after prepare are compared next
					// against the target or probed values.
					boolean prepared = decoders.prepare( buffer, fillResult );

					if( Thread.interrupted() )
					{
						break RETRY;
					}

					if( ! prepared )
					{
						if( Thread.interrupted() )
						{
							break RETRY;
						}

						// Reached on the pass where the counter has hit zero, which is the 20th
						// pass with TRIES_COUNT at 20.
						if( tryReopenStream <= 0 )
						{
							this.handler.postDelayed( onAudioStoppedOnError, 1000 );
							LogFactory.get().e(StreamPlayer.class, "can't prepare Decoder (" + decoders.getClass() + ")");
							break RETRY;
						}

						// A retry goes ahead only when a reopenStream callback is set; each retry
						// runs it, then releases the decoder and initialises it again before the next
						// fill.
						if(reopenStream != null){
							LogFactory.get().e(StreamPlayer.class, "trying reopen stream");
							if( Thread.interrupted() )
							{
								break RETRY;
							}
							reopenStream.run();
							if( Thread.interrupted() )
							{
								break RETRY;
							}
							LogFactory.get().e(StreamPlayer.class, "trying reinit decoder");
							// Released and re-initialised so the next pass prepares from a clean
							// state after the stream is reopened; releaseDecoder is cleared in
							// between so a failed init leaves nothing for finally to release.
							decoders.release();
							releaseDecoder = false;
							if( ! decoders.init(-1, false) )
							{
								this.handler.postDelayed( onAudioStoppedOnError, 1000 );
								LogFactory.get().e(StreamPlayer.class, "can't re-init AACDecoder ("+decoders.getClass()+")");
								break RETRY;
							}
							releaseDecoder = true;
						} else {
							LogFactory.get().e(StreamPlayer.class, "can't re-open stream because reopenStream field is null");
							break RETRY;
						}
					}
					else if( ( decoders.getChannelsCount() != channelsCount ) || ( decoders.getSamplerate() != sampleRate ) )
					{
						// A decoder that prepared but reports a different rate or channel count is
						// reset and the pass repeats, spending the same retry budget.
						if( tryReopenStream <= 0 )
						{
							this.handler.postDelayed( onAudioStoppedOnError, 1000 );
							LogFactory.get().e(StreamPlayer.class, "can't get the needed format from Decoder (" + decoders.getClass() + ")");
							break RETRY;
						}
						LogFactory.get().w(StreamPlayer.class, String.format("Trying again. Found channelsCount=%d and sampleRate=%d but we need channelsCount=%d and sampleRate=%d",
								decoders.getChannelsCount(), decoders.getSamplerate(), channelsCount, sampleRate));
						decoders.release();
						releaseDecoder = false;
						if( ! decoders.init(-1, false) )
						{
							this.handler.postDelayed( onAudioStoppedOnError, 1000 );
							LogFactory.get().e(StreamPlayer.class, "can't re-init AACDecoder (" + decoders.getClass() + ")");
							break RETRY;
						}
						releaseDecoder = true;
						// Forces the continue below so the mismatched decoder is not used for
						// playback.
						prepared = false;
					}

					if( Thread.interrupted() )
					{
						break RETRY;
					}

					if( ! prepared )
					{
						continue RETRY;
					}

					int channelsNumber;
					int samplerate;

					final LinkedList<SamplesPoolItem> samplesPool;
					final Semaphore semaphore;

					LogFactory.get().i(StreamPlayer.class, "prepared Decoder (" + decoders.getClass() + ")");

					LogFactory.get().i(StreamPlayer.class, "sampleRate=" + sampleRate + " channels=" + channelsCount);
					channelsNumber = decoders.getChannelsCount();
					samplerate = decoders.getSamplerate();
					LogFactory.get().i(StreamPlayer.class, "from decoder sampleRate=" + samplerate + " channels=" + channelsNumber);

					// Only mono and stereo, judged by the expected channel count, get a playback
					// pipeline; more channels end the run with onError.
					if( channelsCount <= 2 )
					{
						final int count = 3; // количество сэмплов, которые одновременно буферизуем для сладости воспроизведения
						// The three items start free in the pool and the semaphore starts with
						// three permits, so each permit stands for one item in the pool.
						samplesPool = new LinkedList<SamplesPoolItem>();
						final int size = decoders.getResultBufferSize();
						for( int i = 0; i < count; ++i )
						{
							samplesPool.addLast( new SamplesPoolItem( size ) );
						}
						semaphore = new Semaphore( count );

						LogFactory.get().i(StreamPlayer.class, String.format("AudioTrackFacade is inited with sampleRate=%d channels=%d", sampleRate, channelsCount));
						// WavePlayer calls onPlayed when it is done with an item; the callback
						// returns the item to the pool under the pool's lock and then frees a
						// permit, which unblocks the decode loop below.
						wavePlayer = new WavePlayer( audioTrackPool, count, sampleRate, channelsCount, new OnSamplesItemPlayed()
						{
							public void onPlayed(SamplesPoolItem pItem){
								synchronized(samplesPool){
									samplesPool.addLast(pItem);
								}
								semaphore.release();
							}
						}, this.context);
					}
					else
					{
						LogFactory.get().e(StreamPlayer.class, "Too many channels (" + decoders.getChannelsCount() + ")");
						fireOnError();
						break RETRY;
					}

					// Steady state: fill, wait for a free item, decode into it, then hand it to
					// WavePlayer; every exit is a break RETRY into finally.
					while (true)
					{
						if (DEBUG_MODE) {
							LogFactory.get().i(StreamPlayer.class, "trying fill buffer");
						}
						try
						{
							fillResult = fillBuffer(inputStream, buffer, decoders, inputBufferSize);
						}
						catch( IOException e )
						{
							LogFactory.get().e(StreamPlayer.class, "Can't fill buffer", e);
							fireOnError();
							break RETRY;
						}
						catch( InterruptedException e )
						{
							break RETRY;
						}
						if (fillResult < 0)
						{
							LogFactory.get().e(StreamPlayer.class, "Fill error " + fillResult);
							handler.postDelayed(onAudioStoppedOnError, 1000);
							break RETRY;
						}
						if (DEBUG_MODE) {
							LogFactory.get().i(StreamPlayer.class, "buffer filled");
						}
						if( Thread.interrupted() )
						{
							break RETRY;
						}

						if (DEBUG_MODE) {
							LogFactory.get().i(StreamPlayer.class, "before semaphore");
						}
						try
						{
							// Blocks while WavePlayer holds all three items, which paces decoding
							// to playback.
							semaphore.acquire();
						}
						catch(InterruptedException e)
						{
							LogFactory.get().i(StreamPlayer.class, "Interrupted while wait freee buffer.");
							break RETRY;
						}

						SamplesPoolItem poolItem;
						synchronized(samplesPool){
							if (DEBUG_MODE) {
								LogFactory.get().i(StreamPlayer.class, "before get samples");
							}
							poolItem = samplesPool.poll();
							// A permit without an item means the pool and semaphore disagree, and
							// the run ends with onError.
							if (poolItem == null){
								LogFactory.get().e(StreamPlayer.class, "Semaphore Acquired, but buffer is null!");
								fireOnError();
								break RETRY;
							}
						}

						if (DEBUG_MODE) {
							LogFactory.get().i(StreamPlayer.class, "before decode");
						}
						// The decoder's return value is kept in filled as the count of valid
						// samples for the player.
						poolItem.filled = decoders.decode(buffer, fillResult, poolItem.samples);

						if (DEBUG_MODE) {
							LogFactory.get().i(StreamPlayer.class, "decoded " + poolItem.filled + " " + poolItem.samples.length);
						}

						if (WAV_LOG_FILE && wavLog != null)
						{
							// Once more than 1024000 samples have gathered, they are written out
							// and wavLog is dropped, so at most one file is written per run.
							if (wavLog.getSize() > WAV_LOG_FILE_SIZE) {
								wavLog.writeToFile();
								wavLog = null;
							} else {
								wavLog.addSamples(poolItem.samples, poolItem.filled);
							}
						}

						// A decode that produced no samples still goes to WavePlayer, but
						// onDecodeError is posted.
						if (poolItem.filled == 0) {
							fireOnDecodeError();
						}

						if( Thread.interrupted() )
						{
							break RETRY;
						}

						// The stopping flag stays set for the whole of stop(), whereas the
						// interrupt status can already have been consumed by an earlier
						// Thread.interrupted() or a blocking call.
						if( stopping )
						{
							break RETRY;
						}

						if (DEBUG_MODE) {
							LogFactory.get().i(StreamPlayer.class, "processing waves");
						}
						wavePlayer.process(poolItem);
						if (DEBUG_MODE) {
							LogFactory.get().i(StreamPlayer.class, "waves processed");
						}

						// The counter drops by the item's full array length, not by filled, and is
						// clamped at 0. With 2048-sample items at 44100 Hz, 129 items leave 408 of
						// the 264600, and the 130th brings it to 0.
						if (onAudioStartedSamplesCounter > 0){
							onAudioStartedSamplesCounter -= poolItem.samples.length;
							if (onAudioStartedSamplesCounter < 0){
								onAudioStartedSamplesCounter = 0;
							}
						}

						if (onAudioStartedSamplesCounter == 0){
							onAudioStartedSamplesCounter = -1;
							if (onAudioStarted != null){
								onAudioStarted.run();
							}
						}

						if( Thread.interrupted() )
						{
							break RETRY;
						}
						// Yields after each item so other threads get a turn between decodes.
						Thread.yield();
					}
				}
				while( true );
			}
		}
		catch( Exception e )
		{
			LogFactory.get().e(StreamPlayer.class, "Stream player error", e);
			throw e;
		}
		finally
		{
			// Runs on every exit path, including early returns. It stops the player and releases
			// an initialised decoder. Only then does it set stopped, so stop()'s join and
			// getStopped() see a finished thread.
			if(wavePlayer!=null)
			{
				wavePlayer.stop();
			}
			if( releaseDecoder )
			{
				decoders.release();
			}
			stopped = true;
		}
	}

	//*****************************************************************************************
	/*
	 * Request to stop playing
	 */
	public void stop()
	{
		// Does nothing when the worker has finished or another stop is in progress. Otherwise it
		// interrupts the worker, stops the WavePlayer, waits for the worker to end and then clears
		// stopping.
		if( ( !stopped ) && ( !stopping ) )
		{
			stopping = true;
			LogFactory.get().i(StreamPlayer.class, "stopping stream player thread");

			thread.interrupt();

			LogFactory.get().i(StreamPlayer.class, "stopping wavePlayer");
			if(wavePlayer!=null)
			{
				wavePlayer.stop();
			}
			LogFactory.get().i(StreamPlayer.class, "wavePlayer stopped");

			try
			{
				// When the join completes, run() has passed its finally block, so the decoder is
				// already released.
				thread.join();
			}
			catch( InterruptedException e )
			{
				LogFactory.get().e(StreamPlayer.class, "stopping interruped");
			}

			stopping = false;
			LogFactory.get().i(StreamPlayer.class, "stopped");
		}
	}

	public void setOnAudioStarted(Runnable pVal)
	{
		onAudioStarted = pVal;
	}

	public void setOnAudioStoppedOnError(Runnable pVal)
	{
		onAudioStoppedOnError = pVal;
	}

	public void setReopenStream(Runnable pVal)
	{
		reopenStream = pVal;
	}

	public void setOnError(Runnable pVal)
	{
		onError = pVal;
	}

	public void setOnDecodeError(Runnable pVal)
	{
		onDecodeError = pVal;
	}

	/**
	 * Posted one second later through the handler rather than run on the worker thread.
	 */
	private void fireOnDecodeError(){
		this.handler.postDelayed(onDecodeError, 1000);
	}

	private void fireOnError(){
		this.handler.postDelayed(onError, 1000);
	}

	public boolean getStopped()
	{
		return stopped;
	}

	public boolean getStopping()
	{
		return stopping;
	}

	//*****************************************************************************************
	/*
	 * Samples pool item
	 */
	public class SamplesPoolItem
	{
		/**
		 * Number of valid samples in samples after the last decode; the array keeps its size from
		 * construction.
		 */
		public int filled;
		public short[] samples;

		public SamplesPoolItem(int pSize)
		{
			samples = new short[pSize];
			filled = 0;
		}
	}

	//*****************************************************************************************
	/*
	 * Callback that indicates that samples item was played
	 */
	public interface OnSamplesItemPlayed
	{
		/**
		 * Implemented in run() to return items to the pool; reporting each item once keeps the
		 * permits and pool contents in step.
		 */
		void onPlayed( SamplesPoolItem item );
	}

	/**
	 * Collects decoded samples in memory and writes them as a 16-bit PCM WAV image to
	 * logs/stream.txt under the app's external files directory.
	 */
	private class WavLogWriter
	{

		private final static String WAV_LOG_FILE_NAME = "stream.txt";
		private final static int START_DATA_SIZE      = 1024;

		/**
		 * Chosen so that Integer.reverseBytes in writeToFile puts each tag's bytes in file order.
		 */
		private int   h_chunkId       = 0x46464952; //little endian RIFF
		private int   h_chunkSize;                  //подсчитывается ниже, см в конструкторе
		private int   h_format        = 0x45564157; //little endian WAVE
		private int   h_subchunk1Id   = 0x20746d66; //little endian "fmt "
		private int   h_subchunk1Size = 16;         //фиксированный, это полный fmt
		private short h_audioFormat   = 1;          //2 bytes, PCM
		private short h_numChannels;                //little endian
		private int   h_sampleRate;                 //как частота сэмплов в целом, little endian
		private int   h_byteRate;                   //byte rate = SampleRate * NumChannels * BitsPerSample / 8
		private short h_blockAlign;                 //num Channels * BitsPerSample / 8
		private short h_bitsPerSample = 16;
		private int   h_subchunk2Id   = 0x61746164; // 4 bytes tag: "data"
		private int   h_subchunk2Size;              //in samples
		private short[] data;                       //реализация с max exponent увеличением с START_DATA_SIZE

		WavLogWriter(final int pSampleRate, final short pNumChannels)
		{
			h_numChannels = pNumChannels;
			h_sampleRate  = pSampleRate;
			// For 44100 Hz stereo this gives a byte rate of 44100 * 16 * 2 / 8 = 176400 and a
			// block align of 4.
			h_byteRate    = h_sampleRate * h_bitsPerSample * h_numChannels / 8;
			h_blockAlign  = (short) (h_bitsPerSample * h_numChannels / 8);
			h_subchunk2Size = 0;
			h_chunkSize = 36 + h_subchunk2Size; //samples geting added to size

			// Grows as needed in addSamples; h_subchunk2Size, not data.length, is the count of
			// stored samples.
			data = new short[START_DATA_SIZE];      //holds data samples: max start size, expante later

			LogFactory.get().i(WavLogWriter.class, "WavLogWriter(" +h_sampleRate+ " Hz, " +h_numChannels+ " channels): " + data.length);
		}

		private File getLogDir()
		{
			return StreamPlayer.this.context.getExternalFilesDir(null);
		}

		public void writeToFile()
		{
			File logDir = getLogDir();
			// getExternalFilesDir returns null when shared storage is unavailable; nothing is
			// written then.
			if (logDir == null)
			{
				LogFactory.get().e(WavLogWriter.class, "writeToFile ERROR: no app dir");
				return;
			}

			try
			{
				File file = new File(logDir.getAbsolutePath() + "/logs/" + WAV_LOG_FILE_NAME );
				LogFactory.get().i(WavLogWriter.class, "writeToFile Writing to: "+file.getAbsolutePath());
				// An existing file is deleted first so the output keeps no bytes from a longer
				// earlier log.
				if(file.exists())
				{
					file.delete();
				}
				file.createNewFile();

				final FileOutputStream fos = new FileOutputStream(file);
				final DataOutputStream dos = new DataOutputStream(fos);

				// DataOutputStream writes big-endian, so every header field is byte-reversed to
				// land little-endian in the file.
				dos.writeInt(Integer.reverseBytes(h_chunkId));
				dos.writeInt(Integer.reverseBytes(h_chunkSize));
				dos.writeInt(Integer.reverseBytes(h_format));

				dos.writeInt(Integer.reverseBytes(h_subchunk1Id));
				dos.writeInt(Integer.reverseBytes(h_subchunk1Size));
				dos.writeShort(Short.reverseBytes(h_audioFormat));
				dos.writeShort(Short.reverseBytes(h_numChannels));
				dos.writeInt(Integer.reverseBytes(h_sampleRate));
				dos.writeInt(Integer.reverseBytes(h_byteRate));
				dos.writeShort(Short.reverseBytes(h_blockAlign));
				dos.writeShort(Short.reverseBytes(h_bitsPerSample));

				dos.writeInt(Integer.reverseBytes(h_subchunk2Id));
				dos.writeInt(Integer.reverseBytes(h_subchunk2Size));

				// Two bytes per 16-bit sample, laid out little-endian to match the header.
				ByteBuffer bb = ByteBuffer.allocate(h_subchunk2Size * 2);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				bb.asShortBuffer().put(data, 0, h_subchunk2Size);
				dos.write(bb.array());
				dos.close();
				LogFactory.get().i(WavLogWriter.class, "writeToFile Success! Written: " +h_subchunk2Size+ " samples.");
			}
			catch (IOException e)
			{
				LogFactory.get().e(WavLogWriter.class, "writeToFile ERROR: ", e);
			}
		}

		public void addSamples(final short[] pSamples, final int pLen)
		{
			// When the free space cannot take pLen samples, the array is replaced by one of
			// (current length + pLen) * 2. With length 1024 holding 1000 and pLen 100, only 24 are
			// free, so it grows to 2248 and the 1000 stored samples are copied over.
			if (data.length - h_subchunk2Size < pLen) //так, нужно расширить массив
			{
				short[] tmp = new short[(data.length + pLen) * 2];
				System.arraycopy(data, 0, tmp, 0, h_subchunk2Size);
				data = tmp;
			}

			System.arraycopy(pSamples, 0, data, h_subchunk2Size, pLen);

			h_subchunk2Size += pLen;
			h_chunkSize = 36 + h_subchunk2Size;

			LogFactory.get().i(WavLogWriter.class, "addSamples: " +pLen+ "/" +h_subchunk2Size+ "/" +data.length);
		}

		/**
		 * Clears the count without shrinking data, so later samples overwrite the old ones.
		 */
		public void reset()
		{
			h_subchunk2Size = 0;
			h_chunkSize = 36 + h_subchunk2Size;
		}

		public int getSize()
		{
			return h_subchunk2Size;
		}
	}

	//*****************************************************************************************
}
