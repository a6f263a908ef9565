/*
 * Builds Media3 renderers with adjustable audio and subtitle offsets. The audio sink, either the
 * default or one built from AvOutput.decodeFirstCapabilities, is wrapped so that only its reported
 * position changes. Each text renderer from the superclass is wrapped in DelayedRenderer, which
 * forwards every call to it unchanged except the positions given to render and
 * getDurationToProgressUs. Both delays are volatile and read on every call, so changing them works
 * on a running player without rebuilding the renderers.
 */
package com.zenmerix.app;

import android.content.Context;
import android.os.Looper;

import androidx.media3.common.Format;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Clock;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.MediaClock;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.RendererConfiguration;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.audio.ForwardingAudioSink;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.SampleStream;
import androidx.media3.exoplayer.text.TextOutput;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Applies the audio and subtitle delays.
 *
 * The audio sink reports its position shifted by {@link #audioDelayUs}; text renderers are
 * wrapped so that every position they receive is shifted back by {@link #subtitleDelayUs}.
 */
final class SyncRenderersFactory extends DefaultRenderersFactory {

    /** true: the default audio sink; false: a sink built with
     *  {@link AvOutput#decodeFirstCapabilities}. */
    private final boolean passthroughAuto;


    /**
     * Audio delay in microseconds, added to every position the audio sink reports. Example: sink
     * position 1,000,000 with a delay of 200,000 is reported as 1,200,000.
     */
    volatile long audioDelayUs;

    /** Subtitle delay; positions passed to text renderers are reduced by this amount. */
    volatile long subtitleDelayUs;

    /**
     * Uses the default audio sink.
     */
    SyncRenderersFactory(Context context) {
        this(context, true);
    }

    SyncRenderersFactory(Context context, boolean passthroughAuto) {
        super(context);
        this.passthroughAuto = passthroughAuto;
    }

    @Override
    protected AudioSink buildAudioSink(
            Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
        AudioSink inner;
        // The else branch builds a DefaultAudioSink with the capabilities from AvOutput and the
        // same float and playback-params flags the player asked for.
        if (passthroughAuto) {
            inner = super.buildAudioSink(context, enableFloatOutput, enableAudioTrackPlaybackParams);
        } else {
            inner = new DefaultAudioSink.Builder()
                    .setAudioCapabilities(AvOutput.decodeFirstCapabilities(context))
                    .setEnableFloatOutput(enableFloatOutput)
                    .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                    .build();
        }
        // A null sink is returned as it is, without a wrapper.
        if (inner == null) return null;
        // Overrides only the position; all other sink calls go straight to the inner sink.
        return new ForwardingAudioSink(inner) {
            @Override
            public long getCurrentPositionUs(boolean sourceEnded) {
                long positionUs = super.getCurrentPositionUs(sourceEnded);
                // Leave the "position not set" marker untouched
                if (positionUs == Long.MIN_VALUE) return positionUs;
                return positionUs + audioDelayUs;
            }
        };
    }

    @Override
    protected void buildTextRenderers(
            Context context,
            TextOutput output,
            Looper outputLooper,
            int extensionRendererMode,
            ArrayList<Renderer> out) {
        // Lets the superclass fill a private list so that each renderer is wrapped before it
        // reaches out; the order stays the same.
        ArrayList<Renderer> local = new ArrayList<>();
        super.buildTextRenderers(context, output, outputLooper, extensionRendererMode, local);
        for (Renderer renderer : local) {
            out.add(new DelayedRenderer(renderer));
        }
    }

    /** Forwards the whole Renderer contract, shifting render positions back by
     *  {@link #subtitleDelayUs}. */
    private final class DelayedRenderer implements Renderer {
        /**
         * Does the real work; this wrapper owns nothing else.
         */
        private final Renderer delegate;

        DelayedRenderer(Renderer delegate) {
            this.delegate = delegate;
        }

        /**
         * Example: position 5,000,000 with subtitleDelayUs 500,000 gives 4,500,000, so cues appear
         * half a second later; a negative delay makes them earlier.
         */
        private long shift(long positionUs) {
            return positionUs - subtitleDelayUs;
        }

        @Override
        public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
            delegate.render(shift(positionUs), elapsedRealtimeUs);
        }

        @Override
        public long getDurationToProgressUs(long positionUs, long elapsedRealtimeUs) {
            return delegate.getDurationToProgressUs(shift(positionUs), elapsedRealtimeUs);
        }

        @Override
        public String getName() {
            return delegate.getName();
        }

        @Override
        public int getTrackType() {
            return delegate.getTrackType();
        }

        @Override
        public RendererCapabilities getCapabilities() {
            return delegate.getCapabilities();
        }

        @Override
        public void init(int index, PlayerId playerId, Clock clock) {
            delegate.init(index, playerId, clock);
        }

        @Override
        public MediaClock getMediaClock() {
            return delegate.getMediaClock();
        }

        @Override
        public int getState() {
            return delegate.getState();
        }

        @Override
        public void enable(RendererConfiguration configuration, Format[] formats, SampleStream sampleStream,
                long positionUs, boolean joining, boolean mayRenderStartOfStream,
                long startPositionUs, long offsetUs, MediaSource.MediaPeriodId mediaPeriodId)
                throws ExoPlaybackException {
            // enable's positionUs, startPositionUs and offsetUs are passed unshifted.
            delegate.enable(configuration, formats, sampleStream, positionUs, joining,
                    mayRenderStartOfStream, startPositionUs, offsetUs, mediaPeriodId);
        }

        @Override
        public void start() throws ExoPlaybackException {
            delegate.start();
        }

        @Override
        public void replaceStream(Format[] formats, SampleStream sampleStream, long startPositionUs,
                long offsetUs, MediaSource.MediaPeriodId mediaPeriodId) throws ExoPlaybackException {
            // Stream offsets are also passed unchanged.
            delegate.replaceStream(formats, sampleStream, startPositionUs, offsetUs, mediaPeriodId);
        }

        @Override
        public SampleStream getStream() {
            return delegate.getStream();
        }

        @Override
        public boolean hasReadStreamToEnd() {
            return delegate.hasReadStreamToEnd();
        }

        @Override
        public long getReadingPositionUs() {
            // Returned unshifted, in the same timebase as the stream.
            return delegate.getReadingPositionUs();
        }

        @Override
        public void setCurrentStreamFinal() {
            delegate.setCurrentStreamFinal();
        }

        @Override
        public boolean isCurrentStreamFinal() {
            return delegate.isCurrentStreamFinal();
        }

        @Override
        public void maybeThrowStreamError() throws IOException {
            delegate.maybeThrowStreamError();
        }

        @Override
        public void resetPosition(long positionUs) throws ExoPlaybackException {
            // A seek resets the delegate to the real position; the shift applies from the next
            // render call on.
            delegate.resetPosition(positionUs);
        }

        @Override
        public void setPlaybackSpeed(float currentPlaybackSpeed, float targetPlaybackSpeed) throws ExoPlaybackException {
            delegate.setPlaybackSpeed(currentPlaybackSpeed, targetPlaybackSpeed);
        }

        @Override
        public void enableMayRenderStartOfStream() {
            delegate.enableMayRenderStartOfStream();
        }

        @Override
        public void setTimeline(Timeline timeline) {
            delegate.setTimeline(timeline);
        }

        @Override
        public boolean isReady() {
            return delegate.isReady();
        }

        @Override
        public boolean isEnded() {
            return delegate.isEnded();
        }

        @Override
        public void stop() {
            delegate.stop();
        }

        @Override
        public void disable() {
            delegate.disable();
        }

        @Override
        public void reset() {
            delegate.reset();
        }

        @Override
        public void release() {
            delegate.release();
        }

        @Override
        public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
            // Messages such as player settings go straight to the delegate.
            delegate.handleMessage(messageType, message);
        }
    }
}
